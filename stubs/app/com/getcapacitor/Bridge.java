package com.getcapacitor;

import android.webkit.WebView;

/** Stand-in for Capacitor's Bridge: only the WebView that BridgeActivity created. */
public class Bridge {
  private final WebView webView;

  Bridge(WebView webView) {
    this.webView = webView;
  }

  public WebView getWebView() {
    return webView;
  }
}
