/*
 * Holds outgoing endpoint frames, and which frames it releases depends on the login state. Before
 * login, SendText frames are held back and other frames leave in queue order; after login, all
 * frames leave first in, first out. Producers call add, and a consumer blocks in take until
 * pollFrame yields a frame. switchLoginState wakes waiters and, on logout, drops queued Login
 * frames.
 */
package com.obtazo.nemo.android.service;

import com.obtazo.nemo.endpoint.frame.IEpFrame;
import com.obtazo.nemo.endpoint.frame.Login;
import com.obtazo.nemo.endpoint.frame.SendText;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EndPointFrameQueue
{
	private final CopyOnWriteArrayList<IEpFrame> frameBuffer = new CopyOnWriteArrayList<IEpFrame>();
	private boolean isLoginned = false;

	public EndPointFrameQueue() {
		super();
	}

	public synchronized void add(IEpFrame element) {
		frameBuffer.add(element);
		// Wakes waiters only if this frame can leave now; a SendText queued before login waits for
		// switchLoginState(true).
		if (isLoginned || !(element instanceof SendText)) {
			notifyAll();
		}
	}

	public synchronized void add(int index, IEpFrame element) {
		frameBuffer.add(index, element);
		if (isLoginned || !(element instanceof SendText)) {
			notifyAll();
		}
	}

	/**
	 * remove all isn't send yet {@link IEpFrame}
	 */
	public synchronized void clear() {
		frameBuffer.clear();
	}
	
	public boolean containsSendText(String localMessageId)
	{
		for (IEpFrame frame : frameBuffer) {
			if (frame instanceof SendText && ((SendText) frame).getMessageId().equals(localMessageId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * get next available frame
	 */
	private synchronized IEpFrame pollFrame() {
		if (!isLoginned) {
			for (IEpFrame frame : frameBuffer) {
				if (!(frame instanceof SendText)) {
					// The list iterates over a snapshot, so removing inside the loop does not
					// throw.
					frameBuffer.remove(frame);
					return frame;
				}
			}
			return null;
		}
		else {
			if (frameBuffer.size() > 0) {
				return frameBuffer.remove(0);
			}
			return null;
		}
	}

	private synchronized <T extends IEpFrame> void removeAll(Class<T> frameClass) {
		List<IEpFrame> removableList = new ArrayList<>();
		for (IEpFrame frame : frameBuffer) {
			// Matches the exact class only, so subclasses of frameClass stay queued.
			if (frame.getClass().equals(frameClass)) {
				removableList.add(frame);
			}
		}
		frameBuffer.removeAll(removableList);
	}

	public synchronized void removeFrame(IEpFrame frame) {
		frameBuffer.remove(frame);
	}

	synchronized int size() {
		// Counts only frames take could return now, e.g. two SendText plus one Login before login
		// gives 1.
		if (isLoginned) {
			return frameBuffer.size();
		}
		else {
			int size = 0;
			for (IEpFrame frame : frameBuffer) {
				if (!(frame instanceof SendText)) {
					size += 1;
				}
			}
			return size;
		}
	}

	public synchronized void switchLoginState(boolean isLoginned) {
		if (!isLoginned) {
			removeAll(Login.class);
		}
		this.isLoginned = isLoginned;
		notifyAll();
	}

	public synchronized IEpFrame take() throws InterruptedException {
		for (;;) {
			IEpFrame frame = pollFrame();
			if (frame != null) {
				return frame;
			}
			// wait releases the monitor so add or switchLoginState can run, and the loop rechecks
			// because notifyAll wakes every waiter.
			wait();
		}
	}
}
