/*
 * Creates a Completer whose result type R the caller chooses.
 */
package com.obtazo.future;

public interface CompleterFactory {
	<R> Completer<R> createCompleter();
}
