/*
 * Tests TapBillboardImpl against a local test server to which the billboard and log hosts are
 * redirected, with a Robolectric activity hosting the panel. Each test builds fresh instances
 * through helpers: config fills a TapConfig, initialized calls init on a new implementation, and
 * openedPanel opens the panel, waits for the callback's first result and returns the panel's
 * WebView. The shared results list collects "success" or the exception from each callback in
 * order, so tests clear it before reusing it.
 */
package com.tapsdk.billboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.net.Uri;
import android.webkit.WebView;

import com.tapsdk.Await;
import com.tapsdk.billboard.entities.BadgeDetails;
import com.tapsdk.billboard.exceptions.TapBillboardException;
import com.tds.common.entities.TapConfig;
import com.tds.common.net.exception.ServerException;
import com.tds.common.net.util.HostReplaceUtil;
import com.tds.common.utils.GUIDHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
// the badge cache's clock is Robolectric's, so that a test can move it on
@Config(instrumentedPackages = "com.tapsdk.billboard.TapBillboardImpl")
public class TapBillboardImplTest {

    private StandInServer server;
    private Activity activity;
    private final List<Object> results = new ArrayList<>();
    private final ITapBillboard.Callback<Void> callback = new ITapBillboard.Callback<Void>() {
        @Override
        public void onSuccess(Void result) {
            results.add("success");
        }

        @Override
        public void onError(TapBillboardException exception) {
            results.add(exception);
        }
    };

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(0, "close.png");
        server.start();
        HostReplaceUtil.getInstance().setReplacedHost("https://abcdefgh.billboard.tds1.tapapis.cn", server.baseUrl());
        HostReplaceUtil.getInstance().setReplacedHost("https://abcdefgh.billboard.ap-sg.tapapis.com", server.baseUrl());
        HostReplaceUtil.getInstance().setReplacedHost("https://tap-snow.cn-beijing.log.aliyuncs.com", server.baseUrl());
        // Initialized so that getUID gives the device id the track parameter is compared with.
        GUIDHelper.INSTANCE.init(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private TapConfig config(int regionType, String clientToken) {
        TapConfig config = new TapConfig();
        config.clientId = "abcdefghij";
        config.clientToken = clientToken;
        config.regionType = regionType;
        config.tapBillboardConfig = new TapConfig.TapBillboardConfig();
        // serverUrl starts at the local server, but init can replace it; with regionType 1 the
        // first test sees it reset to the region's billboard host.
        config.tapBillboardConfig.serverUrl = server.baseUrl();
        config.tapBillboardConfig.template = "navigate";
        return config;
    }

    private ITapBillboard initialized(int regionType, String clientToken) {
        ITapBillboard billboard = new TapBillboardImpl();
        billboard.init(config(regionType, clientToken));
        return billboard;
    }

    private WebView openedPanel(ITapBillboard billboard) throws InterruptedException {
        billboard.openPanel(activity, callback);
        Await.until(() -> !results.isEmpty());
        assertEquals("success", results.get(0));
        DialogFragment panel = (DialogFragment) activity.getFragmentManager().findFragmentByTag("TapBillboardDialogFragment");
        return panel.getView().findViewById(R.id.billboardWebView);
    }

    @Test
    public void callsBeforeInitAreRefusedAndInitPicksTheRegionsHosts() throws Exception {
        ITapBillboard billboard = new TapBillboardImpl();
        // Before init, getBadgeDetails fails through the Observable and openPanel through the
        // callback, so neither throws to the caller.
        assertTrue(Await.error(billboard.getBadgeDetails()) instanceof IllegalStateException);
        billboard.openPanel(activity, callback);
        assertTrue(results.get(0) instanceof TapBillboardException);

        TapConfig config = config(1, "token");
        billboard.init(config);
        // init has overwritten serverUrl with the regionType 1 host, and the redirect from setUp
        // still sends those requests to the local server.
        assertEquals("https://abcdefgh.billboard.ap-sg.tapapis.com", config.tapBillboardConfig.serverUrl);
        assertEquals(1, Await.value(billboard.getBadgeDetails()).showRedDot);
    }

    @Test
    public void badgeDetailsComeFromTheServerAndAreKeptForFiveMinutesFromTheFetch() throws Exception {
        ITapBillboard billboard = initialized(0, "token");
        BadgeDetails details = Await.value(billboard.getBadgeDetails());
        assertEquals(1, details.showRedDot);
        assertEquals("close.png", details.closeButtonImg);

        // Four minutes after the fetch the very same object comes back; one more minute, five in
        // all, forces a new fetch.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(4));
        assertSame(details, Await.value(billboard.getBadgeDetails()));
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        BadgeDetails refetched = Await.value(billboard.getBadgeDetails());
        assertNotSame(details, refetched);
        // With the server stopped, the answer must come from the cache, which shows that its five
        // minutes restarted at the refetch.
        server.stop();
        assertSame(refetched, Await.value(billboard.getBadgeDetails()));
    }

    @Test
    public void openPanelShowsThePageWithItsParametersOnceAndAServerErrorFails() throws Exception {
        ITapBillboard billboard = initialized(0, "token");
        WebView page = openedPanel(billboard);
        // The page URL is the server's /webapp/<clientId> path with base64url-encoded business and
        // track parameters; business carries template=navigate and the client token.
        Uri url = Uri.parse(shadowOf(page).getLastLoadedUrl());
        assertEquals(server.baseUrl() + "/webapp/abcdefghij", url.buildUpon().clearQuery().toString());
        String business = new String(Base64.getUrlDecoder().decode(url.getQueryParameter("business")), StandardCharsets.UTF_8);
        assertTrue(business, business.contains("template=navigate") && business.contains("query_nameless=token"));
        String track = new String(Base64.getUrlDecoder().decode(url.getQueryParameter("track")), StandardCharsets.UTF_8);
        assertTrue(track, track.contains("DEVICEID=" + GUIDHelper.INSTANCE.getUID()));

        results.clear();
        // A second openPanel while the panel is showing must neither call back nor add a fragment.
        billboard.openPanel(activity, callback);
        // the same single thread serves this call after the panel's, and the main looper runs meanwhile
        Await.value(billboard.getBadgeDetails());
        assertEquals(List.of(), results);
        assertEquals(1, activity.getFragmentManager().getFragments().size());

        // Without a client token the server answers 401, and the callback gets that
        // ServerException as the cause of a TapBillboardException.
        ITapBillboard noToken = initialized(0, null);
        noToken.openPanel(activity, callback);
        Await.until(() -> !results.isEmpty());
        assertEquals(401, ((ServerException) ((Throwable) results.get(0)).getCause()).statusCode);
    }

    @Test
    public void thePageClosingThePanelClearsTheRedDotAndEveryCloseIsTracked() throws Exception {
        WebView page = openedPanel(initialized(0, "token"));
        // Closing with the button sends one track event of type close but leaves the red dot set
        // for a new instance.
        activity.getFragmentManager().findFragmentByTag("TapBillboardDialogFragment").getView()
                .findViewById(R.id.billboardCloseButton).performClick();
        Await.until(() -> server.trackEvents().size() == 1);
        assertEquals("close", server.trackEvents().get(0).get("type"));
        assertEquals(1, Await.value(initialized(0, "token").getBadgeDetails()).showRedDot);

        results.clear();
        page = openedPanel(initialized(0, "token"));
        // Calling onPageFinished with a #close hash on the panel's host imitates the page closing
        // itself; it is tracked as well and, unlike the button, ends up clearing the red dot.
        shadowOf(page).getWebViewClient().onPageFinished(page, server.baseUrl() + "/webapp/abcdefghij#close");
        Await.until(() -> server.trackEvents().size() == 2);
        // Polled because the reading record is sent in the background; each poll asks a new
        // instance.
        Await.until(() -> {
            try {
                return Await.value(initialized(0, "token").getBadgeDetails()).showRedDot == 0;
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void customLinksReachRegisteredListenersOnly() throws Exception {
        ITapBillboard billboard = initialized(0, "token");
        List<String> clicked = new ArrayList<>();
        ITapBillboard.CustomLinkListener listener = clicked::add;
        billboard.registerCustomLinkListener(listener);
        WebView page = openedPanel(billboard);

        // A non-web link is blocked (true) and passed to the listener; an https link loads
        // normally (false) and reaches no listener.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "game://shop/1"));
        assertEquals(false, shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://example.com/"));
        billboard.unRegisterCustomLinkListener(listener);
        // After unregistering, the second custom link reaches no one, so only the first is
        // recorded.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "game://shop/2");
        assertEquals(List.of("game://shop/1"), clicked);
    }
}
