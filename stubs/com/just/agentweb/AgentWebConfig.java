// Stand-in for AgentWeb's AgentWebConfig (com.just.agentweb): the real library is not served
// here; the cookies go through android.webkit.CookieManager.
package com.just.agentweb;

import android.webkit.CookieManager;

public class AgentWebConfig {
    public static void syncCookie(String url, String cookie) {
        CookieManager manager = CookieManager.getInstance();
        manager.setCookie(url, cookie);
        manager.flush();
    }

    public static String getCookiesByUrl(String url) {
        return CookieManager.getInstance().getCookie(url);
    }
}
