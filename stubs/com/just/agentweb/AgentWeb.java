// Stand-in for AgentWeb's AgentWeb (com.just.agentweb): the real library is not served here.
// A WebView wrapper over android.webkit: createAgentWeb puts the web layout into the parent, sets
// the two clients and turns JavaScript on (AgentWeb's default settings); go(url) loads the page.
// The main-frame error view is shown on error (see WebViewClient) and reloads the page on a click
// (the whole view: the callers pass -1). closeIndicator, the security type, the open-other-page
// way and interceptUnkownUrl are accepted and have no effect here.
package com.just.agentweb;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class AgentWeb {
    public enum SecurityType { STRICT_CHECK }

    public interface WebCreator { WebView getWebView(); }
    public interface AgentWebSettings { WebSettings getWebSettings(); }
    public interface JsInterfaceHolder { void addJavaObject(String name, Object object); }
    public interface UrlLoader { void loadUrl(String url); }
    public interface WebLifeCycle { void onPause(); void onResume(); void onDestroy(); }

    private final WebView webView;

    private AgentWeb(WebView webView) { this.webView = webView; }

    public static Builder with(Activity activity) { return new Builder(activity); }

    public WebCreator getWebCreator() { return () -> webView; }
    public AgentWebSettings getAgentWebSettings() { return webView::getSettings; }
    public JsInterfaceHolder getJsInterfaceHolder() { return (name, o) -> webView.addJavascriptInterface(o, name); }
    public UrlLoader getUrlLoader() { return webView::loadUrl; }

    public WebLifeCycle getWebLifeCycle() {
        return new WebLifeCycle() {
            public void onPause() { webView.onPause(); }
            public void onResume() { webView.onResume(); }
            public void onDestroy() { webView.destroy(); }
        };
    }

    // 返回键：网页能后退就后退
    public boolean handleKeyEvent(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK || !webView.canGoBack()) return false;
        webView.goBack();
        return true;
    }

    public AgentWeb clearWebCache() {
        webView.clearCache(true);
        webView.clearHistory();
        return this;
    }

    public static class Builder {
        private final Activity activity;
        private ViewGroup parent;
        private ViewGroup.LayoutParams params;
        private WebChromeClient chromeClient;
        private WebViewClient viewClient;
        private int errorLayout;
        private IWebLayout webLayout;
        private AgentWeb agentWeb;

        Builder(Activity activity) { this.activity = activity; }

        public Builder setAgentWebParent(ViewGroup parent, ViewGroup.LayoutParams params) {
            this.parent = parent;
            this.params = params;
            return this;
        }
        public Builder closeIndicator() { return this; }
        public Builder setWebChromeClient(WebChromeClient client) { chromeClient = client; return this; }
        public Builder setWebViewClient(WebViewClient client) { viewClient = client; return this; }
        /**
         * The clickViewId is ignored, so a click anywhere on the error view reloads the page.
         * AgentWeb limits the reload to the view with that id and uses the whole layout only for
         * -1.
         */
        public Builder setMainFrameErrorView(int layoutRes, int clickViewId) { errorLayout = layoutRes; return this; }
        public Builder setSecurityType(SecurityType type) { return this; }
        public Builder setWebLayout(IWebLayout layout) { webLayout = layout; return this; }
        public Builder setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays ways) { return this; }
        public Builder interceptUnkownUrl() { return this; }

        public Builder createAgentWeb() {
            // The web layout must be set before this call, because the stub reads the WebView
            // straight from it. AgentWeb itself builds its own WebView when no layout is given.
            WebView web = webLayout.getWebView();
            parent.addView(webLayout.getLayout(), params);
            web.getSettings().setJavaScriptEnabled(true);
            web.setWebChromeClient(chromeClient);
            web.setWebViewClient(viewClient);
            if (errorLayout != 0) {
                View error = LayoutInflater.from(activity).inflate(errorLayout, parent, false);
                error.setVisibility(View.GONE);
                error.setOnClickListener(v -> { v.setVisibility(View.GONE); web.reload(); });
                parent.addView(error);
                viewClient.errorView = error;
            }
            agentWeb = new AgentWeb(web);
            return this;
        }
        public Builder ready() { return this; }
        public AgentWeb go(String url) {
            agentWeb.webView.loadUrl(url);
            return agentWeb;
        }
    }
}
