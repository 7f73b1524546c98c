/*
 * offer returns whether the event was accepted; in the shown sinks that means queued.
 */
package com.obtazo.nemo.voip.event;

public interface EventSink<E> {
	boolean offer(E event);
}
