/*
 * Implements the payment entry point. init stores the app, config and user provider, builds an
 * HTTP client with URL, auth and header interceptors, registers it with Skynet, and then marks the
 * instance ready. queryProduct and queryProducts check their input and hand off to SkuModel.
 * launchBillingFlow turns a SkuDetails into BillingFlowParams and opens a web payment dialog. For
 * the CN region the pay URL is built locally from the cashier host, and its query is rewritten as
 * a base64 purchase_ref; in other regions OrderModel creates an order first and its payUrl is
 * shown. Query and purchase calls need init to have run, and the language choice is shared state
 * set by init or switchLanguage and resolved on each request.
 */
package com.tapsdk.payment;

import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;
import android.util.Base64;

import com.tapsdk.payment.entities.BillingFlowParams;
import com.tapsdk.payment.entities.CreateOrderResult;
import com.tapsdk.payment.entities.SkuDetails;
import com.tapsdk.payment.model.OrderModel;
import com.tapsdk.payment.model.SkuModel;
import com.tapsdk.payment.ui.TapPaymentDialogFragment;
import com.tapsdk.payment.utils.FastClickHelper;
import com.tapsdk.payment.utils.TapPaymentLogger;
import com.tds.common.account.LCAccount;
import com.tds.common.account.TdsAccount;
import com.tds.common.entities.TDSUserProvider;
import com.tds.common.entities.TapConfig;
import com.tds.common.net.Skynet;
import com.tds.common.net.TdsApiClient;
import com.tds.common.net.TdsHttp;
import com.tds.common.net.XUAParams;
import com.tds.common.net.exception.ServerException;
import com.tds.common.net.intercerptor.AddXUAInterceptor;
import com.tds.common.net.intercerptor.AuthInterceptor;
import com.tds.common.net.util.HostReplaceUtil;
import com.tds.common.net.util.HttpUtil;
import com.tds.common.oauth.RegionType;
import com.tds.common.oauth.utils.RegionUtil;
import com.tds.common.reactor.Observable;
import com.tds.common.reactor.functions.Action1;
import com.tds.common.reactor.rxandroid.schedulers.AndroidSchedulers;
import com.tds.common.reactor.schedulers.Schedulers;
import com.tds.common.utils.DeviceUtils;
import com.tds.common.utils.GUIDHelper;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TapPaymentImpl implements ITapPayment {

    public static final String TAG = "TapPaymentImpl";

    private Application application;
    private TapConfig tapConfig;
    private TDSUserProvider tdsUserProvider;

    /**
     * Language ids that switchLanguage accepts; every value getPreferredLangId returns is a member
     * of this set.
     */
    private Set<String> paymentSupportedLanguageSet = new HashSet<>(Arrays.asList(
            "zh_CN", "zh_TW", "en_US", "th_TH", "id_ID",
            "es_ES", "pt_PT", "fr", "ru", "de", "tr", "ms_MY", "ja_JP", "ko_KR"
    ));
    /**
     * Empty means no explicit choice: "" is not in the supported set, so getPreferredLangId falls
     * back to the device language.
     */
    private String languageId = "";

    // init status
    private boolean initialized;

    // refer model
    private final SkuModel skuModel = new SkuModel();
    private final OrderModel orderModel = new OrderModel();

    // fast click helper
    private FastClickHelper fastClickHelper = new FastClickHelper();

    public TapPaymentImpl() {
        this.initialized = false;
    }

    @Override
    public boolean isReady() {
        return initialized;
    }

    @Override
    public void init(Application application, TapConfig tapConfig, TDSUserProvider tdsUserProvider) {
        // These fields are assigned before initSkynet, which reads application, tapConfig and
        // tdsUserProvider.
        this.application = application;
        this.tapConfig = tapConfig;
        this.tdsUserProvider = tdsUserProvider;
        // The language comes from config only when a payment config is present; otherwise
        // languageId stays empty.
        if (tapConfig.tapPaymentConfig != null) {
            this.languageId = tapConfig.tapPaymentConfig.getLanguage();
        }
        initSkynet();
        // Set last, so if initSkynet throws, isReady keeps returning false.
        initialized = true;
    }

    private XUAParams makeCommonHeaders() {
        // GUIDHelper is initialized with the stored application before the common XUA params are
        // built, so this depends on init having set application.
        GUIDHelper.INSTANCE.init(application);
        return XUAParams.getCommonXUAParams("TapPayment", -1, "");
    }

    private void initSkynet() {
        // Interceptors are added in this order: URL rebuild, auth account, then common XUA
        // headers.
        TdsHttp.Client.Builder clientBuilder = TdsHttp.newClientBuilder()
                .trustAllCerts(false)
                .addInterceptor(new TdsHttp.Interceptor() {
                    @Override
                    public TdsHttp.Response intercept(Chain chain) throws IOException {
                        // Rebuilds the request by passing its URL through HttpUtil.buildUrl with
                        // an empty extra-parameter map, and copies the headers, method and body
                        // unchanged.
                        TdsHttp.Request request = chain.request();
                        String url = HttpUtil.buildUrl(request.url(), new HashMap<>());
                        TdsHttp.Request.Builder builder = new TdsHttp.Request.Builder();
                        builder.url(url);
                        builder.addHeaders(request.headers);
                        builder.method(request.method(), request.body);
                        return chain.proceed(builder.build());
                    }
                })
                .addInterceptor(new AuthInterceptor(new AuthInterceptor.TDSAccountProvider() {
                    @Override
                    public TdsAccount<?> getTdsAccount() {
                        try {
                            // An LCAccount is returned only when a provider exists and its session
                            // token is non-empty. A missing provider, an empty token or any
                            // exception yields null, so no account is supplied.
                            if (tdsUserProvider != null) {
                                String sessionToken = tdsUserProvider.getSessionToken();
                                if (sessionToken != null && !sessionToken.isEmpty())
                                    return new LCAccount(tapConfig.clientId, tapConfig.clientToken, sessionToken);
                                else
                                    return null;
                            }
                        } catch (Exception ex) {
                            System.out.println(ex.toString());
                        }

                        return null;
                    }
                }))
                .addInterceptor(new AddXUAInterceptor(makeCommonHeaders()));

        TdsHttp.Client client = clientBuilder.build();

        String apiHost;
        // The region type chooses between the CN API host and the international one.
        if (RegionUtil.getRegionType(tapConfig.regionType) == RegionType.CN) {
            apiHost = "https://tds-tapsdk.cn.tapapis.com";
        } else {
            apiHost = "https://tds-tapsdk0.intl.tapapis.com";
        }

        // Any {client_id} placeholder is filled with the client id, and the result is then passed
        // through HostReplaceUtil, which may substitute the host.
        apiHost = HostReplaceUtil.getInstance().getReplacedHost(apiHost.replace("{client_id}", tapConfig.clientId));
        TdsApiClient apiClient = new TdsApiClient.Builder().baseUrl(apiHost).tdsClient(client).build();
        // Registered on the shared Skynet instance under the name TapPayment.
        Skynet.getInstance().registerTdsClient("TapPayment", apiClient);
    }

    @Override
    public Observable<SkuDetails> queryProduct(String skuId) {
        // A missing init is thrown synchronously, while bad input is reported as an error on the
        // returned Observable.
        if (!isReady()) {
            throw new IllegalStateException("TapPayment is not ready");
        }

        if (skuId == null || skuId.isEmpty()) {
            return Observable.error(new RuntimeException("skuId can't empty"));
        }

        // The region id is read from tapConfig.tapPaymentConfig, which must be non-null at this
        // point.
        return skuModel.querySkuDetailAsync(skuId, tapConfig.clientId, getPreferredLangId(), tapConfig.tapPaymentConfig.getRegionId());
    }

    @Override
    public Observable<List<SkuDetails>> queryProducts(List<String> skuIds) {
        if (!isReady()) {
            throw new IllegalStateException("TapPayment is not ready");
        }

        if (skuIds == null || skuIds.isEmpty()) {
            return Observable.error(new RuntimeException("skuId list can't empty"));
        }

        // A list of exactly 1000 ids is accepted; 1001 is rejected.
        if (skuIds.size() > 1000) {
            return Observable.error(new RuntimeException("Exceeded maximum request number(1000)"));
        }

        return skuModel.querySkuDetailsAsync(skuIds, tapConfig.clientId, getPreferredLangId(), tapConfig.tapPaymentConfig.getRegionId());
    }

    @Override
    public void launchBillingFlow(final Activity activity,
                                  SkuDetails skuDetails,
                                  String roleId,
                                  String serverId,
                                  String extraInfo,
                                  final PurchaseCallback listener) {
        if (!isReady()) {
            throw new IllegalStateException("TapPayment is not ready");
        }

        // Each purchase outcome is reported through this listener, so it is required before any
        // dialog or request.
        if (listener == null) {
            throw new IllegalStateException("No registered listener");
        }

        // skuDetails, its goodsConfig and its goodsPrice are all dereferenced here and must be
        // non-null.
        final BillingFlowParams params =
                new BillingFlowParams.Builder()
                        .withClientId(tapConfig.clientId)
                        .withSkuId(skuDetails.goodsOpenId)
                        .withSkuName(skuDetails.goodsConfig.goodsName)
                        .withSkuDesc(skuDetails.goodsConfig.goodsDescription)
                        .withPriceAmount(skuDetails.goodsPrice.goodsPriceAmount)
                        .withPriceCurrency(skuDetails.goodsPrice.goodsPriceCurrency)
                        .withRoleId(roleId)
                        .withServerId(serverId)
                        .withExtra(extraInfo)
                        .withRegionId(tapConfig.tapPaymentConfig.getRegionId())
                        .withLanguageId(getPreferredLangId())
                        .build();


        // CN opens the dialog straight from a locally built URL with no server call; other regions
        // must first create an order.
        if (RegionUtil.getRegionType(tapConfig.regionType).equals(RegionType.CN)) {
            gotoPayCN(activity, params, listener);
        } else {
            // The order is created on the io scheduler and delivered on the main thread, where
            // gotoPayIO shows the dialog fragment.
            orderModel.createOrder(tapConfig, params)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            new Action1<CreateOrderResult>() {
                                @Override
                                public void call(CreateOrderResult createOrderResult) {
                                    gotoPayIO(activity, createOrderResult.payUrl, listener);
                                }
                            },
                            new Action1<Throwable>() {
                                @Override
                                public void call(Throwable e) {
                                    // Order failures are reported as code 1. For a ServerException
                                    // the message is the second element of
                                    // HttpUtil.parseServerException's result; otherwise it is the
                                    // throwable's message, or "" when that is null.
                                    if (e instanceof ServerException) {
                                        ServerException serverException = (ServerException) e;
                                        String errorMsg = HttpUtil.parseServerException(serverException).second;
                                        listener.onPurchaseUpdated(1, errorMsg);
                                    } else {
                                        listener.onPurchaseUpdated(1, e.getMessage() != null?e.getMessage():"");
                                    }
                                }
                            }
                    );
        }

    }

    @Override
    public void switchLanguage(String language) {
        // An unsupported value is ignored and the previous language is kept.
        if (paymentSupportedLanguageSet.contains(language)) {
            this.languageId = language;
        }
    }

    private String getPreferredLangId() {
        // An explicit supported choice wins; otherwise the device language string is matched by
        // prefix.
        if (paymentSupportedLanguageSet.contains(languageId)) {

            return languageId;

        } else {

            String languageStr = DeviceUtils.getCurLanguageDisplayName();

            // An empty or null device language defaults to en_US.
            if (TextUtils.isEmpty(languageStr)) {

                return "en_US";

            } else if (languageStr.startsWith("zh")) {

                // Example: a string containing "cn" but not "hant", such as "zh_CN", gives zh_CN;
                // "zh_TW" or anything containing "hant" gives zh_TW.
                if (languageStr.toLowerCase().contains("cn") && !languageStr.toLowerCase().contains("hant")) {
                    return "zh_CN";
                } else {
                    return "zh_TW";
                }

            } else if (languageStr.startsWith("th")) {

                return "th_TH";

            } else if (languageStr.startsWith("id") || languageStr.startsWith("in")) {

                // Both the "id" and "in" prefixes map here, covering both codes Java's Locale has
                // used for Indonesian.
                return "id_ID";

            } else if (languageStr.startsWith("es")) {

                return "es_ES";

            } else if (languageStr.startsWith("pt")) {

                return "pt_PT";

            } else if (languageStr.startsWith("fr")) {

                return "fr";

            } else if (languageStr.startsWith("ru")) {

                return "ru";

            } else if (languageStr.startsWith("de")) {

                return "de";

            } else if (languageStr.startsWith("tr")) {

                return "tr";

            } else if (languageStr.startsWith("ms")) {

                return "ms_MY";

            } else if (languageStr.startsWith("ja")) {

                return "ja_JP";

            } else if (languageStr.startsWith("ko")) {

                return "ko_KR";

            } else {

                // Any language not matched above falls back to en_US.
                return "en_US";

            }
        }
    }

    private String getWebUrl() {
        String cashierUrl;
        // The region type selects the CN cashier host or the international one.
        if (RegionUtil.getRegionType(tapConfig.regionType) == RegionType.CN) {
            cashierUrl = "https://tds-payment.tapapis.cn";
        } else {
            cashierUrl = "https://tds-tapsdk0.intl.tapapis.com";
        }

        // The host goes through HostReplaceUtil first, and the cashier path is appended
        // afterwards, so a replaced host still gets /payment/cashier.
        cashierUrl = HostReplaceUtil.getInstance().getReplacedHost(cashierUrl);
        cashierUrl = cashierUrl + "/payment/cashier";
        return cashierUrl;
    }

    private String toSafeBase64(String url) {
        String result = "";
        try {
            URL u = new URL(url);
            String path = u.getPath();
            String query = u.getQuery();
            if (query != null) {
                byte[] queryBytes = query.getBytes();
                // The flags are separate bits, so adding them combines them: URL-safe alphabet, no
                // line wraps and no '=' padding.
                path = path + "?purchase_ref=" + new String(Base64.encode(queryBytes, Base64.URL_SAFE + Base64.NO_WRAP + Base64.NO_PADDING), StandardCharsets.UTF_8);
            }

            String fragment = u.getRef();
            if (fragment != null) {
                path = path + "#" + fragment;
            }
            // getPort returns -1 when the URL has no explicit port, and passing -1 back keeps the
            // port out of the rebuilt URL.
            u = new URL(u.getProtocol(), u.getHost(), u.getPort(), path);
            result = u.toString();
        } catch (MalformedURLException e) {
            // an unparsable url yields an empty result
        }

        return result;
    }

    private void gotoPayIO(Activity activity, String payUrl, final PurchaseCallback listener) {
        // When isFastClick reports true, nothing is shown and the listener is not called for this
        // attempt.
        if (fastClickHelper.isFastClick()) {
            return;
        }
        // The server-provided payUrl is shown as is; unlike the CN path, it is not passed through
        // toSafeBase64.
        TapPaymentDialogFragment fragment = TapPaymentDialogFragment.newInstance(payUrl, tapConfig.tapPaymentConfig.getWxAuthorizedDomainName(), true);
        fragment.setWebPayCallback(new TapPaymentDialogFragment.WebPayCallback() {
            @Override
            public void paySuccess(String payResult) {
                TapPaymentLogger.d("receive Web success result:" + payResult);
                // Callback codes here are 0 with "" for success, 1 with the web error message for
                // failure, and 0 with "user cancel" for cancel.
                listener.onPurchaseUpdated(0, "");
            }

            @Override
            public void payFail(String errorMsg, String payResult) {
                TapPaymentLogger.d("receive Web fail result:" + payResult);
                listener.onPurchaseUpdated(1, errorMsg);
            }

            @Override
            public void userCancel(String payResult) {
                TapPaymentLogger.d("receive Web user-cancel result:" + payResult);
                listener.onPurchaseUpdated(0, "user cancel");
            }
        });
        fragment.show(activity.getFragmentManager(), "TapPaymentDialogFragment");
    }

    private void gotoPayCN(Activity activity, BillingFlowParams params, final PurchaseCallback listener){
        if (fastClickHelper.isFastClick()) {
            return;
        }
        // The session token is read straight from tdsUserProvider, so a provider must be set for
        // the CN path.
        String payUrl = orderModel.createPayUrl(getWebUrl(), tapConfig.clientId, tapConfig.clientToken, params, tdsUserProvider.getSessionToken());
        // The built URL's query is replaced by a single base64 purchase_ref before it is shown in
        // the dialog.
        String safePayUrl = toSafeBase64(payUrl);
        TapPaymentDialogFragment fragment = TapPaymentDialogFragment.newInstance(safePayUrl, tapConfig.tapPaymentConfig.getWxAuthorizedDomainName());
        fragment.setWebPayCallback(new TapPaymentDialogFragment.WebPayCallback() {
            @Override
            public void paySuccess(String payResult) {
                TapPaymentLogger.d("receive Web success result:" + payResult);
                listener.onPurchaseUpdated(0, "");
            }

            @Override
            public void payFail(String errorMsg, String payResult) {
                TapPaymentLogger.d("receive Web fail result:" + payResult);
                listener.onPurchaseUpdated(1, errorMsg);
            }

            @Override
            public void userCancel(String payResult) {
                TapPaymentLogger.d("receive Web user-cancel result:" + payResult);
                // On this path a user cancel reports code 0 with an empty message, the same as
                // success.
                listener.onPurchaseUpdated(0, "");
            }
        });
        fragment.show(activity.getFragmentManager(), "TapPaymentDialogFragment");
    }
}
