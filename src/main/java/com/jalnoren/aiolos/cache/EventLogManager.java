/*
 * Tracks app sessions across resume, pause and exit, turns each closed session into an event, and
 * uploads cached events together with other collected caches to a stats endpoint. onResume
 * continues the current session or starts a new one when the background gap exceeds a timeout that
 * depends on the device type. onPause, saveSession and onExit close the current SessionRecord, add
 * its duration to a stored last-use total and queue it through EventLogic. upload builds one JSON
 * payload from events, device and app config, account, module, track, page, crash, tag, token and
 * user-property data, then encrypts, encodes and posts it; a status of "1" clears those caches.
 * The upload type picks the follow-up: 3 releases the exit listener, 4 hands on to the crash
 * handler.
 */
package com.jalnoren.aiolos.cache;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.jalnoren.aiolos.Aiolos;
import com.jalnoren.aiolos.AiolosConfig;
import com.jalnoren.aiolos.AiolosGlobals;
import com.jalnoren.aiolos.CrashManager;
import com.jalnoren.aiolos.bean.AppConfig;
import com.jalnoren.aiolos.bean.UploadPayload;
import com.jalnoren.aiolos.crypto.Encryptor;
import com.jalnoren.aiolos.interfaces.EventListener;
import com.jalnoren.aiolos.interfaces.IGetAppLastUseDurationListener;
import com.jalnoren.aiolos.interfaces.IOnExitListener;
import com.jalnoren.aiolos.model.DeviceRecord;
import com.jalnoren.aiolos.model.EventRecord;
import com.jalnoren.aiolos.monitor.UploadMonitor;
import com.jalnoren.aiolos.net.HttpClient;
import com.jalnoren.aiolos.utils.AiolosLogUtil;
import com.jalnoren.aiolos.utils.AppStateUtil;
import com.jalnoren.aiolos.utils.DataEncoder;
import com.jalnoren.aiolos.utils.KeyUtil;
import com.jalnoren.aiolos.utils.NetworkUtil;
import com.jalnoren.aiolos.utils.SpUtil2;
import com.jalnoren.aiolos.utils.TimeUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Kept as one eagerly created instance, so the session timing fields carry over between lifecycle
 * calls from any caller; every preference read and write uses the context stored by init or
 * attachContext.
 */
public class EventLogManager {

    private static final EventLogManager instance = new EventLogManager();

    /**
     * Start of the running session in TimeUtil.currentTime units; 0 until the first onResume, then
     * moved forward by each resume after a background pause and by saveSession.
     */
    private long sessionStartTime;
    private long currentTime;
    /**
     * True from init or a timed-out background stay until the end of the next onResume; resume and
     * pause listeners receive its current value.
     */
    private boolean newSession;
    private String sendTimeKey = "eventlogic_sendtime";
    private Context context;
    /**
     * Nonzero tells onResume that a background gap should be measured from this time; onResume
     * resets it to 0 after measuring.
     */
    private long pauseTime;
    /**
     * Length of the last measured background gap, resume time minus pause time; it keeps its old
     * value when a resume has no gap to measure.
     */
    private long elapsedTime;
    /**
     * Preference key for the foreground time summed by pauses and exits; a new-session resume
     * reports the total and zeroes it.
     */
    private String lastUseDurationKey = "aiolos_last_use_duration";
    /**
     * Created on resume, filled and sent when the session closes, then set to null, so a record is
     * sent at most once.
     */
    private SessionRecord currentSession;
    /**
     * "0" means no session yet. The next init or new-session resume replaces it with a random UUID
     * and mirrors it into AiolosGlobals.userId.
     */
    private String sessionId = "0";

    private IGetAppLastUseDurationListener lastUseDurationListener;
    /**
     * Keyed by listener class name, so adding a second instance of the same class replaces the
     * first.
     */
    private Map<String, EventListener> listeners = new HashMap<>();
    /**
     * Set only by attachContext; gates the first-use marker in markNewUserFirstUse.
     */
    private boolean initialized;
    /**
     * Set by onExit and cleared by notifyExit after its one call.
     */
    private IOnExitListener exitListener;
    /**
     * Fires the stored exit listener when the delayed message from upload(3) arrives, unless the
     * answer has fired it.
     */
    private Handler exitHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            notifyExit();
            return false;
        }
    });
    private String channel;
    private String appKey;
    /**
     * Preference keys for user properties; setUserProp writes them and buildPayload sends them as
     * yea, mon, bsx, bag, ten and uct.
     */
    private String yearKey = "base_u_y";
    private String monthKey = "base_u_m";
    private String bsxKey = "base_u_s";
    private String bagKey = "base_u_g";
    /**
     * Holds a JSON array of the tag preference keys added by addTag; each listed key stores that
     * tag's value.
     */
    private String tagKey = "base_u_t";
    /**
     * Holds a JSON array of push_token_<topic> preference keys added by addPushToken.
     */
    private String tokenKey = "base_u_token";
    /**
     * Set to "1" by markNewUserFirstUse once a closed session lasts more than 10 time units.
     */
    private String tenKey = "base_u_n";
    private String uctKey = "base_u_c";

    private EventLogManager() {
    }

    public static synchronized EventLogManager getInstance() {
        return instance;
    }

    /**
     * Marks the next onResume as a new session, but assigns an id only when none exists, so a
     * repeated init keeps the current session id.
     */
    public void init(Context context, String channel, String appKey) {
        this.context = context;
        this.channel = channel;
        this.appKey = appKey;
        this.newSession = true;
        if (TextUtils.equals("0", sessionId)) {
            sessionId = UUID.randomUUID() + "";
            AiolosGlobals.userId = sessionId;
        }
    }

    /**
     * Measures the gap since the last background pause, decides whether a new session begins and,
     * for a new one, records the start event, flushes events and passes on the stored last-use
     * total. Example: device type "3" with pauseTime 1000 and a resume at 2500 gives elapsedTime
     * 1500, which is below 1800, so the session continues; any other device type has a limit of
     * 30, so the same gap would start a new session.
     */
    public void onResume() {
        currentTime = TimeUtil.currentTime();
        // Zero means no background pause since the last resume, so no gap is measured and
        // elapsedTime keeps its previous value.
        if (pauseTime != 0) {
            // The session clock restarts on each return from the background, so the next pause
            // measures only this foreground stretch.
            sessionStartTime = currentTime;
            elapsedTime = sessionStartTime - pauseTime;
            pauseTime = 0;
            // a background stay longer than this starts a new session
            long timeout = "3".equals(AiolosGlobals.deviceType) ? 1800 : 30;
            if (elapsedTime > timeout) {
                // Resetting the id to "0" lets the new-session block below create a fresh one.
                sessionId = "0";
                newSession = true;
                AppStateUtil.startState = -1;
            }
        }
        if (newSession) {
            if (TextUtils.equals("0", sessionId)) {
                sessionId = UUID.randomUUID() + "";
                AiolosGlobals.userId = sessionId;
            }
            Aiolos.getInstance().recordEvent("app-83453d9998a24a0f821b456ecb907b78");
            // A flush failure is printed and ignored so the rest of the resume still runs.
            try {
                EventLogic.getInstance().flushEvents();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Hands the total from earlier sessions to the listener once and then zeroes it; a
            // zero total reaches no listener and causes no write.
            long lastDuration = SpUtil2.getLong(context, lastUseDurationKey, 0);
            if (lastDuration > 0 && lastUseDurationListener != null) {
                lastUseDurationListener.receive(lastDuration);
            }
            if (lastDuration > 0) {
                SpUtil2.putLong(context, lastUseDurationKey, 0L);
            }
        }
        // Covers the first resume, where no pause has set a start time yet.
        if (sessionStartTime == 0) {
            sessionStartTime = currentTime;
        }
        // An existing record from an earlier resume is kept rather than replaced.
        if (currentSession == null) {
            currentSession = new SessionRecord();
        }
        if (AppStateUtil.shouldNotifyResume(context)) {
            notifyListenersResume(elapsedTime);
        }
        // Cleared last so that the listeners above still see whether this resume began a session.
        newSession = false;
    }

    /**
     * Closes the session only when the app has gone to the background; a pause while the app stays
     * in the foreground leaves pauseTime at 0, so the next resume measures no gap and keeps the
     * session.
     */
    public void onPause() {
        pauseTime = 0;
        if (!AppStateUtil.isAppInForeground(context)) {
            try {
                pauseTime = TimeUtil.currentTime();
                // Example: a start of 1000 and a pause at 1600 give a duration of 600, which is
                // added to the stored total and sent as the session's eex.
                long duration = pauseTime - sessionStartTime;
                notifyListenersPause(duration);
                long last = SpUtil2.getLong(context, lastUseDurationKey, 0);
                SpUtil2.putLong(context, lastUseDurationKey, last + duration);
                if (currentSession != null) {
                    currentSession.setStartTime(sessionStartTime);
                    currentSession.setSessionId(sessionId);
                    currentSession.setEventId("app-234e475b42244c488f7b7c6c6a16dc6c");
                    currentSession.setDuration(duration);
                    markNewUserFirstUse(duration);
                    // sendSessionRecord sends only records marked as sent, so the flag has to be
                    // set before that call.
                    currentSession.setSent(true);
                    sendSessionRecord();
                    // Setting it to null stops a second send; the next onResume creates a new
                    // record.
                    currentSession = null;
                }
                // Upload type 2 has no follow-up in the response handler.
                upload(2);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Closes and sends the current session like a background pause, but without the foreground
     * check or an upload, and it notifies exit listeners rather than pause listeners.
     */
    public void saveSession() {
        // Setting pauseTime means the next onResume measures its gap from here, which can start a
        // new session.
        pauseTime = TimeUtil.currentTime();
        long duration = pauseTime - sessionStartTime;
        notifyListenersExit(duration);
        long last = SpUtil2.getLong(context, lastUseDurationKey, 0);
        SpUtil2.putLong(context, lastUseDurationKey, last + duration);
        if (currentSession != null) {
            currentSession.setStartTime(sessionStartTime);
            currentSession.setSessionId(sessionId);
            currentSession.setEventId("app-234e475b42244c488f7b7c6c6a16dc6c");
            currentSession.setDuration(duration);
            markNewUserFirstUse(duration);
            currentSession.setSent(true);
            sendSessionRecord();
            currentSession = null;
        }
        // the next pause counts from here
        sessionStartTime = pauseTime;
    }

    /**
     * Closes and sends the session like saveSession, then lets the given listener run once through
     * notifyExit: at once when offline or without a device id, otherwise after the upload answers
     * or the timer fires.
     */
    public void onExit(IOnExitListener listener) {
        try {
            pauseTime = TimeUtil.currentTime();
            long duration = pauseTime - sessionStartTime;
            notifyListenersExit(duration);
            long last = SpUtil2.getLong(context, lastUseDurationKey, 0);
            SpUtil2.putLong(context, lastUseDurationKey, last + duration);
            if (currentSession != null) {
                currentSession.setStartTime(sessionStartTime);
                currentSession.setSessionId(sessionId);
                currentSession.setEventId("app-234e475b42244c488f7b7c6c6a16dc6c");
                currentSession.setDuration(duration);
                markNewUserFirstUse(duration);
                currentSession.setSent(true);
                sendSessionRecord();
                currentSession = null;
            }
            // Stored before the upload so that the response callback or the timer can find it; a
            // later onExit replaces a listener that has not yet been called.
            this.exitListener = listener;
            if (NetworkUtil.isConnected(context) && DeviceIdManager.getInstance().hasDeviceId()) {
                // The listener runs once: from the response callback or from the 3000 ms timer.
                upload(3);
            } else {
                notifyExit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Runs the exit listener of the last onExit at most once */
    private synchronized void notifyExit() {
        // Synchronized because both the HTTP callback and the handler can reach it; clearing the
        // field after the call turns the second caller into a no-op.
        if (exitListener != null) exitListener.onExit();
        exitListener = null;
    }

    /**
     * Passes newSession and the current sessionId, so within onResume it has to run before
     * newSession is cleared.
     */
    public void notifyListenersResume(long elapsedTime) {
        if (listeners != null && listeners.size() > 0) {
            Iterator<Map.Entry<String, EventListener>> it = listeners.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, EventListener> entry = it.next();
                EventListener listener = entry.getValue();
                listener.onAppResume(newSession, elapsedTime, sessionId);
            }
        }
    }

    /**
     * Pause listeners receive the foreground duration of the session being closed.
     */
    public void notifyListenersPause(long elapsedTime) {
        if (listeners != null && listeners.size() > 0) {
            Iterator<Map.Entry<String, EventListener>> it = listeners.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, EventListener> entry = it.next();
                EventListener listener = entry.getValue();
                listener.onAppPause(newSession, elapsedTime);
            }
        }
    }

    private void notifyListenersExit(long duration) {
        if (listeners != null && listeners.size() > 0) {
            Iterator<Map.Entry<String, EventListener>> it = listeners.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, EventListener> entry = it.next();
                EventListener listener = entry.getValue();
                listener.onAppExit(duration);
            }
        }
    }

    public void setLastUseDurationListener(IGetAppLastUseDurationListener lastUseDurationListener) {
        this.lastUseDurationListener = lastUseDurationListener;
    }

    /**
     * Registration is by class name, so one listener per class is kept.
     */
    public void addListener(EventListener listener) {
        String key = listener.getClass().getName();
        listeners.put(key, listener);
    }


    /**
     * Turns the closed session into an event of type "10": eva carries its start time and eex its
     * duration, both as strings, and eud the session id; the event is added and flushed at once,
     * with flush failures only printed.
     */
    private void sendSessionRecord() {
        if (currentSession != null && currentSession.isSent()) {
            EventRecord event = new EventRecord();
            event.setEid(currentSession.getEventId());
            event.setEva(currentSession.getStartTime() + "");
            event.setEud(currentSession.getSessionId());
            event.setEex(currentSession.getDuration() + "");
            event.setEtp("10");
            event.setEa1(AiolosGlobals.extraInfo);
            EventLogic.getInstance().addEvent(event);
            try {
                EventLogic.getInstance().flushEvents();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void release() {
    }

    /**
     * Besides setting the context, it enables the first-use marker, which init does not.
     */
    public void attachContext(Context context) {
        this.context = context;
        this.initialized = true;
    }

    /**
     * The flag is set here and no method in this class clears it, so one session longer than 10
     * units keeps ten at "1" in every later payload.
     */
    private void markNewUserFirstUse(long duration) {
        if (initialized) {
            if (duration > 10) {
                SpUtil2.putString(context, tenKey, "1");
            }
        }
    }

    /**
     * Does nothing while offline or before a device id exists. For type 3 the exit timer is armed
     * after posting, so notifyExit runs within 3000 ms even when no answer arrives or no events
     * were cached; whichever of answer and timer comes first calls the listener, and the other
     * finds it cleared.
     */
    public void upload(final int uploadType) {
        if (!NetworkUtil.isConnected(context)) return;
        try {
            if (DeviceIdManager.getInstance().hasDeviceId()) {
                UploadMonitor.step("开始");
                postEvents(uploadType);
                if (uploadType == 3) {
                    if (exitHandler != null) {
                        // An empty Message is enough, because the handler callback ignores its
                        // contents.
                        Message msg = new Message();
                        exitHandler.sendMessageDelayed(msg, 3000L);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends nothing when the event cache is empty, so the other caches wait for the next upload
     * that has events.
     */
    private void postEvents(final int uploadType) throws JSONException {
        List<String> events = EventLogic.getInstance().getCachedEvents();
        if (events != null && events.size() > 0) {
            AppConfig appConfig = SdkConfig.getInstance().buildConfig();
            DeviceRecord deviceInfo = DeviceInfo.getInstance().buildDeviceInfo();
            UploadPayload payload = new UploadPayload();
            payload.setAppConfig(appConfig);
            payload.setDeviceData(deviceInfo);
            payload.setEvents(events);
            String enData = encryptPayload(payload);
            Map<String, String> params = new HashMap<>();
            params.put("data", enData);
            // The result is handled in the callback below, which receives the upload type through
            // the captured parameter.
            HttpClient.getInstance().post("http://stats.example/index.php/Api/Log/revice", params, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // A network failure still releases the exit listener or hands the crash on, so
                    // neither has to wait for a working connection.
                    UploadMonitor.error("1004", e.getMessage());
                    if (uploadType == 3) {
                        notifyExit();
                    } else if (uploadType == 4) {
                        CrashManager.get().defaultUnCaughtExceptionHandler();
                    }
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        if (response.isSuccessful()) {
                            String resultStr = response.body().string();
                            JSONObject jsonObject = new JSONObject(resultStr);
                            String status = jsonObject.getString("status");
                            // Only status "1" clears the events sent and the module, account,
                            // track, page and crash caches that were bundled into this payload.
                            // Any other status, a non-2xx code or a parse error keeps them and
                            // skips the exit hand-off, so exit then depends on the timer.
                            if ("1".equals(status)) {
                                // The list passed here is the one that was sent.
                                EventLogic.getInstance().clearCachedEvents(events);
                                ModuleCache.getInstance().clearCache();
                                AccountCache.getInstance().clearCache();
                                TrackLogic.getInstance().clearTrackFile();
                                PageTracker.getInstance().clearCache();
                                CrashManager.get().clearCrashCache();
                                if (AiolosConfig.getInstance().isDebug()) {
                                    Log.e("com.example.app", "【example-aiolos】upload success!");
                                }
                                if (uploadType == 3) {
                                    notifyExit();
                                }
                                UploadMonitor.step("成功");
                            } else {
                                UploadMonitor.error("1007", status + "");
                            }
                        } else {
                            UploadMonitor.error("1005", response.code() + "");
                        }
                    } catch (Exception e) {
                        UploadMonitor.error("1006", e.getMessage());
                        e.printStackTrace();
                    } finally {
                        // Closing the response releases its connection whether parsing succeeded
                        // or failed.
                        response.close();
                        // a crash is handed on whatever the answer
                        if (uploadType == 4) CrashManager.get().defaultUnCaughtExceptionHandler();
                    }
                }
            }, "8.72");
        }
    }

    /**
     * Serialises the payload, encrypts the JSON text with the key from KeyUtil and encodes the
     * bytes with DataEncoder; the plain JSON and the encoded result are both written to
     * AiolosLogUtil.
     */
    private String encryptPayload(UploadPayload payload) throws JSONException {
        JSONObject j = buildPayload(payload);
        AiolosLogUtil.e("j:" + j.toString());
        byte[] encrypted = Encryptor.encrypt(j.toString(), KeyUtil.getKey());
        String enData = DataEncoder.encode(encrypted);
        AiolosLogUtil.e("enData:" + enData);
        return enData;
    }

    /**
     * Flattens app and device details into short top-level fields, adds the cached events as the
     * data array and attaches each optional cache only when it holds data.
     */
    private JSONObject buildPayload(UploadPayload payload) throws JSONException {
        AppConfig appConfig = payload.getAppConfig();
        DeviceRecord deviceInfo = payload.getDeviceData();
        List<String> events = payload.getEvents();
        JSONObject jsonObject = new JSONObject();
        // Device type "2" adds hardware ids only when collectDeviceIds is set; type "3" adds gid
        // instead.
        if (AiolosGlobals.deviceType.equals("2")) {
            if (AiolosGlobals.collectDeviceIds) {
                jsonObject.put("ime", deviceInfo.getImei());
                jsonObject.put("mac", deviceInfo.getMacAddress());
                jsonObject.put("aid", deviceInfo.getAndroidId());
                jsonObject.put("bti", deviceInfo.getBti());
                jsonObject.put("oaid", deviceInfo.getOaid());
            }
        } else if (AiolosGlobals.deviceType.equals("3")) {
            jsonObject.put("gid", AiolosGlobals.gid);
        }
        jsonObject.put("aky", appConfig.getAppKey());
        jsonObject.put("did", deviceInfo.getDeviceId());
        jsonObject.put("bid", deviceInfo.getBid());
        jsonObject.put("dtp", deviceInfo.getDeviceToken());
        jsonObject.put("dbr", deviceInfo.getModel());
        jsonObject.put("dla", deviceInfo.getLanguage());
        jsonObject.put("dre", deviceInfo.getScreenSize());
        jsonObject.put("dve", deviceInfo.getOsVersion());
        jsonObject.put("dvt", deviceInfo.getDeviceType());
        jsonObject.put("apk", appConfig.getPackageName());
        jsonObject.put("ave", appConfig.getAppVersion());
        jsonObject.put("ach", appConfig.getChannel());
        // sty is sent only once a start time has been stored under SpUtil2.startTimeKey; -1 is the
        // default for a missing value.
        long startTime = SpUtil2.getLong(context, SpUtil2.startTimeKey, -1);
        if (startTime != -1) {
            jsonObject.put("sty", AppStateUtil.getStartType(context));
        }
        JSONArray dataJsonArray = new JSONArray();
        // Each cached event is a JSON string parsed back into an object; a string that fails to
        // parse throws, and upload's catch then prints the error without posting.
        if (events != null && events.size() > 0) {
            for (String event : events) {
                dataJsonArray.put(new JSONObject(event));
            }
        }
        jsonObject.put("data", dataJsonArray);
        // account and parent wrap their arrays in an object under data, while flow, page and crash
        // are sent as bare arrays.
        JSONArray accounts = AccountCache.getInstance().getCachedEntries();
        if (accounts != null) {
            JSONObject acc = new JSONObject();
            acc.put("data", accounts);
            jsonObject.put("account", acc);
        }
        JSONArray modules = ModuleCache.getInstance().readCachedModules();
        if (modules != null) {
            JSONObject parent = new JSONObject();
            parent.put("data", modules);
            jsonObject.put("parent", parent);
        }
        JSONArray tracks = TrackLogic.getInstance().readTracksFromFile();
        if (tracks != null) {
            jsonObject.put("flow", tracks);
        }
        // Page and crash data are read only when their switches are on, and sent only when
        // non-empty.
        if (SwitchManager.getInstance().getConfig().pageTrackingSwitch) {
            JSONArray pages = PageTracker.getInstance().readCachedPages();
            if (pages != null && pages.length() > 0) {
                jsonObject.put("page", pages);
            }
        }
        if (SwitchManager.getInstance().getConfig().crashSwitch) {
            JSONArray crashes = CrashManager.get().readCrashDataFromCache();
            if (crashes != null && crashes.length() > 0) {
                jsonObject.put("crash", crashes);
            }
        }
        if (SwitchManager.getInstance().getConfig().appInfoCollect) {
            JSONObject collect = AppInfoCache.getInstance().readAppInfo();
            if (collect != null) {
                jsonObject.put("collect", collect);
            }
        }
        JSONArray taf = buildTafArray();
        if (taf != null && taf.length() != 0) {
            jsonObject.put("taf", taf);
        }
        JSONArray tof = buildTofArray();
        if (tof != null && tof.length() != 0) {
            jsonObject.put("tof", tof);
        }
        // User properties are always sent, as empty strings when unset.
        jsonObject.put("yea", SpUtil2.getString(context, yearKey, ""));
        jsonObject.put("mon", SpUtil2.getString(context, monthKey, ""));
        jsonObject.put("bsx", SpUtil2.getString(context, bsxKey, ""));
        jsonObject.put("bag", SpUtil2.getString(context, bagKey, ""));
        jsonObject.put("ten", SpUtil2.getString(context, tenKey, ""));
        jsonObject.put("uct", SpUtil2.getString(context, uctKey, ""));
        jsonObject.put("ntp", TimeUtil.currentTime());
        jsonObject.put("sve", "8.72");
        return jsonObject;
    }

    /**
     * Joins each tag key and its value with a hyphen. Example: tag keys ["vip"] with the stored
     * value "gold" give {tag: "vip-gold", eud: userId}; keys whose value is empty are skipped, and
     * an empty key list gives null.
     */
    private JSONArray buildTafArray() {
        String str = SpUtil2.getString(context, tagKey, "");
        if (TextUtils.isEmpty(str)) return null;
        // on a parse error part way through, the entries read so far are returned
        JSONArray result = null;
        try {
            JSONArray tagsKey = new JSONArray(str);
            if (tagsKey.length() == 0) return null;
            result = new JSONArray();
            for (int i = 0; i < tagsKey.length(); i++) {
                JSONObject details = new JSONObject();
                String v = SpUtil2.getString(context, tagsKey.getString(i), "");
                if (!TextUtils.isEmpty(v)) {
                    details.put("tag", tagsKey.getString(i) + "-" + v);
                    details.put("eud", AiolosGlobals.userId);
                    result.put(details);
                }
            }
            return result;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Stores the value under the caller's key itself and records that key once in the tagKey list;
     * a repeat call updates the value without duplicating the key.
     */
    public void addTag(String key, String v) {
        try {
            SpUtil2.putString(context, key, v);
            String str = SpUtil2.getString(context, tagKey, "");
            JSONArray tagKeys;
            if (TextUtils.isEmpty(str)) {
                tagKeys = new JSONArray();
            } else {
                tagKeys = new JSONArray(str);
            }
            if (tagKeys.length() == 0) {
                tagKeys.put(key);
                SpUtil2.putString(context, tagKey, tagKeys.toString());
            } else {
                boolean isExist = false;
                for (int i = 0; i < tagKeys.length(); i++) {
                    String tag = tagKeys.getString(i);
                    if (TextUtils.equals(key, tag)) {
                        isExist = true;
                        break;
                    }
                }
                if (!isExist) {
                    tagKeys.put(key);
                    SpUtil2.putString(context, tagKey, tagKeys.toString());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same scheme as addTag with a push_token_ prefix. Example: topic "news" stores the
     * token under push_token_news, which buildTofArray later reports as top "news".
     */
    public void addPushToken(String topic, String token) {
        try {
            String t = "push_token_" + topic;
            SpUtil2.putString(context, t, token);
            String str = SpUtil2.getString(context, tokenKey, "");
            JSONArray tokenKeys;
            if (TextUtils.isEmpty(str)) {
                tokenKeys = new JSONArray();
            } else {
                tokenKeys = new JSONArray(str);
            }
            if (tokenKeys.length() == 0) {
                tokenKeys.put(t);
                SpUtil2.putString(context, tokenKey, tokenKeys.toString());
            } else {
                boolean isExist = false;
                for (int i = 0; i < tokenKeys.length(); i++) {
                    String tag = tokenKeys.getString(i);
                    if (TextUtils.equals(t, tag)) {
                        isExist = true;
                        break;
                    }
                }
                if (!isExist) {
                    tokenKeys.put(t);
                    SpUtil2.putString(context, tokenKey, tokenKeys.toString());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each entry carries the topic with the push_token_ prefix removed, the token and the current
     * userId; keys whose token is empty are skipped.
     */
    private JSONArray buildTofArray() {
        String str = SpUtil2.getString(context, tokenKey, "");
        if (TextUtils.isEmpty(str)) return null;
        // on a parse error part way through, the entries read so far are returned
        JSONArray result = null;
        try {
            JSONArray tokenKeys = new JSONArray(str);
            if (tokenKeys.length() == 0) return null;
            result = new JSONArray();
            for (int i = 0; i < tokenKeys.length(); i++) {
                JSONObject details = new JSONObject();
                String v = SpUtil2.getString(context, tokenKeys.getString(i), "");
                if (!TextUtils.isEmpty(v)) {
                    details.put("top", tokenKeys.getString(i).replace("push_token_", ""));
                    details.put("tok", v);
                    details.put("eud", AiolosGlobals.userId);
                    result.put(details);
                }
            }
            return result;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Null or empty values are ignored, and trimming happens after that check, so whitespace-only
     * input stores an empty string; unknown property names store nothing.
     */
    public void setUserProp(String property, String value) {
        if (value == null || "".equals(value)) return;
        value = value.trim();
        switch (property) {
            case "bsx":
                SpUtil2.putString(context, bsxKey, value);
                break;
            case "bag":
                SpUtil2.putString(context, bagKey, value);
                break;
            case "uct":
                SpUtil2.putString(context, uctKey, value);
                break;
            // Example: "1990-05" stores year "1990" and month "05"; "1990-05-12" stores the same
            // two, and text without a hyphen stores nothing.
            case "bym":
                String[] ym = value.split("-");
                if (ym.length > 1) {
                    String y = ym[0];
                    String m = ym[1];
                    SpUtil2.putString(context, yearKey, y);
                    SpUtil2.putString(context, monthKey, m);
                }
                break;
        }
    }

    /**
     * Writes empty strings instead of removing keys; "tag" empties only the key list, so stored
     * tag values stay but are no longer sent, and ten has no case here.
     */
    public void clearUserProp(String property) {
        switch (property) {
            case "bsx":
                SpUtil2.putString(context, bsxKey, "");
                break;
            case "tag":
                SpUtil2.putString(context, tagKey, "");
                break;
            case "bag":
                SpUtil2.putString(context, bagKey, "");
                break;
            case "bym":
                SpUtil2.putString(context, yearKey, "");
                SpUtil2.putString(context, monthKey, "");
                break;
            case "uct":
                SpUtil2.putString(context, uctKey, "");
                break;
        }
    }

    /**
     * Holds one session between resume and pause, and the id of the event it is sent as.
     */
    class SessionRecord {
        private long startTime;
        private long duration;
        /**
         * sendSessionRecord checks this flag before sending; the closing methods set it just
         * before they send.
         */
        private boolean sent;
        private String sessionId;
        private String eventId;

        public String getEventId() {
            return eventId;
        }

        public void setEventId(String eventId) {
            this.eventId = eventId;
        }

        public long getStartTime() {
            return startTime;
        }

        public void setStartTime(long startTime) {
            this.startTime = startTime;
        }

        public long getDuration() {
            return duration;
        }

        public void setDuration(long duration) {
            this.duration = duration;
        }

        public boolean isSent() {
            return sent;
        }

        public void setSent(boolean sent) {
            this.sent = sent;
        }

        public String getSessionId() {
            return sessionId;
        }

        public void setSessionId(String sessionId) {
            this.sessionId = sessionId;
        }
    }

}
