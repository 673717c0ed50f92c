/*
 * Each test starts a MockWebServer whose dispatcher sorts every request by Host prefix and body,
 * records it in requests, and answers with the switch, user-type or status JSON held in this
 * test's fields, which tests change to steer the SDK. setUp points the SDK at the server, fixes
 * the OAID and phone info, calls Aiolos.init and waits for the switch answer. Helpers poll with
 * await, fetch the n-th recorded request of a kind, and read or write private SDK state by
 * reflection. A typical test records data, triggers an upload or a lifecycle step, then awaits the
 * matching request.
 */
package com.jalnoren.aiolos;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.jalnoren.aiolos.cache.*;
import com.jalnoren.aiolos.utils.KeyUtil;
import com.jalnoren.aiolos.utils.SpUtil2;
import com.jalnoren.aiolos.utils.TimeUtil;

import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The SDK as Aiolos.init joins it, against a local stats server reached through "aiolos.server".
 */
@RunWith(RobolectricTestRunner.class)
public class AiolosTest {
    /**
     * The event id the SDK gives a session record, as checked in sessionIsRecordedAndUploaded.
     */
    static final String SESSION_EVENT = "app-234e475b42244c488f7b7c6c6a16dc6c";

    MockWebServer server = new MockWebServer();
    /** kind ("switch", "api", "activation" or "upload") and the request's JSON as the servers read it */
    List<Object[]> requests = new CopyOnWriteArrayList<>();
    /**
     * Status returned for every upload and activation post. "0" shows the caches kept, "1" shows
     * them cleared.
     */
    String uploadStatus = "1";
    /**
     * Answer to switch requests. Its crash_switch "1" is what setUp waits for.
     */
    String switches = "{\"status\":\"1\",\"crash_switch\":\"1\",\"app_collect\":\"1\"}";
    /**
     * Answer to user-type requests. While both types are "1", later init calls fetch again;
     * userTypeIsFetchedUntilTypeTwo swaps in "2".
     */
    String userType = "{\"status\":\"1\",\"data\":{\"duser\":\"1\",\"auser\":\"1\",\"uid\":\"u1\"}}";
    /** cuts the user type answer off part way through its body */
    boolean dropUserType;
    /** runs when an upload has come and before its answer */
    Runnable whileUploading = () -> {};
    Application app;

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The dispatcher tells the servers apart by the prefix of the Host header.
                String host = request.getHeader("Host");
                try {
                    // Switch bodies are read as plain Base64; every other body is also
                    // AES-decrypted.
                    JSONObject json = decode(request.getBody().readUtf8(), !host.startsWith("switch"));
                    // Among the rest, a "type" field marks the activation post, and anything else
                    // counts as an event upload.
                    String kind = host.startsWith("switch") ? "switch" : host.startsWith("api") ? "api"
                            : json.has("type") ? "activation" : "upload";
                    requests.add(new Object[]{kind, json});
                    // whileUploading runs before the answer goes out, so anything it does happens
                    // while the SDK is still waiting for the reply.
                    if (kind.equals("upload")) whileUploading.run();
                    MockResponse response = new MockResponse().setBody(kind.equals("switch") ? switches
                            : kind.equals("api") ? userType : "{\"status\":\"" + uploadStatus + "\"}");
                    // Only user-type answers are cut off, and only while dropUserType is set.
                    return kind.equals("api") && dropUserType
                            ? response.setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY) : response;
                } catch (Exception e) {
                    // A body that fails to decode is answered with 400 and is never recorded, so
                    // count and request never see it.
                    return new MockResponse().setResponseCode(400);
                }
            }
        });
        server.start();
        // Set before init so that even the first request goes to this server.
        System.setProperty("aiolos.server", server.url("/").toString());
        app = RuntimeEnvironment.getApplication();
        // Fixed values, so activationIsPostedOnce can check the OAID that gets sent.
        AiolosGlobals.oaid = "OAID-1";
        AiolosGlobals.phoneInfo = "PHONE-1";
        // Without this wait, a user-type fetch still running from an earlier test would overlap
        // the one that init starts.
        await(() -> !userTypeRequesting());
        Aiolos.getInstance().init(app, "key1", "ch1", "2");
        // The switch answer turns the crash switch on, so waiting for it lets every test begin
        // with the config loaded.
        await(() -> SwitchManager.getInstance().isCrashSwitchOn());
    }

    @After
    public void tearDown() throws Exception {
        // Lets an in-flight user-type request finish before the server goes away, so it does not
        // fail while the next test is running.
        await(() -> !userTypeRequesting());
        server.shutdown();
    }

    static JSONObject decode(String form, boolean encrypted) throws Exception {
        // Drops the body's first five characters, then URL-decodes and Base64-decodes the rest. A
        // shorter body throws, and the dispatcher answers it with 400.
        byte[] bytes = Base64.getDecoder().decode(URLDecoder.decode(form.substring(5), StandardCharsets.UTF_8));
        if (encrypted) {
            // ECB with PKCS5 padding under the key from KeyUtil, so the test reads the same JSON
            // the servers would.
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KeyUtil.getKey(), "AES"));
            bytes = cipher.doFinal(bytes);
        }
        return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times, 50 ms apart, about 5 s in all, then asserts once more: a late
        // true still passes and a timeout fails.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    long count(String kind) {
        return requests.stream().filter(r -> r[0].equals(kind)).count();
    }

    /** The n-th request of that kind, once it has come */
    JSONObject request(String kind, int n) throws Exception {
        await(() -> count(kind) > n);
        // Waiting until more than n have arrived makes skip(n) safe. n counts from 0 in arrival
        // order.
        return (JSONObject) requests.stream().filter(r -> r[0].equals(kind)).skip(n).findFirst().get()[1];
    }

    static boolean userTypeRequesting() {
        try {
            // The flag is static, hence the null target. A renamed field fails the test with
            // AssertionError.
            Field field = UserTypeManager.class.getDeclaredField("requesting");
            field.setAccessible(true);
            return field.getBoolean(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object target, String name, Object value) throws Exception {
        // Sees only fields declared on the target's own class, not inherited ones; get below has
        // the same limit.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    static Object get(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    JSONObject cachedEvent(int index) throws Exception {
        // Cached events are JSON strings, parsed here by their position in the cache.
        return new JSONObject(EventLogic.getInstance().getCachedEvents().get(index));
    }

    /**
     * The id from setUp's init has the "bb-" prefix and token "1". A second init keeps it, and
     * setGid leaves AiolosGlobals.gid unchanged.
     */
    @Test
    public void deviceIdIsMadeOnceAndKept() {
        String id = AiolosGlobals.deviceId;
        assertTrue(id.startsWith("bb-"));
        assertEquals("1", AiolosGlobals.deviceToken);
        Aiolos.getInstance().init(app, "key1", "ch1", "2");
        assertEquals(id, AiolosGlobals.deviceId);
        assertTrue(DeviceIdManager.getInstance().hasDeviceId());
        DeviceIdManager.getInstance().setGid("g1");
        assertNotEquals("g1", AiolosGlobals.gid);
    }

    /**
     * Device type "2" is the value passed to init. The screen size is written with the wider side
     * first, so 1920x1080 passes and 1080x1920 fails. The language joins the language and country
     * codes with a dash.
     */
    @Test
    public void deviceRecordDescribesTheDevice() {
        var device = DeviceInfo.getInstance().buildDeviceInfo();
        assertEquals(AiolosGlobals.deviceId, device.getDeviceId());
        assertEquals("2", device.getDeviceType());
        assertTrue(device.getScreenSize().matches("\\d+x\\d+"));
        String[] size = device.getScreenSize().split("x");
        assertTrue(Integer.parseInt(size[0]) >= Integer.parseInt(size[1]));
        assertEquals(Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry(), device.getLanguage());
    }

    // the once-only rule
    @Test
    public void countedEventsAreCachedOnceWhenAsked() throws Exception {
        // Six records give five cached events: the second "e1" with the flag true is dropped, both
        // "e2" without the flag stay, and "ab"+"c" and "a"+"bc" count as different even though
        // both join to "abc". Clearing first keeps events from setUp out of the count.
        EventLogic.getInstance().clearCachedEvents();
        EventLogic.getInstance().recordEventWithLabels("e1", "a", "b", true);
        EventLogic.getInstance().recordEventWithLabels("e1", "a", "b", true);
        EventLogic.getInstance().recordEvent("e2", false);
        EventLogic.getInstance().recordEvent("e2", false);
        EventLogic.getInstance().recordEventWithLabels("ab", "c", null, true);
        EventLogic.getInstance().recordEventWithLabels("a", "bc", null, true);
        assertEquals(5, EventLogic.getInstance().getCachedEvents().size());
        JSONObject event = cachedEvent(0);
        assertEquals("e1", event.getString("eid"));
        assertEquals("0", event.getString("etp"));
        assertEquals("a", event.getString("ea1"));
        assertEquals(AiolosGlobals.userId, event.getString("eud"));
        EventLogic.getInstance().clearCachedEvents();
        assertTrue(EventLogic.getInstance().getCachedEvents().isEmpty());
    }

    // time between a pause and the next resume is taken from the elapsed time
    @Test
    public void timedEventCountsPauses() throws Exception {
        EventLogic.getInstance().clearCachedEvents();
        EventLogic.getInstance().onResume();
        EventLogic.getInstance().startEventWithLabels("t1", "x", null);
        long now = TimeUtil.currentTime();
        // Pushes the timer's start 9 s into the past through its private field; the timer is
        // looked up by event id in EventTimer's timers map.
        Object timer = ((Map<?, ?>) get(EventTimer.getInstance(), "timers")).get("t1");
        set(timer, "startTime", now - 9);
        // onPause stamps a pause time, and the next step moves it to 5 s ago, so the pause lasts
        // about 5 s.
        EventLogic.getInstance().onPause();
        set(EventTimer.getInstance(), "pauseTime", now - 5);
        // Resume subtracts the 5 s pause from the timer, so ending it gives eex "4": 9 s since
        // start less 5 s paused.
        EventLogic.getInstance().onResume();
        EventLogic.getInstance().endEvent("t1");
        // The second endEvent finds no timer left and caches nothing, hence a size of 1.
        EventLogic.getInstance().endEvent("t1");
        assertEquals(1, EventLogic.getInstance().getCachedEvents().size());
        JSONObject event = cachedEvent(0);
        assertEquals("10", event.getString("etp"));
        assertEquals("4", event.getString("eex"));
        assertEquals("x", event.getString("ea1"));
    }

    // a session from the activity lifecycle, uploaded when the app goes to the background
    @Test
    public void sessionIsRecordedAndUploaded() throws Exception {
        EventLogic.getInstance().clearCachedEvents();
        // setup runs create, start and resume. pause and stop then send the only activity to the
        // background, which triggers the upload.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        activity.pause().stop();
        // The payload header names the app key, device id and package. The session record is the
        // last entry of data.
        JSONObject payload = request("upload", 0);
        assertEquals("key1", payload.getString("aky"));
        assertEquals(AiolosGlobals.deviceId, payload.getString("did"));
        assertEquals(app.getPackageName(), payload.getString("apk"));
        JSONObject session = payload.getJSONArray("data").getJSONObject(payload.getJSONArray("data").length() - 1);
        assertEquals(SESSION_EVENT, session.getString("eid"));
        assertEquals(AiolosGlobals.userId, session.getString("eud"));
        // The cache empties only after the answer arrives, so this waits instead of checking once.
        await(() -> EventLogic.getInstance().getCachedEvents().isEmpty());
        activity.destroy();
    }

    // a background stay over 30 s starts a new session, which reports the last use duration
    @Test
    public void sessionTimesOut() throws Exception {
        EventLogManager manager = EventLogManager.getInstance();
        long[] reported = {0};
        // The listener receives the length of the session that has just ended.
        manager.setLastUseDurationListener(d -> reported[0] = d);
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // userId acts as the session's id here: a short background stay keeps it, and a new
        // session changes it.
        String session = AiolosGlobals.userId;
        set(manager, "sessionStartTime", TimeUtil.currentTime() - 20);
        // Pushes the session start 20 s into the past and saves it, so the ended session lasts 20
        // s plus the test's own run time.
        manager.saveSession();
        activity.pause().stop();
        // A stay of a moment is under 30 s, so the session continues.
        activity.start().resume();
        assertEquals(session, AiolosGlobals.userId);
        activity.pause().stop();
        set(manager, "pauseTime", TimeUtil.currentTime() - 40);
        // With the pause time moved to 40 s ago, the stay exceeds 30 s. Resume starts a new
        // session and reports the old one's length: 20 s plus up to 5 s of slack.
        activity.start().resume();
        assertNotEquals(session, AiolosGlobals.userId);
        assertTrue(reported[0] >= 20 && reported[0] < 25);
        activity.pause().stop().destroy();
    }

    // exit hands on once, on the answer, or at once when nothing can be posted
    @Test
    public void exitCallsListenerOnce() throws Exception {
        int[] exited = {0};
        EventLogic.getInstance().recordEvent("e1", false);
        // With an event cached, onExit posts an upload and calls the listener once the answer
        // arrives.
        EventLogManager.getInstance().onExit(() -> exited[0]++);
        request("upload", 0);
        await(() -> exited[0] == 1);
        // Runs 4 s of delayed main-thread work, so any pending second call would show up in the
        // count.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(1, exited[0]);
        // With no active network nothing can be posted, so the listener runs before onExit
        // returns.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        EventLogManager.getInstance().onExit(() -> exited[0]++);
        assertEquals(2, exited[0]);
    }

    // only status "1" clears the caches, and of the events only those it sent
    @Test
    public void uploadStatusDecidesTheCaches() throws Exception {
        // One event and one flushed track give the upload both event data and flow entries.
        EventLogic.getInstance().recordEvent("e1", false);
        TrackLogic.getInstance().addTrack("a", "b", "c");
        TrackLogic.getInstance().flushTracks();
        // Status "0" is a failed answer, and both caches must survive it.
        uploadStatus = "0";
        EventLogManager.getInstance().upload(2);
        assertEquals("a", request("upload", 0).getJSONArray("flow").getJSONObject(0).getString("tr1"));
        // There is no condition to poll here, so a fixed sleep gives the SDK time to act on the
        // answer.
        Thread.sleep(300);
        assertFalse(EventLogic.getInstance().getCachedEvents().isEmpty());
        assertNotNull(TrackLogic.getInstance().readTracksFromFile());
        uploadStatus = "1";
        // This event is recorded while the upload is in flight, so it was not part of it and must
        // remain after status "1" clears the rest.
        whileUploading = () -> EventLogic.getInstance().recordEvent("e2", false);
        EventLogManager.getInstance().upload(2);
        request("upload", 1);
        // A removed track file reads back as null.
        await(() -> EventLogic.getInstance().getCachedEvents().size() == 1
                && TrackLogic.getInstance().readTracksFromFile() == null);
        assertEquals("e2", cachedEvent(0).getString("eid"));
    }

    @Test
    public void userPropertiesTagsAndTokensAreSent() throws Exception {
        EventLogManager manager = EventLogManager.getInstance();
        // bym is split at the dash into yea "2001" and mon "02"; bsx is trimmed to "1".
        manager.setUserProp("bym", "2001-02");
        manager.setUserProp("bsx", " 1 ");
        manager.addTag("color", "red");
        // A second tag under the same key replaces the first, so only one entry is sent, key and
        // value joined as "color-blue".
        manager.addTag("color", "blue");
        manager.addPushToken("news", "tok");
        EventLogic.getInstance().recordEvent("e1", false);
        manager.upload(2);
        JSONObject payload = request("upload", 0);
        assertEquals("2001", payload.getString("yea"));
        assertEquals("02", payload.getString("mon"));
        assertEquals("1", payload.getString("bsx"));
        assertEquals("color-blue", payload.getJSONArray("taf").getJSONObject(0).getString("tag"));
        assertEquals(1, payload.getJSONArray("taf").length());
        assertEquals("news", payload.getJSONArray("tof").getJSONObject(0).getString("top"));
        // Clearing "tag" drops taf from the next payload entirely, while clearing bym leaves yea
        // present but empty.
        manager.clearUserProp("tag");
        manager.clearUserProp("bym");
        EventLogic.getInstance().recordEvent("e1", false);
        manager.upload(2);
        payload = request("upload", 1);
        assertFalse(payload.has("taf"));
        assertEquals("", payload.getString("yea"));
    }

    // the parent module is saved by stopModule and at each pause, and restarts on resume
    @Test
    public void parentModuleTimeIsCached() throws Exception {
        ModuleCache modules = ModuleCache.getInstance();
        // Clearing first limits the count to this test's three records.
        modules.clearCache();
        modules.startModule("parent");
        modules.setModuleParam("k", "v");
        // Record 0: stopping the module saves it with k=v.
        modules.stopModule("parent");
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        modules.startModule("parent");
        // Record 1: the pause saves the running module, and resume restarts it.
        activity.pause();
        activity.resume();
        modules.setModuleParam("k", "w");
        // Record 2: this pause saves the restarted module with k=w.
        activity.pause();
        JSONArray cached = modules.readCachedModules();
        assertEquals(3, cached.length());
        assertEquals("v", cached.getJSONObject(0).getJSONObject("mpa").getString("k"));
        assertEquals("w", cached.getJSONObject(2).getJSONObject("mpa").getString("k"));
        activity.stop().destroy();
    }

    // pages are cached when the session ends, only while the switch is on; a re-entered screen
    // counts its views anew
    @Test
    public void pagesAreTrackedWhenTheSwitchIsOn() throws Exception {
        PageTracker pages = PageTracker.getInstance();
        pages.clearCache();
        // Nothing is cached while page tracking is off, so the test first waits for the switch
        // config to turn it on.
        await(() -> SwitchManager.getInstance().getConfig().pageTrackingSwitch);
        // Trace: Home is record 0; btn twice gives record 1 with vcc 2; entering Home again gives
        // record 2 with sed "1"; the last btn gives record 3 with vcc 1, because the count
        // restarts after re-entry.
        pages.onViewActivating("Home", null);
        pages.onViewActivating("Home", "btn");
        pages.onViewActivating("Home", "btn");
        pages.onViewActivating("Home", null);
        pages.onViewActivating("Home", "btn");
        // Pages reach the cache only when the session is saved.
        EventLogManager.getInstance().saveSession();
        JSONArray cached = pages.readCachedPages();
        assertEquals(4, cached.length());
        assertEquals("Home", cached.getJSONObject(0).getString("sna"));
        assertEquals("1", cached.getJSONObject(2).getString("sed"));
        assertEquals(2, cached.getJSONObject(1).getInt("vcc"));
        assertEquals(1, cached.getJSONObject(3).getInt("vcc"));
        // The config field is set directly. With it off, neither the view nor the save adds a
        // record.
        SwitchManager.getInstance().getConfig().pageTrackingSwitch = false;
        pages.onViewActivating("Next", null);
        EventLogManager.getInstance().saveSession();
        assertEquals(4, pages.readCachedPages().length());
    }

    // the switches are kept for the next start
    @Test
    public void switchesArePersisted() throws Exception {
        // The first switch request, sent by setUp's init, carries the app key.
        JSONObject request = request("switch", 0);
        assertEquals("key1", request.getString("app_key"));
        // A new SwitchConfig reads the stored values, so this shows that app_collect "1" was
        // persisted and not only held in memory.
        await(() -> new SwitchManager.SwitchConfig(app).appInfoCollect);
        // After a status "0" answer with crash_switch "0", both the crash switch and page tracking
        // read back as off.
        switches = "{\"status\":\"0\",\"crash_switch\":\"0\"}";
        SwitchManager.getInstance().init(app, "key1", "ch1");
        await(() -> !new SwitchManager.SwitchConfig(app).crashSwitch);
        assertFalse(new SwitchManager.SwitchConfig(app).pageTrackingSwitch);
    }

    // every flushed track is read back
    @Test
    public void tracksAreFlushedAndRead() throws Exception {
        TrackLogic tracks = TrackLogic.getInstance();
        // Clearing the file means only these two flushes are read back.
        tracks.clearTrackFile();
        tracks.addTrack("a", "b", "c");
        tracks.flushTracks();
        // Of the extras, tcs fills its own field and the other key, k, becomes aim. With two
        // entries there is exactly one such key.
        tracks.addTrackWithExtras("d", "e", Map.of("tcs", "t", "k", "v"));
        tracks.flushTracks();
        JSONArray read = tracks.readTracksFromFile();
        assertEquals(2, read.length());
        assertEquals("c", read.getJSONObject(0).getString("aim"));
        assertEquals("k", read.getJSONObject(1).getString("aim"));
        assertEquals("t", read.getJSONObject(1).getString("tcs"));
    }

    @Test
    public void activationIsPostedOnce() throws Exception {
        // Posted once after init, with type "2", the app key, the stored start time as dac and the
        // OAID from setUp.
        JSONObject activation = request("activation", 0);
        assertEquals("2", activation.getString("type"));
        assertEquals("key1", activation.getString("aky"));
        assertEquals(SpUtil2.getLong(app, SpUtil2.startTimeKey, -1) + "", activation.getString("dac"));
        assertEquals("OAID-1", activation.getString("oaid"));
        await(() -> TrackLogic.getInstance().isStartupPosted(app));
        // Once startup is marked as posted, asking again sends nothing. The 300 ms sleep gives a
        // wrong extra post time to arrive before the count.
        TrackLogic.getInstance().trackStartupIfNeeded();
        Thread.sleep(300);
        assertEquals(1, count("activation"));
    }

    // user type "2" skips the request; a cut-off answer lets the next fetch go
    @Test
    public void userTypeIsFetchedUntilTypeTwo() throws Exception {
        // The first fetch, from setUp's init, carries the device id. Its answer stores uid "u1"
        // and app user id "1".
        assertEquals(AiolosGlobals.deviceId, request("api", 0).getString("did"));
        await(() -> "u1".equals(SpUtil2.getString(app, SpUtil2.KEY_UID, "")) && !userTypeRequesting());
        assertEquals("1", UserTypeManager.getInstance().getAppUserId());
        // The cut-off answer makes request 2 fail, yet the flag still clears, so a later init may
        // fetch again.
        dropUserType = true;
        UserTypeManager.getInstance().init(app, "key1", "ch1");
        await(() -> count("api") == 2 && !userTypeRequesting());
        dropUserType = false;
        // Request 3 gets type "2". After that, a fourth init sends nothing, so the count stays at
        // 3.
        userType = "{\"status\":\"1\",\"data\":{\"duser\":\"2\",\"auser\":\"2\",\"uid\":\"u1\"}}";
        UserTypeManager.getInstance().init(app, "key1", "ch1");
        await(() -> "2".equals(UserTypeManager.getInstance().getAppUserId()) && !userTypeRequesting());
        UserTypeManager.getInstance().init(app, "key1", "ch1");
        Thread.sleep(300);
        assertEquals(3, count("api"));
    }

    // a crash is sent with the last page, then handed on whatever the answer
    @Test
    public void crashIsSentThenHandedOn() throws Exception {
        Throwable[] handed = {null};
        // Captures whatever CrashManager hands on, in place of the default handler.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handed[0] = e);
        CrashManager.get().init(app);
        CrashManager.get().clearCrashCache();
        // Shop is the last page viewed, so the crash report names it as csn.
        PageTracker.getInstance().onViewActivating("Shop", null);
        EventLogic.getInstance().recordEvent("e1", false);
        RuntimeException crash = new RuntimeException("boom");
        // With status "0" the crash is still handed on, and it stays cached as one entry.
        uploadStatus = "0";
        CrashManager.get().uncaughtException(Thread.currentThread(), crash);
        JSONObject sent = request("upload", 0).getJSONArray("crash").getJSONObject(0);
        assertEquals("Shop", sent.getString("csn"));
        assertTrue(sent.getString("cms").contains("boom"));
        await(() -> handed[0] == crash);
        assertEquals(1, CrashManager.get().readCrashDataFromCache().length());
        handed[0] = null;
        // With status "1" the crash is handed on and the cache is emptied.
        uploadStatus = "1";
        CrashManager.get().uncaughtException(Thread.currentThread(), crash);
        await(() -> handed[0] == crash);
        assertEquals(0, CrashManager.get().readCrashDataFromCache().length());
    }

    // offline, the crash is handed on at once and waits in the cache
    @Test
    public void crashOfflineIsKeptAndHandedOn() throws Exception {
        Throwable[] handed = {null};
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handed[0] = e);
        CrashManager.get().init(app);
        CrashManager.get().clearCrashCache();
        // With no active network, no upload is tried.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        RuntimeException crash = new RuntimeException("boom");
        CrashManager.get().uncaughtException(Thread.currentThread(), crash);
        // assertSame right after the call, with no await, shows that the hand-on happens
        // synchronously.
        assertSame(crash, handed[0]);
        assertEquals(1, CrashManager.get().readCrashDataFromCache().length());
    }
}
