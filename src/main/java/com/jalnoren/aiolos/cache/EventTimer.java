/*
 * Measures named timed events, subtracts the time the app spends paused, and hands each finished
 * measurement to EventLogic as an event record. startTimer or startTimerWithLabels opens an entry
 * in the timers map. onPause and onResume mark pause intervals, which are added to every open
 * entry. endTimer turns the entry into a record with etp "10" and removes it. init must come
 * before any timer call, since it creates the map; calling init again drops all open timers. The
 * map is a plain HashMap with no locking.
 */
package com.jalnoren.aiolos.cache;

import android.content.Context;
import android.util.Log;

import com.jalnoren.aiolos.AiolosConfig;
import com.jalnoren.aiolos.AiolosGlobals;
import com.jalnoren.aiolos.model.EventRecord;
import com.jalnoren.aiolos.utils.TimeUtil;

import java.util.HashMap;
import java.util.Map;

public class EventTimer {

    private Context context;

    /**
     * isRunning starts false and pauseTime starts at 0, so the first onResume only marks the app
     * as running and adds nothing.
     */
    private boolean isRunning;
    private long pauseTime;
    private long resumeTime;

    private Map<String, TimerRecord> timers;

    private static final EventTimer instance = new EventTimer();

    public static synchronized EventTimer getInstance() {
        return instance;
    }

    private EventTimer() {
    }

    public void init(Context context) {
        this.context = context;
        timers = new HashMap<>();
    }

    public void onPause() {
        // A repeated onPause while already paused is ignored, which keeps the first pause time.
        if (isRunning) {
            pauseTime = TimeUtil.currentTime();
            isRunning = false;
        }
    }

    /** Adds the time between the pause and this resume, from a timer's start at the earliest */
    private void accumulateTimers() {
        if (pauseTime > 0) {
            if (timers != null && timers.size() > 0) {
                for (Map.Entry<String, TimerRecord> entry : timers.entrySet()) {
                    TimerRecord record = entry.getValue();
                    // A timer started during the pause counts only from its own start. Example:
                    // with a pause at 5000 and a resume at 9000, a timer started at 1000 gains
                    // 4000 and one started at 7000 gains 2000.
                    long time = resumeTime - Math.max(pauseTime, record.getStartTime());
                    record.setPausedTime(record.getPausedTime() + time);
                }
            }
        }
    }

    public void onResume() {
        if (!isRunning) {
            resumeTime = TimeUtil.currentTime();
            accumulateTimers();
            isRunning = true;
        }
    }

    public void startTimer(String key) {
        long startTime = TimeUtil.currentTime();
        TimerRecord record = new TimerRecord();
        record.setEventId(key);
        record.setStartTime(startTime);
        // Starting a key that is already open replaces its entry, so timing restarts and its
        // earlier paused time is lost.
        timers.put(key, record);
    }

    public void startTimerWithLabels(String key, String labelA, String labelB) {
        long startTime = TimeUtil.currentTime();
        TimerRecord record = new TimerRecord();
        record.setEventId(key);
        record.setStartTime(startTime);
        record.setLabel1(labelA);
        record.setLabel2(labelB);
        timers.put(key, record);
    }

    public void endTimer(String key) {
        long endTime = 0l;
        if (timers != null && timers.size() > 0) {
            TimerRecord record = timers.get(key);
            // An unknown key, or one already ended, produces no record.
            if (record != null) {
                endTime = TimeUtil.currentTime();
                // Elapsed time minus the time paused. Example: start 10000, end 25000 and
                // pausedTime 3000 give eex "12000".
                record.setDuration(endTime - record.getStartTime() - record.getPausedTime());

                EventRecord eventRecord = new EventRecord();
                eventRecord.setEid(record.getEventId());
                eventRecord.setEud(AiolosGlobals.userId);
                eventRecord.setEtp("10");
                eventRecord.setEva(record.getStartTime() + "");
                eventRecord.setEex(record.getDuration() + "");
                if (AiolosConfig.getInstance().isDebug()) {
                    Log.e("com.example.appstats", "【jalnoren-aiolos】endEvent:[eventid:" + key + "][duration: + " + record.getDuration() + " +]");
                }
                eventRecord.setEa1(record.getLabel1());
                eventRecord.setEa2(record.getLabel2());
                eventRecord.setAve(AiolosGlobals.appVersion);
                // addEvent only queues the record; it reaches the cache file on EventLogic's next
                // flush.
                EventLogic.getInstance().addEvent(eventRecord);

                timers.remove(key);
            }
        }
    }

    /**
     * Per-key state of one open timer. pausedTime grows with each resume, and duration is set only
     * when the timer ends.
     */
    class TimerRecord {
        private String eventId;
        private long startTime;
        private long duration;
        private long pausedTime;
        private String label1;
        private String label2;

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

        public long getPausedTime() {
            return pausedTime;
        }

        public void setPausedTime(long pausedTime) {
            this.pausedTime = pausedTime;
        }

        public String getLabel1() {
            return label1;
        }

        public void setLabel1(String label1) {
            this.label1 = label1;
        }

        public String getLabel2() {
            return label2;
        }

        public void setLabel2(String label2) {
            this.label2 = label2;
        }
    }
}
