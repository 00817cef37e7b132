/*
 * Checks a URL's host against an allow-list kept in RhythmUtil.
 */
package com.quavatra.base.util;

import android.net.Uri;

/**
 * Web requests are let through only to the hosts of the RhythmUtil "dns_config" list
 * (comma-separated, seeded by SplashActivity); everything else counts as an ad.
 */
public class ADFilterTool {

    /**
     * True when the URL's host is a listed host or ends with one.
     */
    public static boolean isNoAd(String url) {
        // A URL without a host, such as a relative one, is never allowed.
        String host = Uri.parse(url).getHost();
        if (host == null) {
            return false;
        }
        for (String allowed : RhythmUtil.getValue("dns_config").split(",")) {
            // Entries are trimmed and blank ones skipped; with the list "a.com, b.org", the host
            // "img.b.org" passes.
            if (allowed.trim().length() > 0 && host.endsWith(allowed.trim())) {
                return true;
            }
        }
        return false;
    }
}
