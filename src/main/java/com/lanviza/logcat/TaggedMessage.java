/*
 * Holds a message and a tag; a null message becomes an empty string, and the tag is kept as given.
 */
package com.lanviza.logcat;

public class TaggedMessage {

    public TaggedMessage(String message, String tag) {
        this.message = (message != null ? message : "");
        this.tag = tag;
    }

    public final String message;
    public final String tag;
}
