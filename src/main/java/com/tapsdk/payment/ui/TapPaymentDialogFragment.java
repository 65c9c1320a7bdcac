/*
 * Shows a full-screen dialog that hosts a TapPaymentWebView, loads a payment entrance URL and
 * reports the result through WebPayCallback. The arguments from newInstance are read in
 * onViewCreated. Views are then bound, and the web view gets a delegate before the entrance URL is
 * loaded. The delegate routes navigation in three ways: WX_PAY_URL_PREFIX pages are reloaded with
 * a Referer header, matching network URLs go to a browsable activity, and non-network schemes go
 * to startSchemeIntent. When a page on the entrance host finishes with a hash containing success,
 * fail, cancel or close, the matching callback fires and the dialog is dismissed 800 ms later.
 */
package com.tapsdk.payment.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tapsdk.payment.R;
import com.tapsdk.payment.utils.TapPaymentLogger;
import com.tds.common.net.util.HttpUtil;
import com.tds.common.utils.ActivityUtils;
import com.tds.common.utils.UIUtils;
import com.tds.common.widgets.HoloThemeHelper;
import com.tds.common.widgets.dialog.SafeDialogFragment;

import java.util.HashMap;
import java.util.Map;

/**
 * 支付内嵌网页支持
 */
public class TapPaymentDialogFragment extends SafeDialogFragment {

    public static final String TAG = "TapPaymentDialogFragment";

    /**
     * Bundle keys shared by newInstance, which writes them, and initArguments, which reads them.
     */
    private static final String ARGUMENT_PAYMENT_URL = "argument_payment_url";
    private static final String ARGUMENT_WX_AUTHORIZED_DOMAIN_NAME = "argument_wx_authorized_domain_name";
    private static final String ARGUMENT_IS_OVER_SEA = "argument_is_over_sea";

    /**
     * These fields stay at their defaults unless initArguments finds values; with an empty
     * entrance URL, loadWebView loads nothing.
     */
    private String webEntranceUrl = "";
    private String wxAuthorizedDomainName = "";
    private boolean isOverSea = false;

    private ImageView backButton;
    private ImageView closeButton;
    protected LinearLayout netErrorView;
    protected ImageView netErrorImageView;
    protected TextView netErrorTextView;
    private TapPaymentWebView containerWebView;
    /**
     * Set through setWebPayCallback and cleared in onDestroy, so every call site checks it for
     * null first.
     */
    private WebPayCallback webPayCallback;

    /**
     * paySuccess gets the finished page URL. payFail gets the fixed code "web pay fail" and the
     * URL as its message. userCancel gets "" from the close button, or the URL from a cancel or
     * close hash.
     */
    public interface WebPayCallback {
        /*支付成功*/
        void paySuccess(String messageFromJS);

        /*支付失败*/
        void payFail(String errCode, String errMsg);

        /*取消支付*/
        void userCancel(String message);
    }

    /**
     * Replaces any earlier callback; events that fire while none is set are dropped.
     */
    public void setWebPayCallback(WebPayCallback webPayCallback) {
        this.webPayCallback = webPayCallback;
    }

    /**
     * WX_PAY_URL_PREFIX is matched by isWXH5Pay; the two scheme names only pick which
     * not-installed toast startSchemeIntent shows.
     */
    private static final String WX_PAY_URL_PREFIX = "https://wx.tenpay.com";                           // 微信H5 SDK 支付网址前缀
    private static final String SCHEMA_ALI_PAY = "alipays";      // 支付宝支付 SCHEMA
    private static final String SCHEMA_WX_PAY = "weixin";        // 微信支付 SCHEMA

    /**
     * Null or empty strings are never stored, so initArguments falls back to "" for them.
     */
    public static TapPaymentDialogFragment newInstance(String entranceUrl, String wxAuthorizedDomainName) {
        Bundle args = new Bundle();
        TapPaymentDialogFragment tapPaymentDialogFragment = new TapPaymentDialogFragment();
        tapPaymentDialogFragment.setArguments(args);
        if (!TextUtils.isEmpty(entranceUrl)) {
            args.putString(ARGUMENT_PAYMENT_URL, entranceUrl);
        }
        if (!TextUtils.isEmpty(wxAuthorizedDomainName)) {
            args.putString(ARGUMENT_WX_AUTHORIZED_DOMAIN_NAME, wxAuthorizedDomainName);
        }
        return tapPaymentDialogFragment;
    }

    public static TapPaymentDialogFragment newInstance(String entranceUrl, String wxAuthorizedDomainName, boolean isOverSea) {
        // getArguments is non-null here because the other overload always sets a Bundle; when this
        // overload is not used, the flag reads as false.
        TapPaymentDialogFragment dialogFragment = newInstance(entranceUrl, wxAuthorizedDomainName);
        dialogFragment.getArguments().putBoolean(ARGUMENT_IS_OVER_SEA, isOverSea);
        return dialogFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Overriding onBackPressed with an empty body makes the back key do nothing. Within this
        // class, the dialog closes only through the close button or a result hash.
        final Dialog dialog = new Dialog(getActivity(), getTheme()) {

            @Override
            public void onBackPressed() {
            }
        };
        // The title feature must be requested before any content is set, which is why it happens
        // while the dialog is built.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before onCreateDialog, so getTheme there already returns this alert theme.
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Material_Dialog_Alert);
    }

    @Override
    public void onStart() {
        super.onStart();

        Activity activity = getActivity();
        Dialog dialog = getDialog();

        // Window setup is skipped when the activity is gone or the dialog has no window yet.
        if (ActivityUtils.isActivityNotAlive(activity)) {
            return;
        }

        if (dialog == null || dialog.getWindow() == null) {
            return;
        }

        // The attributes are edited in place and written back with setAttributes further down, so
        // the size change takes effect.
        WindowManager.LayoutParams windowAttributes = dialog.getWindow().getAttributes();
        windowAttributes.width = ViewGroup.LayoutParams.MATCH_PARENT;
        windowAttributes.height = ViewGroup.LayoutParams.MATCH_PARENT;

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        if (getDialog() != null && getDialog().getWindow() != null) {
            final Window webWindow = getDialog().getWindow();
            final View webWindowDecorView = webWindow.getDecorView();
            // On API 28 and later the window may draw into short-edge display cutouts; the decor
            // view is laid out as if fullscreen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                windowAttributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                webWindow.setAttributes(windowAttributes);
            }

            webWindowDecorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        dialog.getWindow().setAttributes(windowAttributes);
        // FLAG_FULLSCREEN hides the status bar for the dialog window.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        HoloThemeHelper.fixHoloDialogBlueLine(dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tappayment_webview_pay, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // initArguments must come first, because bindView reads isOverSea and initView loads
        // webEntranceUrl.
        initArguments();
        bindView(view);
        initView();
    }

    private void bindView(View view) {
        FrameLayout containerFrameLayout = view.findViewById(R.id.containerFrameLayout);
        // Clips the container to a rounded rectangle with an 8 dp corner radius, recomputed from
        // the view's current size.
        containerFrameLayout.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), UIUtils.dp2px(getActivity(), 8));
            }
        });
        containerFrameLayout.setClipToOutline(true);

        containerWebView = view.findViewById(R.id.containerWebView);
        closeButton = view.findViewById(R.id.closeButton);
        backButton = view.findViewById(R.id.backButton);
        // Hidden at first; updateBackButtonState shows it only once the web view has history.
        backButton.setVisibility(View.GONE);

        netErrorView = view.findViewById(R.id.netErrorView);
        netErrorImageView = view.findViewById(R.id.netErrorImageView);
        netErrorTextView = view.findViewById(R.id.netErrorTextView);

        // When isOverSea is false, the web view's background is made transparent here and its
        // alpha is set to zero below.
        if (!isOverSea) {
            containerWebView.setBackgroundColor(Color.TRANSPARENT);
        }

        updateBackButtonState();

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                containerWebView.goBack();
            }
        });

        containerWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        if (null != containerWebView.getBackground() && !isOverSea) {
            containerWebView.getBackground().setAlpha(0);
        }

        if (null != closeButton) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The cancel is reported before the dialog is dismissed.
                    if (null != webPayCallback) {
                        webPayCallback.userCancel("");
                    }

                    dismissIfShowing();
                }
            });
        }
        netErrorView.setVisibility(View.GONE);
        // Retry: with no current URL it reloads the entrance URL and leaves the error view as it
        // is; otherwise it hides the error view and reloads the current page.
        netErrorView.setOnClickListener(v -> {
            String url = containerWebView.getUrl();
            if (null == url || (url.length() <= 0)) {
                loadWebView(webEntranceUrl);
            } else {
                netErrorView.setVisibility(View.GONE);
                loadWebView(url);
            }
        });
    }

    private void initArguments() {
        Bundle args = getArguments();
        if (args != null) {
            webEntranceUrl = args.getString(ARGUMENT_PAYMENT_URL, "");
            wxAuthorizedDomainName = args.getString(ARGUMENT_WX_AUTHORIZED_DOMAIN_NAME, "");
            isOverSea = args.getBoolean(ARGUMENT_IS_OVER_SEA, false);
        }
    }

    protected void initView() {
        Activity activity = getActivity();
        if (ActivityUtils.isActivityNotAlive(activity)) {
            return;
        }
        // All web view events pass through this delegate; its return value from
        // shouldOverrideUrlLoading tells the web view whether the URL was handled here.
        containerWebView.setWebViewClientDelegate(new TapPaymentWebView.TDSWebViewClientDelegate() {
            @Override
            public void onPageLoadingCompleted() {
                updateBackButtonState();
            }

            @Override
            public boolean shouldOverrideUrlLoading(String urlStr) {
                // Returning true stops the web view's own load; the page is instead reloaded with
                // wxAuthorizedDomainName sent as the Referer header.
                if (isWXH5Pay(urlStr)) {
                    Map<String, String> extraHeaders = new HashMap<>();
                    extraHeaders.put("Referer", wxAuthorizedDomainName);
                    String url = HttpUtil.buildUrl(urlStr, new HashMap<>());
                    containerWebView.loadUrl(url, extraHeaders);
                    return true;
                }
                // Network and javascript URLs load in the web view unless their host and file
                // contain the checked substrings, in which case they open in an external browsable
                // activity.
                if (URLUtil.isNetworkUrl(urlStr) || URLUtil.isJavaScriptUrl(urlStr)) {
                    // 只处理支付宝的 Url。
                    if (HttpUtil.extractUrlHost(urlStr).contains("tfs.alipay") &&
                            HttpUtil.extractUrlFile(urlStr).contains("alipay")) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            Uri uri = Uri.parse(urlStr);
                            intent.setData(uri);
                            startActivity(intent);
                            return true;
                        } catch (Exception e) {
                            TapPaymentLogger.e(e.toString());
                        }
                    }
                    return false;
                } else {
                    // Any other scheme goes to startSchemeIntent. A parse failure returns false
                    // and lets the web view try the URL.
                    Uri uri;
                    try {
                        uri = Uri.parse(urlStr);
                    } catch (Exception e) {
                        return false;
                    }
                    if (null != uri) {
                        return startSchemeIntent(uri);
                    }
                    return false;
                }
            }

            @Override
            public void onPageStarted(WebView view, String url) {
            }

            @Override
            public void onPageFinished(WebView view, String urlString) {
                Uri url = null;
                try {
                    url = Uri.parse(urlString);
                } catch (Exception e) {
                    return;
                }
                if (null == url) {
                    return;
                }
                // The close button is shown after every finished page, even when the host check
                // below fails.
                closeButton.setVisibility(View.VISIBLE);
                String entranceHost = HttpUtil.extractUrlHost(webEntranceUrl);
                // Hosts are compared without regard to case. For example, an entrance on
                // pay.example.com matches a finished page on PAY.example.com, and a hash
                // "/success" then calls paySuccess. The checks run in order: success first, then
                // fail, then cancel or close, so a hash containing both "success" and "fail"
                // counts as a success.
                if (!TextUtils.isEmpty(entranceHost) &&
                        entranceHost.equalsIgnoreCase(HttpUtil.extractUrlHost(urlString))) {
                    String hash = HttpUtil.extractUrlHash(urlString);
                    boolean shouldDismiss = false;
                    if (null != hash && hash.length() > 0) {
                        if (hash.contains("success")) {
                            if (null != webPayCallback) {
                                webPayCallback.paySuccess(urlString);
                            }
                            shouldDismiss = true;
                        } else if (hash.contains("fail")) {
                            if (null != webPayCallback) {
                                webPayCallback.payFail("web pay fail", urlString);
                            }
                            shouldDismiss = true;
                        } else if (hash.contains("cancel") || hash.contains("close")) {
                            if (null != webPayCallback) {
                                webPayCallback.userCancel(urlString);
                            }
                            shouldDismiss = true;
                        }

                        if (shouldDismiss) {
                            // Posted to the main looper. dismissIfShowing checks again when the
                            // delay ends, so a dialog already closed by then is left alone.
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                public void run() {
                                    dismissIfShowing();
                                }
                            }, 800);
                        }
                    }
                }
            }

            @Override
            public void onReceivedTitle(String title) {
            }

            @Override
            public void showErrorView(final int errorType) {
                Activity activity = getActivity();
                if (ActivityUtils.isActivityNotAlive(activity)) {
                    return;
                }
                // The error view is shown only while the current URL contains the entrance host
                // and the view is still hidden, so errors on other hosts and repeat errors are
                // ignored.
                if (containerWebView != null && containerWebView.getUrl() != null &&
                        !TextUtils.isEmpty(HttpUtil.extractUrlHost(webEntranceUrl)) &&
                        containerWebView.getUrl().contains(HttpUtil.extractUrlHost(webEntranceUrl)) &&
                        netErrorView.getVisibility() == View.GONE) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // NETWORK_ERROR selects the network image and text; every other
                            // errorType selects the loading-error pair.
                            netErrorImageView.setImageResource(errorType == TapPaymentWebView.NETWORK_ERROR ?
                                    R.drawable.tappayment_img_network_err : R.drawable.tappayment_img_web_loading_err);
                            netErrorTextView.setText(errorType == TapPaymentWebView.NETWORK_ERROR ?
                                    R.string.tappayment_network_error_safe_retry : R.string.tappayment_loading_error_retry);
                            netErrorView.setVisibility(View.VISIBLE);
                        }
                    });
                }

            }
        });
        loadWebView(webEntranceUrl);
    }

    private boolean isDisappear() {
        // True when no dialog exists or it is not on screen.
        return getDialog() == null || !getDialog().isShowing();
    }

    private void dismissIfShowing() {
        if (isDisappear()) {
            return;
        }
        try {
            // dismissAllowingStateLoss also works after the activity has saved its state; any
            // exception is logged instead of being thrown.
            dismissAllowingStateLoss();
        } catch (Exception e) {
            TapPaymentLogger.e(e.getMessage());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * 启动 SchemeIntent
     */
    private boolean startSchemeIntent(Uri uri) {
        // Returns true on every path, so the web view never tries to load a scheme URL itself,
        // even when no app can handle it.
        TapPaymentLogger.d("startSchemeIntent:" + uri.toString());
        Intent intent;
        try {
            intent = new Intent(Intent.ACTION_VIEW, uri);
            getActivity().startActivity(intent);
        } catch (Exception e) {
            // When no activity can handle the scheme, a toast is shown for the two known schemes,
            // provided the activity is alive; any other scheme, or any other exception, is passed
            // over without notice.
            if (e instanceof ActivityNotFoundException) {
                Activity activity = getActivity();
                if (!ActivityUtils.isActivityAlive(activity)) {
                    return true;
                }
                if (uri.getScheme().equals(SCHEMA_WX_PAY)) {
                    Toast.makeText(activity, R.string.tappayment_wechat_not_installed, Toast.LENGTH_SHORT).show();
                } else if (uri.getScheme().equals(SCHEMA_ALI_PAY)) {
                    Toast.makeText(activity, R.string.tappayment_alipay_not_installed, Toast.LENGTH_SHORT).show();
                }
            }
        }
        return true;
    }

    /**
     * 加载网页
     */
    private void loadWebView(String url) {
        Activity activity = getActivity();
        if (ActivityUtils.isActivityNotAlive(activity)) {
            return;
        }
        // Null or empty URLs are ignored, for example when no entrance URL was passed.
        if (null != url && !TextUtils.isEmpty(url)) {
            containerWebView.loadUrl(url);
        }
    }

    public static boolean isWXH5Pay(String urlString) {
        if (TextUtils.isEmpty(urlString)) {
            return false;
        }
        // The whole URL is lowercased before the prefix match, so an upper-case scheme or host
        // still matches the lower-case prefix.
        return urlString.toLowerCase().startsWith(WX_PAY_URL_PREFIX);
    }

    @Override
    public void onDestroy() {
        // Cleared before super so that callbacks arriving after destruction, such as a result hash
        // finishing late, find null and are dropped.
        webPayCallback = null;
        super.onDestroy();
    }

    private void updateBackButtonState() {
        // Called once during binding and again after each completed page load, so the button
        // follows the web view's history.
        backButton.setVisibility(containerWebView.canGoBack() ? View.VISIBLE : View.GONE);
    }

}
