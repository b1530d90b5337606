/*
 * Adds no entries, so localize returns every string unchanged.
 */
package com.lanviza.g;

import com.lanviza.g.j.SessionInfo;

public class DefaultStrings extends SessionInfo {
}
