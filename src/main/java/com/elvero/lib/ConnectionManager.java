/*
 * Limits how many runnables run at once. push queues a Runnable and starts the oldest waiting one
 * on a daemon thread while fewer than MAX_CONNECTIONS are active. didComplete frees a slot and
 * starts the next one. Both lists are only touched under the single instance's lock.
 */
package com.elvero.lib;

import java.util.ArrayList;

/**
 * Queues the library's HttpConnections and runs each on its own worker thread, a few at a time;
 * a finished connection reports through didComplete, which starts the next one queued.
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
		// Each push starts at most one runnable; the rest wait in order for didComplete.
		if (active.size() < MAX_CONNECTIONS)
			startNext();
	}

	private void startNext() {
		if (!queue.isEmpty()) {
			Runnable next = queue.remove(0);
			active.add(next);
			Thread thread = new Thread(next, "elvero-http");
			// As daemon threads, these do not keep the JVM alive at exit.
			thread.setDaemon(true);
			thread.start();
		}
	}

	public synchronized void didComplete(Runnable runnable) {
		active.remove(runnable);
		startNext();
	}
}
