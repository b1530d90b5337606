package com.lanviza;

/**
 * Options of the feedback screen; it has no settings yet.
 */
public class FeedbackOptions {
}
