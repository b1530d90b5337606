package com.lanviza.utils.format;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Formats stack traces as text.
 */
public final class ThrowableFormatter {

	private ThrowableFormatter() {
	}

	/**
	 * Returns the full stack trace with its causes, as printStackTrace writes it.
	 */
	public static String format(Throwable throwable) {
		// A null throwable gives an empty string instead of throwing.
		if (throwable == null) {
			return "";
		}
		StringWriter writer = new StringWriter();
		PrintWriter printer = new PrintWriter(writer);
		throwable.printStackTrace(printer);
		// Flush before reading, so the writer holds every printed line.
		printer.flush();
		return writer.toString();
	}

	/**
	 * Returns one "\tat &lt;frame&gt;" line per frame.
	 */
	public static String format(StackTraceElement[] frames) {
		StringBuilder sb = new StringBuilder();
		if (frames != null) {
			for (StackTraceElement frame : frames) {
				// A null array gives an empty string. Each frame gives one line, e.g. "\tat
				// a.B.c(B.java:10)".
				sb.append("\tat ").append(frame).append('\n');
			}
		}
		return sb.toString();
	}
}
