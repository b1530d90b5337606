/*
 * Decides which log entries to keep: accept returns false to drop an entry and true to keep it.
 * The checks run in a fixed order, and the first rule that matches rejects the entry. First comes
 * a set of tags that are always dropped. Next come exact, suffix and substring rules that apply
 * only to the System.out tag, then a getaddrinfo prefix rule for libc-netbsd. Last come prefix,
 * substring and suffix lists that apply to every tag.
 */
package com.lanviza.logcat;

import com.lanviza.LogEventFilter;

public class DefaultLogEventFilter implements LogEventFilter {

    /**
     * Any entry with this tag is rejected by the first check in accept, whatever its text.
     */
    public static final String DISCARD_TAG = "TS_DISCARD_TEST";

    private static final String LIBC_TAG = "libc";
    private static final String DALVIK_TAG = "dalvikvm";
    private static final String MEMMALLOC_TAG = "memmalloc";
    private static final String NATIVE_CRYPTO_TAG = "NativeCrypto";
    private static final String LIBC_NETBSD_TAG = "libc-netbsd";
    private static final String SYSTEM_OUT_TAG = "System.out";

    /**
     * These are matched with startsWith against the text of every entry, whatever its tag.
     */
    private static final String[] PREFIX_FILTERS = new String[]{
            "[CDS]connect[collector",
            "[CDS]rx timeout:",
            "[Posix_connect Debug]Process",
            "getaddrinfo() getuid():",
            "getaddrinfo() uid prop:",
            "getaddrinfo( app_uid:",
            "ViewPostIme pointer 0",
            "ViewPostIme pointer 1",
            "Invalid ID 0x00000",
    };

    /**
     * These are matched anywhere in the text with contains, for every tag.
     */
    private static final String[] CONTAINS_FILTERS = new String[]{
            "RegisterTcmMonitor from: org.apache.http.impl.conn.TcmIdleTimerMonitor",
            "[OkHttp] sendRequest<<",
            "[OkHttp] sendRequest>>",
            "gba_cipher_suite:TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
            "get result from proxy >>"
    };

    /**
     * These are matched with endsWith, for every tag.
     */
    private static final String[] SUFFIX_FILTERS = new String[]{
            "lb.lanviza.com get result from proxy gai_error = 0",
    };

    /**
     * This list and the next two are checked only when the tag is exactly System.out.
     */
    private static final String[] SYSTEM_OUT_SUFFIXES = new String[]{
            "calls detatch()",
    };

    private static final String[] SYSTEM_OUT_CONTAINS = new String[]{
            "(HTTPLog)-Static: isSBSettingEnabled",
            "(ApacheHTTPLog):isShipBuild",
            "(ApacheHTTPLog):isSBSettingEnabled",
            "(ApacheHTTPLog):getDebugLevel",
            "(ApacheHTTPLog):Smart Bonding Setting is",
    };

    private static final String[] SYSTEM_OUT_EXACT = new String[]{
            "propertyValue:false",
            "core_booster, getBoosterConfig = false",
    };

    @Override
    public boolean accept(String level, String tag, String text) {

        // Tags are compared with equals, so matching is exact and case-sensitive, and any of these
        // tags drops the entry before its text is looked at.
        if (tag.equals(DALVIK_TAG) ||
                tag.equals(LIBC_TAG) ||
                tag.equals(MEMMALLOC_TAG) ||
                tag.equals(NATIVE_CRYPTO_TAG) ||
                tag.equals(DISCARD_TAG)) {
            return false;
        }

        // A System.out entry that matches none of its three lists is not accepted yet; it still
        // falls through to the general lists below.
        if (tag.equals(SYSTEM_OUT_TAG)) {
            for (String exactFilter : SYSTEM_OUT_EXACT) {
                if (text.equals(exactFilter)) {
                    return false;
                }
            }
            for (String suffixFilter : SYSTEM_OUT_SUFFIXES) {
                if (text.endsWith(suffixFilter)) {
                    return false;
                }
            }

            for (String filter : SYSTEM_OUT_CONTAINS) {
                if (text.contains(filter)) {
                    return false;
                }
            }
        }

        // libc-netbsd
        if (tag.equals(LIBC_NETBSD_TAG) && text.startsWith("[getaddrinfo]:")) {
            return false;
        }

        for (String filter : PREFIX_FILTERS) {
            if (text.startsWith(filter)) {
                return false;
            }
        }

        for (String filter : CONTAINS_FILTERS) {
            if (text.contains(filter)) {
                return false;
            }
        }

        for (String filter : SUFFIX_FILTERS) {
            if (text.endsWith(filter)) {
                return false;
            }
        }

        // This is reached only when no rule matched; for example, tag "MyTag" with text "hello"
        // passes every check.
        return true;
    }
}
