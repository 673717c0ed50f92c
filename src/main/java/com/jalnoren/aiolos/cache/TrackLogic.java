/*
 * Keeps user track records and a one-time startup report. addTrack and addTrackWithExtras queue
 * records in memory. saveTracksToFile appends each queued batch as one JSON array to track.cache
 * in the app files directory. readTracksFromFile merges all written arrays into one JSONArray,
 * until clearTrackFile empties the file. The startup path builds a JSON payload from DeviceInfo,
 * AiolosGlobals and SpUtil2, then encrypts, encodes and posts it. A success flag in SpUtil2 stops
 * further posts. init must run first, since it supplies the context, app key, channel and cache
 * file.
 */
package com.jalnoren.aiolos.cache;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.jalnoren.aiolos.AiolosConfig;
import com.jalnoren.aiolos.AiolosGlobals;
import com.jalnoren.aiolos.crypto.Encryptor;
import com.jalnoren.aiolos.model.DeviceRecord;
import com.jalnoren.aiolos.model.TrackRecord;
import com.jalnoren.aiolos.net.HttpClient;
import com.jalnoren.aiolos.utils.CacheFileUtils;
import com.jalnoren.aiolos.utils.DataEncoder;
import com.jalnoren.aiolos.utils.KeyUtil;
import com.jalnoren.aiolos.utils.NetworkUtil;
import com.jalnoren.aiolos.utils.SpUtil2;
import com.jalnoren.aiolos.utils.TimeUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 轨迹
 */
public class TrackLogic {

    private Context context;
    private String channel;
    private String appKey;

    private CopyOnWriteArrayList<TrackRecord> trackList = new CopyOnWriteArrayList<>();
    private ArrayList<TrackRecord> unsentTracks = new ArrayList<>();

    private File trackCacheFile;
    private String cacheFileName = "track.cache";
    /**
     * firstStartupKey holds the first-start time written by markFirstStartup; postedKey holds the
     * flag set once the server accepts the startup report.
     */
    private String firstStartupKey = SpUtil2.startTimeKey;
    private String postedKey = "tracklogic_postActed";

    private static final TrackLogic instance = new TrackLogic();

    public static synchronized TrackLogic getInstance() {
        return instance;
    }

    private TrackLogic() {
    }

    /**
     * Unlike the other init methods in this package, this one takes appKey before channel.
     */
    public void init(Context context, String appKey, String channel) {
        this.context = context;
        this.appKey = appKey;
        this.channel = channel;

        try {

            // A failure here is only printed, and init still returns normally.
            ensureCacheFile();

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public void onResume() {

    }

    public void trackStartupIfNeeded() {
        try {
            // The startup report is attempted only while NetworkUtil reports a connection;
            // otherwise nothing is queued and a later call must try again.
            if (NetworkUtil.isConnected(context)) {
                trackStartup();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void flushTracks() {
        try {
            // Save errors are printed, not thrown. The queue is cleared only after a successful
            // write, so the records stay for the next flush.
            saveTracksToFile();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void flushTracksOnStop() {
        try {
            saveTracksToFile();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 激活
     */
    public void trackStartup() {
        sendStartupIfNotPosted();
    }

    /**
     * 添加轨迹
     *
     * @param event
     * @param value
     * @param extra
     */
    public synchronized void addTrack(String event, String value, String extra) {

        try {
            String stc = "" + TimeUtil.currentTime();// 当前时间

            TrackRecord tr = new TrackRecord();
            tr.setTr1(event);
            tr.setTr2(value);
            tr.setStc(stc);
            tr.setSpv(AiolosGlobals.appVersion);
            // extra goes into aim while aic stays unset, so saveTracksToFile leaves aic out of the
            // JSON.
            tr.setAim(extra);

            // The record goes into both lists; saveTracksToFile drains trackList.
            trackList.add(tr);

            unsentTracks.add(tr);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 添加带扩展字段的轨迹，"tcs" 单独存放，其余字段存为 aim/aic
     *
     * @param event
     * @param value
     * @param extras
     */
    public synchronized void addTrackWithExtras(String event, String value, Map<String, String> extras) {

        try {
            String stc = "" + TimeUtil.currentTime();// 当前时间

            TrackRecord tr = new TrackRecord();
            tr.setTr1(event);
            tr.setTr2(value);
            tr.setStc(stc);
            tr.setSpv(AiolosGlobals.appVersion);
            if (extras != null && extras.size() > 0) {
                for (Map.Entry<String, String> entry : extras.entrySet()) {
                    String key = entry.getKey();
                    // Each entry other than "tcs" overwrites aim and aic, so with several such
                    // entries only the last in the map's iteration order is kept. A null or empty
                    // map leaves both unset.
                    if ("tcs".equals(key)) {
                        tr.setTcs(entry.getValue());
                    } else {
                        tr.setAim(entry.getKey());
                        tr.setAic(entry.getValue());
                    }
                }
            }
            trackList.add(tr);

            unsentTracks.add(tr);

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * 存到文件
     * <p>
     * 有轨迹数据时才触发存储
     */
    private void saveTracksToFile() {

        try {
            // The snapshot copy fixes the batch. For example, three queued records become one
            // appended array text such as [{...},{...},{...}].
            if (trackList != null && trackList.size() > 0) {
                JSONArray array = new JSONArray();
                List<TrackRecord> records = new ArrayList<>(trackList);
                for (TrackRecord tr : records) {
                    JSONObject json = new JSONObject();
                    json.put("tr1", tr.getTr1());
                    json.put("tr2", tr.getTr2());
                    json.put("stc", tr.getStc());
                    json.put("aim", tr.getAim());
                    json.put("aic", tr.getAic());
                    String tcs = tr.getTcs();
                    // tcs is written only when non-empty; JSONObject.put with a null value leaves
                    // aim or aic out.
                    if (tcs != null && !"".equals(tcs)) {
                        json.put("tcs", tcs);
                    }
                    json.put("spv", tr.getSpv());
                    array.put(json);
                }
                // Without a cache file nothing is written, yet the batch is still removed below.
                if (trackCacheFile != null) {
                    CacheFileUtils.writeToFile(trackCacheFile, array.toString(), true);
                }
                // A throwing write skips this, so the records stay for the next flush; a record
                // added meanwhile stays too.
                trackList.removeAll(records);
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }

    }

    public JSONArray readTracksFromFile() {
        try {
            String written = "";
            if (trackCacheFile != null) {
                StringBuilder sb = new StringBuilder();
                String line;
                BufferedReader br = new BufferedReader(new FileReader(trackCacheFile));
                // Each line holds one flushed array; their records are joined with commas and
                // parsed as one JSONArray. An empty file returns null.
                while ((line = br.readLine()) != null) {
                    // Dropping the first and last character strips each array's brackets. For
                    // example, lines [{"tr1":"a"}] and [{"tr1":"b"},{"tr1":"c"}] build
                    // {"tr1":"a"},{"tr1":"b"},{"tr1":"c"}, and the trailing comma is cut before
                    // the outer brackets are added.
                    sb.append(line, 1, line.length() - 1);
                    sb.append(",");
                }
                br.close();
                written = sb.toString();
            }
            if (!"".equals(written)) {
                return new JSONArray("[" + written.substring(0, written.length() - 1) + "]");
            } else {
                // Also null when trackCacheFile was never set.
                return null;
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    public void clearTrackFile() {

        try {
            if (trackCacheFile != null) {
                FileWriter fileWriter;
                // Opening a FileWriter without append truncates the file, so writing "" leaves it
                // empty.
                fileWriter = new FileWriter(trackCacheFile);
                fileWriter.write("");
                fileWriter.flush();
                fileWriter.close();
            }

        } catch (Throwable th) {
            throw sneakyThrow(th);
        }

    }

    private void ensureCacheFile() throws IOException {
        try {
            // The File object is made once, and later init calls keep it. createNewFile leaves an
            // existing file untouched, so earlier tracks survive restarts.
            if (trackCacheFile == null) {
                File cacheDir = context.getFilesDir();
                trackCacheFile = new File(cacheDir, cacheFileName);
                if (!trackCacheFile.exists()) {
                    trackCacheFile.createNewFile();
                }
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * =============================激活部分====================================
     */

    public void markFirstStartup(Context context) {
        // 保存首次启动时间
        long firstStartupTime = TimeUtil.currentTime();
        // Each call overwrites the stored time; buildStartupData sends whatever value is stored,
        // or "0" if none.
        SpUtil2.putLong(context, firstStartupKey, firstStartupTime);
    }

    public boolean isStartupPosted(Context context) {
        // 激活数据是否已上传
        return SpUtil2.getBoolean(context, postedKey, false);
    }


    private void sendStartupIfNotPosted() {
        // 判断是否进行上传
        boolean posted = SpUtil2.getBoolean(context, postedKey, false);
        // Once the flag is true, no further report is sent; while it is false, each call builds
        // and posts a new one.
        if (posted) {
            return;
        }

        postStartupData();
    }

    private String buildStartupData() {
        String dataEncrypt = "";
        try {
            // DeviceInfo must already be initialised, since buildDeviceInfo uses its context; dla
            // comes from this record.
            DeviceRecord device = DeviceInfo.getInstance().buildDeviceInfo();

            String aim = context.getPackageName();
            // getPackageInfo can throw the checked NameNotFoundException. sneakyThrow passes it
            // on, and postStartupData catches it, so no request is sent.
            String aiv = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            String dac = "" + SpUtil2.getLong(context, firstStartupKey, 0l);//首次启动时间
            String did = AiolosGlobals.deviceId;
            String sve = "8.72";//sdk版本号
            String dvt = AiolosGlobals.deviceType;//设备类型
            long ntp = TimeUtil.currentTime();//当前时间戳
            String type = "2";//2:激活数据
            String ach = channel;
            String dla = device.getLanguage();
            String aky = appKey;

            JSONObject json = new JSONObject();
            json.put("aim", aim);
            json.put("aiv", aiv);
            json.put("dac", dac);
            json.put("did", did);
            json.put("sve", sve);
            json.put("dvt", dvt);
            json.put("ntp", ntp);
            json.put("type", type);
            json.put("ach", ach);
            json.put("dla", dla);
            json.put("aky", aky);

            // deviceType "2" adds the device identifiers from the DeviceRecord, and "3" adds the
            // gid held in AiolosGlobals; any other type sends neither.
            if (TextUtils.equals(AiolosGlobals.deviceType, "2")){
                String ime = device.getImei();
                String macAddress = device.getMacAddress();
                String androidId = device.getAndroidId();
                String oaid = device.getOaid();

                json.put("ime", ime);
                json.put("mac", macAddress);
                json.put("aid", androidId);
                json.put("oaid", oaid);
            }else if (TextUtils.equals(AiolosGlobals.deviceType, "3")){
                String gid = AiolosGlobals.gid;
                json.put("gid", gid);
            }


            String data = json.toString();

            if (AiolosConfig.getInstance().isDebug()) {
                Log.e("com.jalnoren.aiolos", "【jalnoren-aiolos】" + "acting data：" + data);
            }

            if (TextUtils.isEmpty(data)) {
                return "";
            }
            // The JSON text is encrypted with the key from KeyUtil, and the bytes are encoded by
            // DataEncoder; the resulting text is the single "data" form field.
            byte[] dataEncode = Encryptor.encrypt(data, KeyUtil.getKey());
            dataEncrypt = DataEncoder.encode(dataEncode);
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }

        return dataEncrypt;
    }

    private void postStartupData() {

        try {
            String data = buildStartupData();
            Map<String, String> params = new HashMap<String, String>();
            params.put("data", data);

            // post
            HttpClient client = HttpClient.getInstance();
            // The outcome is known only through the callback. A failure does nothing, so the flag
            // stays false and a later trackStartup posts again.
            client.post
                    ("https://stats.example/index.php/Api/Log/revice", params, new Callback() {

                        @Override
                        public void onFailure(Call call, IOException e) {
                        }

                        @Override
                        public void onResponse(Call call, Response response) {
                            if (null != response && response.isSuccessful()) {
                                try {
                                    String string = response.body().string();
                                    JSONObject jsonObject = new JSONObject(string);
                                    // Only an HTTP success whose JSON body has status "1" sets the
                                    // flag. A body without status makes getString throw, which is
                                    // only printed.
                                    if ("1".equals(jsonObject.getString("status"))) {
                                        // 成功
                                        SpUtil2.putBoolean(context, postedKey, true);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // Closing here covers both accepted and rejected replies.
                            if (null != response) response.close();
                        }
                    }, "8.72");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 不声明地抛出受检异常
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Checked exceptions such as IOException or JSONException pass through this unchanged to
        // the callers of the methods above.
        throw (T) thrown;
    }

}
