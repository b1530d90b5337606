package com.lanviza;

/**
 * Kinds of interaction that can be recorded by hand as a ViewInteractionEvent.
 */
public enum UserInteractionKind {

	/**
	 * These numbers go out with each event, so they must keep their values.
	 */
	PRESS(1),
	LONG_PRESS(8),
	DOUBLE_PRESS(9);

	/** Kind number sent with the event. */
	public final int kind;

	UserInteractionKind(int kind) {
		this.kind = kind;
	}
}
