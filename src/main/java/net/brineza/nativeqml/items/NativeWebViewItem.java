/*
 * Hosts a WebView for a native item, with JavaScript, wide viewport and zoom enabled. loadUrl runs
 * on the UI thread and either loads straight into the view or, if createView has not run yet,
 * stores the address so that createView loads it once the view exists.
 */
package net.brineza.nativeqml.items;

import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.brineza.nativeqml.NativeQmlItem;

import org.qtproject.qt5.android.QtNative;

public class NativeWebViewItem extends NativeQmlItem {

    private WebView m_view;
    /**
     * Holds a URL requested before the view existed; loadUrl writes it and createView reads it.
     */
    private String m_initialUrl;

    public NativeWebViewItem(long nativePtr) {
        super(nativePtr);
    }

    @Override
    protected WebView createView() {
        m_view = new WebView(QtNative.activity());
        m_view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        m_view.setBackgroundColor(Color.TRANSPARENT);

        m_view.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Log.d(LOG_TAG, "shouldOverrideUrlLoading: " + request);
                // Returning false lets the WebView load every link itself; the override only logs
                // the request.
                return false;
            }
        });

        m_view.setWebChromeClient(new WebChromeClient());

        WebSettings settings = m_view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);

        if (m_initialUrl != null) {
            m_view.loadUrl(m_initialUrl);
        }

        return m_view;
    }

    public void loadUrl(final String url) {
        QtNative.activity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null view means createView has not run, so the URL is deferred instead of
                // dropped.
                if (m_view != null) {
                    m_view.loadUrl(url);
                } else {
                    m_initialUrl = url;
                }
            }
        });
    }

}
