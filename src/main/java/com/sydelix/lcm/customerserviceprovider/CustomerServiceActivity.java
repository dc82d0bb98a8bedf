package com.sydelix.lcm.customerserviceprovider;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The customer-service screen: the page at the intent's EXTRA_URL in a WebView. Its resume and
 * pause go to CustomerServiceProvider's lifecycle listener.
 */
public class CustomerServiceActivity extends Activity {

    public static final String EXTRA_URL = "url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // Links open inside this screen rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        String url = getIntent().getStringExtra(EXTRA_URL);
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        CustomerServiceProvider.LifeCycleListener listener = CustomerServiceProvider.getInstance(this).getLifeCycleListener();
        if (listener != null) {
            listener.onResume(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        CustomerServiceProvider.LifeCycleListener listener = CustomerServiceProvider.getInstance(this).getLifeCycleListener();
        if (listener != null) {
            listener.onPause(this);
        }
    }
}
