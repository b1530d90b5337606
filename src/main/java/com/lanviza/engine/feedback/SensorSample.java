package com.lanviza.engine.feedback;

/**
 * A processed sensor sample; it carries no data.
 */
public class SensorSample {
}
