/*
 * Tests TapPaymentImpl against a local test server to which the payment hosts are redirected, with
 * a Robolectric activity hosting the payment dialog. initialized builds an instance for a region,
 * language and session token supplied by the user provider; launched queries coins_60, starts the
 * billing flow and waits until either the dialog appears or the callback reports, then returns the
 * dialog or null. Callback results are stored as "code:msg" strings, so a success with an empty
 * message reads "0:".
 */
package com.tapsdk.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tapsdk.Await;
import com.tapsdk.payment.entities.SkuDetails;
import com.tapsdk.payment.ui.TapPaymentDialogFragment;
import com.tds.common.entities.TapConfig;
import com.tds.common.net.exception.ServerException;
import com.tds.common.net.util.HostReplaceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TapPaymentImplTest {

    private StandInServer server;
    private Activity activity;
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(0, "");
        server.start();
        HostReplaceUtil.getInstance().setReplacedHost("https://tds-tapsdk.cn.tapapis.com", server.baseUrl());
        HostReplaceUtil.getInstance().setReplacedHost("https://tds-tapsdk0.intl.tapapis.com", server.baseUrl());
        HostReplaceUtil.getInstance().setReplacedHost("https://tds-payment.tapapis.cn", server.baseUrl());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private ITapPayment initialized(int regionType, String language, String sessionToken) {
        TapConfig config = new TapConfig();
        config.clientId = "abcdefghij";
        config.clientToken = "token";
        config.regionType = regionType;
        // The third argument is the URL later checked as the Referer header of pay links; a null
        // language leaves the choice to the device locale.
        config.tapPaymentConfig = new TapConfig.TapPaymentConfig(language, "US", "https://pay.example.com");
        ITapPayment payment = new TapPaymentImpl();
        // The user provider returns the given session token, where null means no session.
        payment.init(RuntimeEnvironment.getApplication(), config, () -> sessionToken);
        return payment;
    }

    private TapPaymentDialogFragment launched(ITapPayment payment) throws InterruptedException {
        SkuDetails coins = Await.value(payment.queryProduct("coins_60"));
        payment.launchBillingFlow(activity, coins, "role", "server", "extra",
                (code, msg) -> results.add(code + ":" + msg));
        Await.until(() -> dialog() != null || !results.isEmpty());
        return dialog();
    }

    private TapPaymentDialogFragment dialog() {
        return (TapPaymentDialogFragment) activity.getFragmentManager().findFragmentByTag("TapPaymentDialogFragment");
    }

    private static WebView page(TapPaymentDialogFragment dialog) {
        return dialog.getView().findViewById(R.id.containerWebView);
    }

    @Test
    public void callsBeforeInitThrowAndInitMakesItReady() {
        ITapPayment payment = new TapPaymentImpl();
        assertFalse(payment.isReady());
        // Before init the query throws at once, unlike the billboard module, which reports through
        // the Observable.
        assertThrows(IllegalStateException.class, () -> payment.queryProduct("coins_60"));
        assertTrue(initialized(1, "en_US", null).isReady());
    }

    @Test
    public void queryProductGivesOneProductAndRefusesEmptyOrUnknownIds() throws Exception {
        ITapPayment payment = initialized(1, "en_US", null);
        SkuDetails coins = Await.value(payment.queryProduct("coins_60"));
        assertEquals("coins_60", coins.goodsOpenId);
        assertEquals("60 Coins", coins.goodsConfig.goodsName);
        assertEquals("0.99", coins.goodsPrice.goodsPriceAmount);
        assertEquals("USD", coins.goodsPrice.goodsPriceCurrency);
        // An empty id fails inside the Observable with a message, and an unknown id fails with the
        // server's 404.
        assertEquals("skuId can't empty", Await.error(payment.queryProduct("")).getMessage());
        assertEquals(404, ((ServerException) Await.error(payment.queryProduct("unknown"))).statusCode);
    }

    @Test
    public void queryProductsGivesSeveralAndRefusesEmptyOrOver1000Ids() throws Exception {
        ITapPayment payment = initialized(1, "en_US", null);
        List<SkuDetails> products = Await.value(payment.queryProducts(List.of("coins_60", "gems_300")));
        assertEquals("300 Gems", products.get(1).goodsConfig.goodsName);
        assertEquals("skuId list can't empty", Await.error(payment.queryProducts(List.of())).getMessage());
        // 1001 ids are one over the limit named in the message, and the Observable fails rather
        // than sending the request.
        assertEquals("Exceeded maximum request number(1000)",
                Await.error(payment.queryProducts(Collections.nCopies(1001, "coins_60"))).getMessage());
    }

    @Test
    public void switchLanguageTakesSupportedLanguagesOnlyOverTheDevicesLanguage() throws Exception {
        // With no language configured the default locale decides; the later switch to an
        // unsupported language is ignored, so the supported one set just before it stays.
        Locale.setDefault(Locale.CHINA);
        ITapPayment payment = initialized(1, null, null);
        assertEquals("60 \u91d1\u5e01", Await.value(payment.queryProduct("coins_60")).goodsConfig.goodsName);
        payment.switchLanguage("en_US");
        payment.switchLanguage("xx_XX");
        assertEquals("60 Coins", Await.value(payment.queryProduct("coins_60")).goodsConfig.goodsName);
    }

    @Test
    public void billingOutsideCnCreatesAnOrderAndThePagesResultClosesTheDialog() throws Exception {
        TapPaymentDialogFragment dialog = launched(initialized(1, "en_US", "session"));
        WebView page = page(dialog);
        String payUrl = shadowOf(page).getLastLoadedUrl();
        // Outside the CN region the page loads the pay_url that the server's order reply returned.
        assertEquals(server.baseUrl() + "/payment/cashier?order_id=order-1", payUrl);

        // A #cancel result reports code 0 with "user cancel" at once, while the dialog closes only
        // after a delay, so the looper is run 800 ms before checking.
        shadowOf(page).getWebViewClient().onPageFinished(page, payUrl + "#cancel");
        assertEquals(List.of("0:user cancel"), results);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertEquals(null, dialog());
    }

    @Test
    public void billingWithoutASessionReportsTheServersError() throws Exception {
        // With no session the server refuses the order, its error message reaches the callback
        // with code 1, and no dialog is shown.
        assertEquals(null, launched(initialized(1, "en_US", null)));
        assertEquals(List.of("1:X-Client-Id header required"), results);
    }

    @Test
    public void billingInCnOpensTheCashierOnThePurchaseRefOnceForAFastSecondTap() throws Exception {
        ITapPayment payment = initialized(0, "en_US", "session");
        WebView page = page(launched(payment));
        Uri payUrl = Uri.parse(shadowOf(page).getLastLoadedUrl());
        // In the CN region no order is created first: the cashier URL carries the order's fields
        // and the session token base64url-encoded in purchase_ref, decoded here as a query string.
        assertEquals(server.baseUrl() + "/payment/cashier", payUrl.buildUpon().clearQuery().toString());
        Uri order = Uri.parse("?" + new String(Base64.getUrlDecoder().decode(payUrl.getQueryParameter("purchase_ref")),
                StandardCharsets.UTF_8));
        assertEquals("coins_60", order.getQueryParameter("goods_open_id"));
        assertEquals("session", order.getQueryParameter("session_token"));

        // A second launch right after the first must not add another dialog.
        launched(payment);
        assertEquals(1, activity.getFragmentManager().getFragments().size());

        // #success reports code 0 with an empty message.
        shadowOf(page).getWebViewClient().onPageFinished(page, payUrl + "#success");
        assertEquals(List.of("0:"), results);
    }

    @Test
    public void theDialogHandsPayLinksToWeChatAndAlipay() throws Exception {
        WebView page = page(launched(initialized(0, "en_US", "session")));
        WebViewClient client = shadowOf(page).getWebViewClient();

        // A pay link on the payment provider's https host loads in the page itself, with the
        // configured URL as Referer.
        assertTrue(client.shouldOverrideUrlLoading(page, "https://wx.tenpay.com/pay?prepay_id=1"));
        assertEquals("https://wx.tenpay.com/pay?prepay_id=1", shadowOf(page).getLastLoadedUrl());
        assertEquals("https://pay.example.com", shadowOf(page).getLastAdditionalHttpHeaders().get("Referer"));

        // A package download link goes to the system as an activity intent instead.
        assertTrue(client.shouldOverrideUrlLoading(page, "https://tfs.alipayobjects.com/dl/alipay.apk"));
        assertEquals("https://tfs.alipayobjects.com/dl/alipay.apk",
                shadowOf(activity).getNextStartedActivity().getDataString());

        // checkActivities(true) makes starting an intent with no matching activity fail, as when
        // the payment apps are absent, and the dialog shows a toast for each.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(page, "weixin://wap/pay?prepay_id=1"));
        assertEquals("WeChat is not installed", ShadowToast.getTextOfLatestToast());
        assertTrue(client.shouldOverrideUrlLoading(page, "alipays://platformapi/startapp"));
        assertEquals("Alipay is not installed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theDialogsBackAndCloseButtonsAndErrorView() throws Exception {
        TapPaymentDialogFragment dialog = launched(initialized(1, "en_US", "session"));
        WebView page = page(dialog);
        View view = dialog.getView();
        String payUrl = shadowOf(page).getLastLoadedUrl();

        assertEquals(View.GONE, view.findViewById(R.id.backButton).getVisibility());
        // Two history entries make canGoBack true, so the back button appears once a page
        // finishes, and pressing it returns to the first URL.
        shadowOf(page).pushEntryToHistory(payUrl);
        shadowOf(page).pushEntryToHistory(payUrl + "&step=2");
        shadowOf(page).getWebViewClient().onPageFinished(page, payUrl + "&step=2");
        assertEquals(View.VISIBLE, view.findViewById(R.id.backButton).getVisibility());
        view.findViewById(R.id.backButton).performClick();
        assertEquals(payUrl, page.getUrl());

        // A connect error counts as a network error; the error view shows up only after a wait,
        // and a tap on it hides it.
        shadowOf(page).getWebViewClient().onReceivedError(page, WebViewClient.ERROR_CONNECT, "refused", payUrl);
        Await.until(() -> view.findViewById(R.id.netErrorView).getVisibility() == View.VISIBLE);
        view.findViewById(R.id.netErrorView).performClick();
        assertEquals(View.GONE, view.findViewById(R.id.netErrorView).getVisibility());

        // The close button reports the same cancel result as the #cancel hash, and the dialog then
        // goes away.
        view.findViewById(R.id.closeButton).performClick();
        assertEquals(List.of("0:user cancel"), results);
        Await.until(() -> dialog() == null);
    }
}
