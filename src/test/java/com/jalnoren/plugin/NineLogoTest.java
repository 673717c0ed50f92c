/*
 * Tests the slot "19" nine-logo pipeline end to end: the local ad JSON on disk, the filtering and
 * ordering done by GoogleAdPao, image downloads, saving of fresh Google data, the show counters,
 * and clicks on the logos in MainActivity. setUp clears GoogleAdPao's static caches map and starts
 * a MockWebServer that answers every .png path with the same body and records each path in
 * fetched. The ad.resource.url property points the image downloads at that server. Tests write the
 * JSON with writeLocalAds, trigger a load, and then poll with await because downloads finish off
 * the test thread. shown reads back what getADData hands to the screen.
 */
package com.jalnoren.plugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.view.ViewGroup;

import com.jalnoren.aiolos.cache.EventLogic;
import com.jalnoren.app.App;
import com.jalnoren.app.MainActivity;
import com.jalnoren.app.R;
import com.jalnoren.bean.GoogleDataBean;
import com.jalnoren.plugin.googlead.cache.NineLogoAdCache;
import com.jalnoren.plugins.pao.GoogleAdPao;
import com.jalnoren.utils.PathUtil;
import com.jalnoren.utils.SpUtil;
import com.google.gson.Gson;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The slot "19" ad cache and the nine-logo screen as MainActivity and GoogleAdPao join them, with
 * the ad images on a local server.
 */
@RunWith(RobolectricTestRunner.class)
public class NineLogoTest {
    /**
     * The body the server returns for every image; tests compare saved files with it byte for
     * byte, so only its identity matters.
     */
    static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
    /**
     * The test clock in seconds, taken once; start and end times written into the ads are offsets
     * from it, so NOW - 60 is an end that has already passed.
     */
    static final long NOW = System.currentTimeMillis() / 1000;

    MockWebServer server = new MockWebServer();
    /**
     * Paths in the order the server received them; tests assert exactly which images were
     * downloaded and how many times.
     */
    List<String> fetched = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // caches is static, so clearing it keeps slot state loaded by one test from leaking into
        // the next.
        Field caches = GoogleAdPao.class.getDeclaredField("caches");
        caches.setAccessible(true);
        ((Map<?, ?>) caches.get(null)).clear();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                fetched.add(request.getPath());
                // Every path ending in .png gets the PNG body; any other path gets a 404.
                return request.getPath().endsWith(".png") ? new MockResponse().setBody(new Buffer().write(PNG))
                        : new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        // The base URL ends in /img/, so an ad whose image is media.png is fetched as
        // /img/media.png, which is what the first test asserts.
        System.setProperty("ad.resource.url", server.url("/img/").toString());
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about five seconds, then checks once more so that a
        // condition still false fails the test.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    /**
     * The ident fills both id and ident; updateTime is always u1 and showNum always 2, so two
     * shows use an ad up. For example, ad("a", "com.a", "a.png", "", "") gives an ad with empty
     * start and end times.
     */
    static String ad(String ident, String appKey, String image, String start, String end) {
        return String.format("{\"id\":\"%1$s\",\"ident\":\"%1$s\",\"appKey\":\"%2$s\",\"adType\":\"selfad\",\"image\":\"%3$s\","
                + "\"startTime\":\"%4$s\",\"endTime\":\"%5$s\",\"updateTime\":\"u1\",\"showNum\":\"2\"}", ident, appKey, image, start, end);
    }

    /** The slot's local ad JSON, where the ad data is kept */
    static void writeLocalAds(String... ads) throws Exception {
        // The file that loadLocalCache reads for slot 19 and that onGoogleDataReceived writes
        // back; the ads go into its "common" array.
        File file = new File(PathUtil.getSelfPath() + "/bb_data/google_ad_google/google_ad_19.json");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), ("{\"common\":[" + String.join(",", ads) + "]}").getBytes(StandardCharsets.UTF_8));
    }

    static File image(String appKey, String name) {
        // Images are kept per appKey under getSeqPath, and tests check a file's existence to know
        // that its download finished.
        return new File(GoogleAdPao.getSeqPath(appKey), name);
    }

    /** The idents of the ads that GoogleAdPao hands to the nine-logo screen */
    static List<String> shown() {
        try {
            // getADData returns a JSON array as a string; any failure becomes an AssertionError so
            // that the lambdas passed to await need no checked exceptions.
            JSONArray ads = new JSONArray(GoogleAdPao.getADData("19"));
            List<String> idents = new ArrayList<>();
            for (int i = 0; i < ads.length(); i++) idents.add(ads.getJSONObject(i).getString("ident"));
            return idents;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Registers the package with Robolectric's package manager, so the app sees it as
        // installed and drops its ads.
        shadowOf(App.get().getPackageManager()).installPackage(info);
    }

    static void offline() {
        // With no active network info, the app sees no connection.
        shadowOf((ConnectivityManager) App.get().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    // the local ad JSON is filtered, media put before recommend, images fetched and
    // saved; when no ad is left in its time, the saved ads are cleared
    @Test
    public void localAdsAreFilteredSelectedAndFetched() throws Exception {
        // com.inst is installed, so the "installed" ad must be dropped.
        install("com.inst");
        // The blacklist for slot 19 names "black" with the same updateTime u1 as its ad, so that
        // ad is excluded.
        SpUtil.putString("g_bl_19", "[{\"ident\":\"black\",\"updateTime\":\"u1\"}]");
        // Of the seven ads only media and rec stay: noimage has no image, own is the app's own
        // package, installed is installed, ended has passed its end time, and black is
        // blacklisted.
        writeLocalAds(ad("rec", "com.rec", "rec.png", "" + (NOW + 3600), ""),
                ad("media", "com.media", "media.png", "", ""),
                ad("noimage", "com.noimage", "", "", ""),
                ad("own", App.get().getPackageName(), "own.png", "", ""),
                ad("installed", "com.inst", "inst.png", "", ""),
                ad("ended", "com.ended", "ended.png", "", "" + (NOW - 60)),
                ad("black", "com.black", "black.png", "", ""));
        Robolectric.buildActivity(MainActivity.class).setup();
        // rec.png is fetched after media.png, so once rec's file exists both downloads are done.
        await(() -> image("com.rec", "rec.png").exists());
        assertArrayEquals(PNG, Files.readAllBytes(image("com.media", "media.png").toPath()));
        // Exactly two requests, media first: only ads that stay are downloaded, and media goes
        // before recommend.
        assertEquals(List.of("/img/media.png", "/img/rec.png"), fetched);
        assertEquals(List.of("media", "rec"), shown().subList(0, 2));
        // Nine entries even though only two ads stayed, so the two are followed by seven others.
        assertEquals(9, shown().size());
        // Leaves only an ad past its end, so no ad is in its time. Each poll calls loadLocalCache
        // again so the rewritten file is read until media is gone.
        writeLocalAds(ad("ended", "com.ended", "ended.png", "", "" + (NOW - 60)));
        await(() -> {
            GoogleAdPao.loadLocalCache("19");
            return !shown().contains("media");
        });
    }

    // after a local load that selected nine ads
    @Test
    public void googleDataIsSavedAndProcessed() throws Exception {
        // Nine ads whose images are already on disk, so the local load can select all nine without
        // a download.
        String[] local = new String[9];
        for (int i = 0; i < 9; i++) {
            local[i] = ad("l" + i, "com.l" + i, "l.png", "", "");
            image("com.l" + i, "l.png").getParentFile().mkdirs();
            Files.write(image("com.l" + i, "l.png").toPath(), PNG);
        }
        writeLocalAds(local);
        NineLogoAdCache cache = new NineLogoAdCache();
        cache.loadLocalCache();
        assertEquals("l0", shown().get(0));
        File saved = new File(PathUtil.getSelfPath() + "/bb_data/google_ad_google/google_ad_19.json");
        // Deleting the file lets await(saved::exists) show that onGoogleDataReceived wrote it
        // anew.
        saved.delete();
        // Google data keeps media and recommend apart; the saved file merges them into one
        // "common" array of two, as the assertion after it checks.
        GoogleDataBean data = new Gson().fromJson("{\"media\":[" + ad("m1", "com.m1", "m1.png", "", "")
                + "],\"recommend\":[" + ad("r1", "com.r1", "r1.png", "" + (NOW + 60), "") + "]}", GoogleDataBean.class);
        cache.onGoogleDataReceived(data);
        await(() -> image("com.r1", "r1.png").exists());
        await(saved::exists);
        assertEquals(2, new JSONObject(Files.readString(saved.toPath())).getJSONArray("common").length());
        // The received ads now lead the list in place of l0, media before recommend.
        assertEquals(List.of("m1", "r1"), shown().subList(0, 2));
    }

    // without ad data the nine logos are the bundled defaults, less the installed ones
    @Test
    public void defaultsFillTheMediaJson() throws Exception {
        // Installing com.example.logo2 removes one of the nine defaults, leaving eight.
        install("com.example.logo2");
        JSONArray ads = new JSONArray(GoogleAdPao.getADData("19"));
        assertEquals(8, ads.length());
        JSONObject first = ads.getJSONObject(0);
        assertEquals("default", first.getString("adType"));
        // Default ads point at a bundled resource path, not at a downloaded file.
        assertEquals("res/img/xx/g/recommend/logo1.png", first.getString("localImagePath"));
        // With the second default gone, d3 moves up to index 1.
        assertEquals("d3", ads.getJSONObject(1).getString("ident"));
    }

    // the show that reaches showNum lists the ad; a changed updateTime lets it back
    @Test
    public void shownOutAdsAreListedUntilUpdated() throws Exception {
        writeLocalAds(ad("a1", "com.a1", "a1.png", "", ""), ad("a2", "com.a2", "a2.png", "", ""));
        GoogleAdPao.loadLocalCache("19");
        await(() -> image("com.a2", "a2.png").exists());
        // The key is type_slot_ident. The first write counts one show of the two in showNum, and
        // the ad is still shown; the second reaches showNum and lists the ad out.
        GoogleAdPao.writeShowTime("selfad_19_a1", "u1", "2");
        assertTrue(shown().contains("a1"));
        GoogleAdPao.writeShowTime("selfad_19_a1", "u1", "2");
        assertFalse(shown().contains("a1"));
        // A default ad, written with updateTime -1, drops out in the same way after two shows, and
        // its counter key ends empty or absent.
        GoogleAdPao.writeShowTime("default_19_d1", "-1", "2");
        GoogleAdPao.writeShowTime("default_19_d1", "-1", "2");
        assertFalse(shown().contains("d1"));
        assertEquals("", SpUtil.getString("default_19_d1", ""));
        // The same ad with updateTime u2 instead of u1 is let back in after the reload.
        writeLocalAds(ad("a1", "com.a1", "a1.png", "", "").replace("u1", "u2"), ad("a2", "com.a2", "a2.png", "", ""));
        GoogleAdPao.loadLocalCache("19");
        await(() -> shown().contains("a1"));
    }

    @Test
    public void preloadFetchesAMissingImage() throws Exception {
        writeLocalAds(ad("a1", "com.a1", "a1.png", "", ""));
        GoogleAdPao.loadLocalCache("19");
        await(() -> image("com.a1", "a1.png").exists());
        // The image is deleted, so the first preLoad must fetch it again. The second preLoad finds
        // it on disk, so after 200 ms there are still only two requests: the load and one preload.
        image("com.a1", "a1.png").delete();
        GoogleAdPao.preLoad("19", "com.a1");
        await(() -> image("com.a1", "a1.png").exists());
        GoogleAdPao.preLoad("19", "com.a1");
        Thread.sleep(200);
        assertEquals(2, fetched.size());
    }

    ViewGroup logos(MainActivity activity) {
        return activity.findViewById(R.id.nine_logo);
    }

    // each shown logo is counted and logged
    @Test
    public void logosAreShownAndCounted() throws Exception {
        ViewGroup logos = logos(Robolectric.buildActivity(MainActivity.class).setup().get());
        // No ad JSON is written, so the nine children are the bundled defaults.
        assertEquals(9, logos.getChildCount());
        assertEquals("Logo 1", logos.getChildAt(0).getContentDescription());
        // Showing the screen writes one show for each logo; d9 is the last of the nine.
        assertEquals("1", SpUtil.getString("default_19_d9", ""));
        long showEvents = EventLogic.getInstance().getCachedEvents().stream()
                .filter(e -> e.contains("ninelogo_ad_show")).count();
        // One cached ninelogo_ad_show event for each of the nine logos.
        assertEquals(9, showEvents);
    }

    // installed apps launch, others open Google Play online
    @Test
    public void openAdLaunchesOrOpensGooglePlay() {
        ViewGroup logos = logos(Robolectric.buildActivity(MainActivity.class).setup().get());
        // logo1 is installed with a launcher activity after the screen is built, so it is still on
        // screen and a click on it launches that activity.
        install("com.example.logo1");
        ComponentName main = new ComponentName("com.example.logo1", "com.example.logo1.Main");
        shadowOf(App.get().getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(App.get().getPackageManager()).addIntentFilterForActivity(main, filter);
        logos.getChildAt(0).performClick();
        assertEquals(main, shadowOf(App.get()).getNextStartedActivity().getComponent());
        // logo2 is not installed, so the click opens a market link whose id is the package and
        // whose referrer names the source.
        logos.getChildAt(1).performClick();
        Intent play = shadowOf(App.get()).getNextStartedActivity();
        assertEquals("com.example.logo2", play.getData().getQueryParameter("id"));
        assertEquals("utm_source=首屏9图标", play.getData().getQueryParameter("referrer"));
    }

    // offline: a toast in Chinese, the no-network activity elsewhere
    @Test
    public void openAdOffline() {
        // Locale.getDefault is JVM wide, so it is restored in finally for the tests that follow.
        Locale locale = Locale.getDefault();
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            offline();
            // In a Chinese locale an offline click only shows the no_wifi toast; in any other
            // locale it starts CommonUnNetworkActivity.
            Locale.setDefault(Locale.CHINA);
            logos(activity).getChildAt(0).performClick();
            assertEquals(App.get().getString(R.string.no_wifi), ShadowToast.getTextOfLatestToast());
            Locale.setDefault(Locale.US);
            logos(activity).getChildAt(0).performClick();
            assertEquals("com.jalnoren.plugin.magicview.common.CommonUnNetworkActivity",
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        } finally {
            Locale.setDefault(locale);
        }
    }
}
