/*
 * Runs the in-app billboard: init stores the config, picks hosts and registers two named HTTP
 * clients with Skynet, then preloads the web page. getBadgeDetails serves badge data from a
 * five-minute in-memory cache, or fetches it through BadgeModel. openPanel first gets badge
 * details for the close-button image, then shows a dialog fragment whose web URL carries Base64
 * business and tracking parameters. Dismissing the panel can clear the red dot, submit a reading
 * record and send a close event through the tracking client. init must run first; until then
 * getBadgeDetails and openPanel fail with an IllegalStateException.
 */
package com.tapsdk.billboard;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.tapsdk.billboard.entities.BadgeDetails;
import com.tapsdk.billboard.exceptions.TapBillboardException;
import com.tapsdk.billboard.model.BadgeModel;
import com.tapsdk.billboard.ui.TapBillboardDialogFragment;
import com.tds.common.browser.PreLoader;
import com.tds.common.entities.Pair;
import com.tds.common.entities.TapConfig;
import com.tds.common.localize.LocalizeManager;
import com.tds.common.net.Skynet;
import com.tds.common.net.TdsApiClient;
import com.tds.common.net.TdsHttp;
import com.tds.common.net.exception.ServerException;
import com.tds.common.net.util.HostReplaceUtil;
import com.tds.common.net.util.HttpUtil;
import com.tds.common.oauth.RegionType;
import com.tds.common.oauth.utils.RegionUtil;
import com.tds.common.reactor.Observable;
import com.tds.common.reactor.Subscriber;
import com.tds.common.reactor.functions.Action1;
import com.tds.common.reactor.functions.Func1;
import com.tds.common.reactor.rxandroid.schedulers.AndroidSchedulers;
import com.tds.common.reactor.schedulers.Scheduler;
import com.tds.common.reactor.schedulers.Schedulers;
import com.tds.common.utils.ActivityUtils;
import com.tds.common.utils.DeviceUtils;
import com.tds.common.utils.GUIDHelper;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TapBillboardImpl implements ITapBillboard {
    private static final String TAG = "TapBillboard";
    // FETCH_BADGE_INFO_INTERVAL 300_000 毫秒 -> 5 分钟
    private static final long FETCH_BADGE_INFO_INTERVAL = 5 * 60 * 1000;
    /*package*/ static Scheduler single = Schedulers.from(Executors.newSingleThreadExecutor());
    /**
     * Volatile and set only at the end of init, so a thread that sees true also finds tapConfig
     * assigned and both clients registered.
     */
    private volatile boolean initialized = false;
    /**
     * Non-null while a panel is open. openPanelReal checks it to refuse a second panel, and
     * onDismiss sets it back to null.
     */
    TapBillboardDialogFragment billboardDialogFragment;
    private BadgeModel badgeModel = new BadgeModel();
    /* 最近一次取远端数据的时间。若为 -1 表示无数据或需要重新拉取。 */
    private long lastUpdateTime = -1L;
    /**
     * Volatile because the badge chain writes it off the main thread, while onDismiss changes its
     * showRedDot on the main thread.
     */
    private volatile BadgeDetails cachedBadgeInfo = null;
    /**
     * A plain HashSet with no locking. onCustomUrlClick iterates it, so registering or removing a
     * listener during that loop would break the iteration.
     */
    private Set<CustomLinkListener> listenerSet = new HashSet<>();
    private TapConfig tapConfig;


    @Override
    public void init(TapConfig tapConfig) {
        this.tapConfig = tapConfig;
        // non-default regions use the international server
        if (tapConfig.regionType != 0) {
            tapConfig.tapBillboardConfig.serverUrl =
                    "https://{client_id}.billboard.ap-sg.tapapis.com"
                            .replace("{client_id}",
                                    tapConfig.clientId.substring(0, Math.min(tapConfig.clientId.length(), 8)));
        }
        initSkynet();
        // Builds the full panel URL now, so the preloaded page matches what openPanelReal opens
        // later, as long as language and device fields stay the same.
        PreLoader.getInstance().preload(generateTargetUrl());
        initialized = true;
    }

    /**
     * Registers two clients. The API client picks its host from the raw regionType (0 or not), and
     * the tracking client picks its host from the RegionUtil mapping to CN or not. Both hosts pass
     * through HostReplaceUtil before the client is built.
     */
    private void initSkynet() {
        TdsHttp.Client client = TdsHttp.newClientBuilder()
                .build();

        String serverUrl;
        if (tapConfig.regionType == 0) {
            serverUrl = "https://{client_id}.billboard.tds1.tapapis.cn"
                    .replace("{client_id}",
                            tapConfig.clientId.substring(0, Math.min(tapConfig.clientId.length(), 8)));
        } else {
            serverUrl = "https://{client_id}.billboard.ap-sg.tapapis.com"
                    .replace("{client_id}",
                            tapConfig.clientId.substring(0, Math.min(tapConfig.clientId.length(), 8)));
        }

        // The API and tracking hosts go through HostReplaceUtil. The webapp serverUrl set in init
        // does not.
        serverUrl = HostReplaceUtil.getInstance().getReplacedHost(serverUrl
                .replace("{client_id}",
                        tapConfig.clientId.substring(0, Math.min(tapConfig.clientId.length(), 8))));

        TdsApiClient tdsApiClient = new TdsApiClient.Builder()
                .baseUrl(serverUrl)
                .tdsClient(client)
                .build();

        Skynet.getInstance().registerTdsClient("TapBillboardSDK", tdsApiClient);

        client = TdsHttp.newClientBuilder()
                .build();

        if (RegionUtil.getRegionType(tapConfig.regionType).equals(RegionType.CN)) {
            serverUrl = "https://tap-snow.cn-beijing.log.aliyuncs.com";
        } else {
            serverUrl = "https://tap-snow-hk.log-global.aliyuncs.com";
        }
        serverUrl = HostReplaceUtil.getInstance().getReplacedHost(serverUrl);

        tdsApiClient = new TdsApiClient.Builder()
                .baseUrl(serverUrl)
                .tdsClient(client)
                .build();

        // trackCloseEvent looks this client up by this exact name, so the two strings must stay
        // the same.
        Skynet.getInstance().registerTdsClient("TapBillboardTrackSDK", tdsApiClient);

    }

    @Override
    public Observable<BadgeDetails> getBadgeDetails() {
        if (!initialized) {
            return Observable.error(new IllegalStateException("TapBillboard not initialized"));
        }
        return Observable.create(new Observable.OnSubscribe<Void>() {
                    @Override
                    public void call(Subscriber<? super Void> subscriber) {
                        subscriber.onNext(null);
                        subscriber.onCompleted();
                    }
                })
                .flatMap(new Func1<Void, Observable<? extends BadgeDetails>>() {
                    @Override
                    public Observable<? extends BadgeDetails> call(Void aVoid) {
                        // Example: if lastUpdateTime is 1000 and now is 301000, the difference
                        // 300000 reaches the interval, so the data is fetched again. At 300999 the
                        // cached value is returned. If a fetch fails, lastUpdateTime stays -1, so
                        // the next call tries again.
                        if (cachedBadgeInfo == null ||
                                lastUpdateTime == -1L ||
                                /* 满足时间间隔 -> 从服务器获得最新 badgeInfo */
                                System.currentTimeMillis() - lastUpdateTime >= FETCH_BADGE_INFO_INTERVAL) {
                            // cache失效，置位
                            lastUpdateTime = -1L;
                            return badgeModel.queryBadgeDetailsAsync(tapConfig.clientId, GUIDHelper.INSTANCE.getUID(),
                                    tapConfig.tapBillboardConfig.dimensionSet, tapConfig.tapBillboardConfig.template,
                                    tapConfig.clientToken);
                        } else {
                            return Observable.just(cachedBadgeInfo);
                        }
                    }
                })
                .map(new Func1<BadgeDetails, BadgeDetails>() {
                    @Override
                    public BadgeDetails call(BadgeDetails badgeDetails) {
                        // This map runs for cached values as well as fetched ones; only a fetch,
                        // which set lastUpdateTime to -1, restarts the five minutes.
                        cachedBadgeInfo = badgeDetails;
                        // 更新时间。
                        if (lastUpdateTime == -1L) {
                            // Only a successful fetch gets here with -1, because a cache hit
                            // leaves the old timestamp untouched.
                            lastUpdateTime = System.currentTimeMillis();
                        }
                        return badgeDetails;
                    }
                })
                .subscribeOn(single);
    }

    /**
     * Builds key=value pairs joined by '&' from a HashMap, so their order is not fixed. Values are
     * not percent-encoded; the whole string is Base64-encoded, URL-safe, with no padding or line
     * breaks. For example, "lang=en" alone becomes "bGFuZz1lbg".
     */
    private String generateBusinessParams() {
        String language = LocalizeManager.getPreferredLanguageString();
        String template = tapConfig.tapBillboardConfig.template;

        Map<String, String> dataObject = new HashMap<>();
        if (language != null && language.length() > 0) {
            dataObject.put("lang", language);
        }
        // Each pair becomes an object with one key; for example ("level","5") gives
        // [{"level":"5"}]. If put throws, the empty object is still added to the array.
        if (tapConfig.tapBillboardConfig.dimensionSet.size() > 0) {
            JSONArray jsonArray = new JSONArray();
            for (Pair<String, String> pair : tapConfig.tapBillboardConfig.dimensionSet) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put(pair.first, pair.second);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                jsonArray.put(jsonObject);
            }
            dataObject.put("dimension_list", jsonArray.toString());
        }
        // Any template other than "navigate" or "image" is left out of the business string.
        if (template != null &&
                template.length() > 0 &&
                (template.equals("navigate") || template.equals("image"))) {
            dataObject.put("template", template);
        }
        // add "query_nameless" parameter
        dataObject.put("query_nameless", tapConfig.clientToken);

        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : dataObject.entrySet()) {
            // Entries with a null or empty value are skipped. So a missing language, or a null or
            // empty clientToken for query_nameless, leaves that key out.
            if (entry.getKey() == null ||
                    entry.getKey().length() == 0 ||
                    entry.getValue() == null ||
                    entry.getValue().length() == 0) {
                continue;
            }

            if (builder.length() != 0) {
                builder.append('&');
            }
            builder.append(entry.getKey());
            builder.append('=');
            builder.append(entry.getValue());
        }

        // getBytes() uses the platform default charset, which is UTF-8 on Android, so the bytes
        // match the UTF-8 decoding of the Base64 text.
        return new String(Base64.encode(builder.toString().getBytes(),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING),
                StandardCharsets.UTF_8);
    }

    /**
     * Uses the same encoding as generateBusinessParams, but for device fields. DEVICEID is added
     * only once GUIDHelper is initialized, and the plain string is logged before it is encoded.
     */
    private String generateTrackParams() {
        Map<String, String> dataObject = new HashMap<>();
        String platform = "Android";
        String appVersion = "31600001";

        dataObject.put("OS", platform);
        dataObject.put("SV", Build.VERSION.RELEASE);
        dataObject.put("DEB", Build.MANUFACTURER);
        dataObject.put("DEM", Build.MODEL);
        dataObject.put("SDKVC", appVersion);

        if (GUIDHelper.INSTANCE.initialized()) {
            dataObject.put("DEVICEID", GUIDHelper.INSTANCE.getUID());
        }

        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : dataObject.entrySet()) {
            if (entry.getKey() == null ||
                    entry.getKey().length() == 0 ||
                    entry.getValue() == null ||
                    entry.getValue().length() == 0) {
                continue;
            }

            if (builder.length() != 0) {
                builder.append('&');
            }
            builder.append(entry.getKey());
            builder.append('=');
            builder.append(entry.getValue());
        }

        Log.d(TAG, "track:" + builder.toString());
        return new String(Base64.encode(builder.toString().getBytes(),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING),
                StandardCharsets.UTF_8);

    }

    /**
     * The result has the form serverUrl/webapp/clientId with business and track parameters. The
     * TreeMap keeps them in key order, business before track.
     */
    private String generateTargetUrl() {
        String serverUrl = tapConfig.tapBillboardConfig.serverUrl + "/webapp/";

        if (!serverUrl.endsWith("/")) {
            serverUrl = serverUrl + "/";
        }

        serverUrl += tapConfig.clientId;

        Map<String, String> params = new TreeMap<>();
        params.put("business", generateBusinessParams());
        params.put("track", generateTrackParams());

        return HttpUtil.buildUrl(serverUrl, params);
    }

    /**
     * Returns early while an attached panel exists, and in that case the callback is not called.
     */
    private void openPanelReal(final Activity activity, final Callback<Void> callback, String closeButtonImg) {
        if (billboardDialogFragment != null && !billboardDialogFragment.isDetached()) {
            return;
        }

        String targetUrl = generateTargetUrl();

        billboardDialogFragment = TapBillboardDialogFragment.newInstance(targetUrl, closeButtonImg, tapConfig.clientId);
        billboardDialogFragment.setWebCallback(new TapBillboardDialogFragment.WebCallback() {
            @Override
            public void onDismiss(boolean autoClose) {
                billboardDialogFragment = null;
                // Clearing the flag on the cached object means later cache hits report no red dot
                // until the next fetch replaces it.
                if (autoClose && cachedBadgeInfo != null) {
                    cachedBadgeInfo.showRedDot = 0;
                }
                if (autoClose) {
                    // Fire-and-forget: the empty handlers throw away the response, and any error
                    // stops in the empty error handler.
                    badgeModel.submitReadingRecord(tapConfig.clientId, GUIDHelper.INSTANCE.getUID(), 1, tapConfig.clientToken)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Action1<String>() {
                                @Override
                                public void call(String s) {

                                }
                            }, new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {

                                }
                            });
                }
                // Sent on every dismissal, whether or not autoClose is true.
                trackCloseEvent(activity);
            }

            @Override
            public void onCustomUrlClick(String customUrl) {
                Iterator<CustomLinkListener> iterator = listenerSet.iterator();
                while (iterator.hasNext()) {
                    CustomLinkListener listener = iterator.next();
                    listener.onCustomUrlClick(customUrl);
                }
            }
        });
        billboardDialogFragment.show(activity.getFragmentManager(), "TapBillboardDialogFragment");
        // Reports success as soon as the fragment is shown, not when the page finishes loading.
        callback.onSuccess(null);
    }

    @Override
    public void openPanel(final Activity activity, final Callback<Void> callback) {
        if (!initialized) {
            callback.onError(new TapBillboardException(
                    new IllegalStateException("TapBillboard not initialized")));
            return;
        }

        getBadgeDetails().observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<BadgeDetails>() {
                    @Override
                    public void call(BadgeDetails badgeDetails) {
                        // 输送关闭按钮图片
                        openPanelReal(activity, callback, badgeDetails.closeButtonImg);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Only a ServerException with status 400 or higher fails the call. Any
                        // other error, such as one without a status, still opens the panel with an
                        // empty close image.
                        if (throwable instanceof ServerException &&
                                ((ServerException) throwable).statusCode >= 400) {
                            callback.onError(new TapBillboardException(throwable));
                        } else {
                            openPanelReal(activity, callback, "");
                        }
                    }
                });
    }

    @Override
    public void registerCustomLinkListener(CustomLinkListener listener) {
        // HashSet.add already ignores duplicates; this check makes a repeat registration a no-op
        // with no other effect.
        if (listenerSet.contains(listener)) {
            return;
        }
        listenerSet.add(listener);
    }

    @Override
    public void unRegisterCustomLinkListener(CustomLinkListener listener) {
        listenerSet.remove(listener);
    }

    /**
     * Builds one plain key=value string in HashMap order with no encoding, which is sent as the
     * single XUA query parameter. A null language or UID shows up as the text "null", because
     * StringBuilder appends it that way.
     */
    private String getXUA() {
        Map<String, String> map = new HashMap<>();
        map.put("V", "1");
        if (tapConfig.regionType == 0) {
            map.put("PN", "tdsBillboard");
        } else {
            map.put("PN", "tdsBillboardIntl");
        }
        map.put("LANG", LocalizeManager.getPreferredLanguageString());
        map.put("UID", GUIDHelper.INSTANCE.getUID());
        map.put("PLT", "Android");
        map.put("DEB", Build.MANUFACTURER);
        map.put("DEM", Build.MODEL);
        map.put("OSV", Build.VERSION.RELEASE);
        map.put("SDKVC", "31600001");
        map.put("CID", tapConfig.clientId);

        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (builder.length() != 0) {
                builder.append("&");
            }
            builder.append(entry.getKey());
            builder.append("=");
            builder.append(entry.getValue());
        }
        return builder.toString();
    }

    private void trackCloseEvent(Activity activity) {
        if (!initialized) {
            return;
        }

        // The orientation below is read from the activity's resources, so no event is sent once
        // the activity is gone.
        if (ActivityUtils.isActivityNotAlive(activity)) {
            return;
        }

        TdsApiClient client = Skynet.getInstance().getTdsApiClient("TapBillboardTrackSDK");

        Map<String, String> queryParams = new HashMap<>();
        queryParams.put("APIVersion", "0.6.0");
        queryParams.put("XUA", getXUA());
        queryParams.put("client_id", tapConfig.clientId);
        queryParams.put("os", "Android");
        queryParams.put("sv", Build.VERSION.RELEASE);
        queryParams.put("dv", DeviceUtils.getManufacturer());
        queryParams.put("md", DeviceUtils.getModel());
        queryParams.put("time", String.valueOf(System.currentTimeMillis()));
        queryParams.put("t_log_id", UUID.randomUUID().toString());
        queryParams.put("sdk_vc", "31600001");
        // Portrait maps to "1"; landscape and an undefined orientation both map to "2".
        queryParams.put("orientation", activity.getResources()
                .getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? "1" : "2");
        queryParams.put("template", tapConfig.tapBillboardConfig.template);
        queryParams.put("area", RegionUtil.getRegionType(tapConfig.regionType).equals(RegionType.CN) ? "cn" : "intl");
        queryParams.put("action", "click");
        queryParams.put("type", "close");

        HashMap<String, String> headerParams = new HashMap<>();

        // Fire-and-forget, like the reading record: neither the response nor an error is acted on.
        client.getAsync("/logstores/web_tds_logs/track", queryParams, headerParams)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String string) {

                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {

                    }
                });
    }
}
