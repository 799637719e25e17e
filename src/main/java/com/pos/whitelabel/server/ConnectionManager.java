/*
 * One shared instance keeps waiting runnables in queue and running ones in active. push starts a
 * runnable at once while fewer than MAX_CONNECTIONS are running. Each didComplete frees a slot and
 * starts the next runnable in arrival order. A runnable must call didComplete when it is done, or
 * its slot is never freed.
 */
package com.pos.whitelabel.server;

import java.util.ArrayList;

/**
 * Queues the HttpConnections pushed to it and runs each on a worker thread, a few at a time.
 */
public class ConnectionManager {

	public static final int MAX_CONNECTIONS = 5;

	private static ConnectionManager instance;

	private final ArrayList<Runnable> active = new ArrayList<Runnable>();
	private final ArrayList<Runnable> queue = new ArrayList<Runnable>();

	public static synchronized ConnectionManager getInstance() {
		if (instance == null)
			instance = new ConnectionManager();
		return instance;
	}

	public synchronized void push(Runnable runnable) {
		queue.add(runnable);
		if (active.size() < MAX_CONNECTIONS)
			startNext();
	}

	private void startNext() {
		// Only called with the lock held, from push or didComplete.
		if (!queue.isEmpty()) {
			Runnable next = queue.remove(0);
			active.add(next);
			new Thread(next).start();
		}
	}

	public synchronized void didComplete(Runnable runnable) {
		active.remove(runnable);
		startNext();
	}
}
