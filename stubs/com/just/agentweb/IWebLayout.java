// Stand-in for AgentWeb's IWebLayout (com.just.agentweb): the real library is not served here
// (the real one is generic). The layout AgentWeb puts into its parent and the WebView in it.
package com.just.agentweb;

import android.view.ViewGroup;
import android.webkit.WebView;

public interface IWebLayout {
    ViewGroup getLayout();

    WebView getWebView();
}
