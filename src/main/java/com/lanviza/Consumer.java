package com.lanviza;

/**
 * Takes one value. Stands in for java.util.function.Consumer, which old Android versions lack.
 */
public interface Consumer<T> {

	/**
	 * The value may itself be a Consumer, as with setRectsSource, so a result can be handed back
	 * later.
	 */
	void accept(T t);
}
