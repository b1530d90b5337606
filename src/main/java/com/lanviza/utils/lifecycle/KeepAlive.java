package com.lanviza.utils.lifecycle;

/**
 * Holds a strong reference to an object until this runnable runs; running it does nothing.
 * Posting it with a delay keeps the object reachable for that long.
 */
public class KeepAlive<T> implements Runnable {

	/**
	 * The field is never read. It exists only to keep target strongly reachable while this
	 * runnable is referenced.
	 */
	@SuppressWarnings({"unused", "FieldCanBeLocal"})
	private final T target;

	public KeepAlive(T target) {
		this.target = target;
	}

	@Override
	public void run() {
	}
}
