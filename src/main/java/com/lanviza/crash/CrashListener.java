package com.lanviza.crash;

/**
 * Receives crash notifications, either for a Java throwable on a thread or as a format and guid
 * pair.
 */
public interface CrashListener {
    void didCrash(Thread thread, Throwable throwable);

    void didCrash(String format, String guid);
}
