// Stand-in for AgentWeb's WebViewClient (com.just.agentweb): the real library is not served here.
// A plain android.webkit.WebViewClient that shows AgentWeb's main-frame error view on an error
// (the four-argument onReceivedError is called for the main frame only).
package com.just.agentweb;

import android.view.View;
import android.webkit.WebView;

public class WebViewClient extends android.webkit.WebViewClient {
    View errorView; // set by AgentWeb.Builder.createAgentWeb

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        if (errorView != null) errorView.setVisibility(View.VISIBLE);
    }
}
