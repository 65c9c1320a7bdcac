/*
 * Shows the billboard page full screen in a dialog holding a WebView and a close button, and tells
 * its WebCallback how the panel was closed and which non-web links were tapped. newInstance stores
 * the page URL and close-button image in the arguments; onViewCreated reads them back, starts a
 * background load of the custom close image and loads the page. The page closes the panel by
 * finishing on a URL of its own host whose hash contains "close", which sets autoClose before
 * dismissing so onDismiss can report it.
 */
package com.tapsdk.billboard.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.tapsdk.billboard.R;
import com.tds.common.net.util.HttpUtil;
import com.tds.common.utils.ActivityUtils;
import com.tds.common.widgets.dialog.SafeDialogFragment;

import java.io.InputStream;
import java.net.URL;

/**
 * 公告面板：内嵌网页
 */
public class TapBillboardDialogFragment extends SafeDialogFragment {

    private static final String ARGUMENT_URL = "argument_url";
    private static final String ARGUMENT_CLOSE_BUTTON_IMG = "argument_close_button_img";

    /**
     * Kept only in this instance, not in the arguments; while it is null, link clicks and the
     * dismiss are dropped.
     */
    private WebCallback webCallback;
    /* True once the page has closed the panel itself. */
    private boolean autoClose = false;
    /**
     * Keeps onDismiss from reporting to the callback more than once for this instance.
     */
    private boolean dismissReported = false;

    public interface WebCallback {
        /* Called once per dismiss; autoClose is true when the page closed the panel itself. */
        void onDismiss(boolean autoClose);

        void onCustomUrlClick(String customUrl);
    }

    /**
     * The page URL already names the game (clientId), so clientId is not kept.
     */
    public static TapBillboardDialogFragment newInstance(String url, String closeButtonImg, String clientId) {
        Bundle args = new Bundle();
        args.putString(ARGUMENT_URL, url);
        args.putString(ARGUMENT_CLOSE_BUTTON_IMG, closeButtonImg);
        TapBillboardDialogFragment fragment = new TapBillboardDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setWebCallback(WebCallback webCallback) {
        this.webCallback = webCallback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Material_Dialog_Alert);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The panel fills the screen, as the payment dialog does.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tapbillboard_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Falls back to an empty string when the argument is missing.
        final String url = getArguments().getString(ARGUMENT_URL, "");
        ImageView closeButton = view.findViewById(R.id.billboardCloseButton);
        // dismissAllowingStateLoss does not throw when the activity has already saved its state;
        // autoClose stays false here, so the dismiss is reported as a user close.
        closeButton.setOnClickListener(v -> dismissAllowingStateLoss());
        loadCloseButtonImage(closeButton, getArguments().getString(ARGUMENT_CLOSE_BUTTON_IMG));

        WebView webView = view.findViewById(R.id.billboardWebView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String linkUrl) {
                if (URLUtil.isNetworkUrl(linkUrl)) {
                    return false;
                }
                if (webCallback != null) {
                    webCallback.onCustomUrlClick(linkUrl);
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String pageUrl) {
                // Like the payment page's results: a "close" hash on the panel's own host means
                // the page closed the panel itself.
                String host = HttpUtil.extractUrlHost(url);
                // Matches only when the panel's own host is non-empty and equals the finished
                // page's host, ignoring case, and that page's hash contains "close"; e.g.
                // /webapp/x#close on the panel's host dismisses, while the same hash on another
                // host does not.
                if (!TextUtils.isEmpty(host) && host.equalsIgnoreCase(HttpUtil.extractUrlHost(pageUrl))
                        && HttpUtil.extractUrlHash(pageUrl).contains("close")) {
                    // Set before dismissing so that onDismiss sees it when it reports.
                    autoClose = true;
                    dismissAllowingStateLoss();
                }
            }
        });
        webView.loadUrl(url);
    }

    private void loadCloseButtonImage(final ImageView closeButton, final String closeButtonImg) {
        // No image URL keeps the layout's default close button and starts no thread.
        if (TextUtils.isEmpty(closeButtonImg)) {
            return;
        }
        // Android forbids network reads on the main thread, so the download runs on a plain thread
        // and only setImageBitmap goes back to the UI thread, and only while the activity is still
        // alive.
        new Thread(() -> {
            try (InputStream in = new URL(closeButtonImg).openStream()) {
                final Bitmap bitmap = BitmapFactory.decodeStream(in);
                Activity activity = getActivity();
                // decodeStream gives null for data it cannot decode; the default image then stays.
                if (bitmap != null && ActivityUtils.isActivityAlive(activity)) {
                    activity.runOnUiThread(() -> closeButton.setImageBitmap(bitmap));
                }
            } catch (Exception e) {
                // the default close button stays
            }
        }).start();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (!dismissReported && webCallback != null) {
            dismissReported = true;
            webCallback.onDismiss(autoClose);
        }
    }
}
