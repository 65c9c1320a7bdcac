/*
 * A WebView with JavaScript on that forwards its page events to one TDSWebViewClientDelegate: link
 * loading, page start and finish, the page title, and load errors sorted into one of two error
 * types. The delegate is set after construction and may be null; while it is null every event is
 * ignored and links load normally.
 */
package com.tapsdk.payment.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The payment page's WebView: hands its page events to a delegate.
 */
public class TapPaymentWebView extends WebView {

    /* The page could not be reached (no network, host or connection). */
    public static final int NETWORK_ERROR = 1;
    /* The page was reached but did not load. */
    public static final int LOADING_ERROR = 2;

    private TDSWebViewClientDelegate delegate;

    public interface TDSWebViewClientDelegate {
        void onPageLoadingCompleted();

        boolean shouldOverrideUrlLoading(String urlStr);

        void onPageStarted(WebView view, String url);

        void onPageFinished(WebView view, String url);

        void onReceivedTitle(String title);

        void showErrorView(int errorType);
    }

    public TapPaymentWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // With no delegate, false lets the WebView load the link itself.
                return delegate != null && delegate.shouldOverrideUrlLoading(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (delegate != null) {
                    delegate.onPageStarted(view, url);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (delegate != null) {
                    // Completion is signalled before onPageFinished, and on every finished page,
                    // not just the first.
                    delegate.onPageLoadingCompleted();
                    delegate.onPageFinished(view, url);
                }
            }

            /* Called for the main frame only. */
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (delegate != null) {
                    // Host lookup, connect and timeout failures count as NETWORK_ERROR; any other
                    // code, e.g. ERROR_FILE_NOT_FOUND, gives LOADING_ERROR.
                    boolean network = errorCode == ERROR_HOST_LOOKUP || errorCode == ERROR_CONNECT
                            || errorCode == ERROR_TIMEOUT;
                    delegate.showErrorView(network ? NETWORK_ERROR : LOADING_ERROR);
                }
            }
        });
        // Titles come from the chrome client, not the view client, so both clients are set here; a
        // later setWebViewClient or setWebChromeClient call would cut the delegate off from those
        // events.
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (delegate != null) {
                    delegate.onReceivedTitle(title);
                }
            }
        });
    }

    public void setWebViewClientDelegate(TDSWebViewClientDelegate delegate) {
        this.delegate = delegate;
    }
}
