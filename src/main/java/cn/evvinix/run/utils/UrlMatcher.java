package cn.evvinix.run.utils;

import android.net.Uri;
import android.text.TextUtils;

/**
 * Tells whether a string is a URL with one of the given schemes and a host.
 */
public class UrlMatcher {

    private final String[] schemes;

    public UrlMatcher(String[] schemes) {
        this.schemes = schemes;
    }

    public boolean matches(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        Uri uri = Uri.parse(url.trim());
        String scheme = uri.getScheme();
        if (scheme == null || TextUtils.isEmpty(uri.getHost())) {
            return false;
        }
        for (String s : schemes) {
            if (s.equalsIgnoreCase(scheme)) {
                return true;
            }
        }
        return false;
    }
}
