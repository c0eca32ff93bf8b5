package com.rh.utils;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;

import com.fasterxml.jackson.core.type.TypeReference;
import com.rh.R;
import com.rh.backend.UpdateUI;
import com.rh.network.OkHttpHandler;
import com.rh.pojo.backend.Alarm;
import com.rh.pojo.backend.UserAlarm;
import com.rh.pojo.backend.Value;
import com.rh.pojo.okhttp.Method;
import com.rh.pojo.okhttp.OkHttpParams;
import com.rh.service.AlarmService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.joda.time.Period;
import org.joda.time.format.PeriodFormatterBuilder;

/**
 * The type AlarmUtils.
 */
@SuppressWarnings("ALL")
public class AlarmUtils {

    /**
     * The type UpdateUploadAlarms.
     */
    private static class UpdateUploadAlarms implements UpdateUI<Value> {

        /**
         * Update.
         *
         * @param ok the ok
         */
        @Override
        public void update(Value ok) {
            Logger.info("AlarmsUtils", "update(" + ok.getValue() + ")");
        }

        @Override
        public Context getApplicationContext() {
            return null;
        }

        @Override
        public Handler getHandler() {
            return null;
        }
    }

    /**
     * Gets once time.
     *
     * @param alarmHour   the alarm hour
     * @param alarmMinute the alarm minute
     * @return the once time
     */
    public static Calendar getOnceTime(Integer alarmHour, Integer alarmMinute) {
        return getOnceTime(null, alarmHour, alarmMinute);
    }

    /**
     * Gets once time.
     *
     * @param resTime     the res time
     * @param alarmHour   the alarm hour
     * @param alarmMinute the alarm minute
     * @return the once time
     */
    public static Calendar getOnceTime(Calendar resTime, Integer alarmHour, Integer alarmMinute) {
        // get current time.
        Calendar now = Calendar.getInstance(TimeZone.getDefault());

        // check for one.
        Calendar one = Calendar.getInstance(TimeZone.getDefault());
        one.setFirstDayOfWeek(Calendar.MONDAY);
        one.setTime(new Date());
        one.set(Calendar.HOUR_OF_DAY, alarmHour);
        one.set(Calendar.MINUTE, alarmMinute);
        // Only seconds are zeroed. Milliseconds keep the value taken from the current time.
        one.set(Calendar.SECOND, 0);
        Logger.info("AlarmUtils", "getNextAlarm 02, d=" + one.getTime());

        // before
        if (now.before(one)) {
            // first time.
            if (resTime == null) {
                resTime = one;
            }
            // before first time.
            else if (one.before(resTime)) {
                resTime = one;
            }
        }
        // after
        else {
            // check for two.
            Calendar two = Calendar.getInstance(TimeZone.getDefault());
            two.setFirstDayOfWeek(Calendar.MONDAY);
            // 86400000 ms is 24 hours. Hour, minute and second are then set on tomorrow's date.
            two.setTime(new Date(System.currentTimeMillis() + 86400000));
            two.set(Calendar.HOUR_OF_DAY, alarmHour);
            two.set(Calendar.MINUTE, alarmMinute);
            two.set(Calendar.SECOND, 0);
            Logger.info("AlarmUtils", "getNextAlarm 02, d=" + two.getTime());

            // before
            if (now.before(two)) {
                // first time.
                if (resTime == null) {
                    resTime = two;
                }
                // before first time.
                else if (two.before(resTime)) {
                    resTime = two;
                }
            }
        }

        return resTime;
    }


    /**
     * Gets once near time.
     *
     * @param resTime     the res time
     * @param alarmHour   the alarm hour
     * @param alarmMinute the alarm minute
     * @return the once time
     */
    public static Calendar getOnceNearTime(Calendar resTime, Integer alarmHour, Integer alarmMinute) {
        // get current time.
        Calendar now = Calendar.getInstance(TimeZone.getDefault());
        // Now is moved 5 minutes back, so a time that passed less than 5 minutes ago still counts
        // as today's. For example, at 09:03 an alarm set for 09:00 stays at today 09:00 instead of
        // moving to tomorrow.
        now.add(Calendar.MINUTE, -5);

        // check for one.
        Calendar one = Calendar.getInstance(TimeZone.getDefault());
        one.setFirstDayOfWeek(Calendar.MONDAY);
        one.setTime(new Date());
        one.set(Calendar.HOUR_OF_DAY, alarmHour);
        one.set(Calendar.MINUTE, alarmMinute);
        one.set(Calendar.SECOND, 0);
        Logger.info("AlarmUtils", "getNextAlarm 02, d=" + one.getTime());

        // before
        if (now.before(one)) {
            // first time.
            if (resTime == null) {
                resTime = one;
            }
            // before first time.
            else if (one.before(resTime)) {
                resTime = one;
            }
        }
        // after
        else {
            // check for two.
            Calendar two = Calendar.getInstance(TimeZone.getDefault());
            two.setFirstDayOfWeek(Calendar.MONDAY);
            two.setTime(new Date(System.currentTimeMillis() + 86400000));
            two.set(Calendar.HOUR_OF_DAY, alarmHour);
            two.set(Calendar.MINUTE, alarmMinute);
            two.set(Calendar.SECOND, 0);
            Logger.info("AlarmUtils", "getNextAlarm 02, d=" + two.getTime());

            // before
            if (now.before(two)) {
                // first time.
                if (resTime == null) {
                    resTime = two;
                }
                // before first time.
                else if (two.before(resTime)) {
                    resTime = two;
                }
            }
        }

        return resTime;
    }

    /**
     * The type NextAlarm.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    static public class NextAlarm {

        /**
         * The StationId.
         */
        public Integer stationId = -1;

        /**
         * The Time.
         */
        public Calendar time = null;
        /**
         * Index of the chosen alarm when it is a once alarm, otherwise -1. Every builder call here
         * sets all three fields.
         */
        public Integer alarmIndexOnce = -1;
    }

    /**
     * Gets next alarm.
     *
     * @param service         the service
     * @param activity        the activity
     * @param receiverContext the receiver context
     * @return the next alarm
     */
    public static NextAlarm getNextAlarm(Service service, Activity activity, Context receiverContext) {
        // log.
        Logger.info("AlarmUtils", "getNextAlarm 01");

        // set context either from service or from activity.
        Context context = service != null ? service : activity != null ? activity : receiverContext;
        // Every method reads the same private "rhpreferences" file through the application
        // context, whichever context was passed in.
        SharedPreferences pref = context.getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        // return results.
        Integer resStationId = -1;
        Calendar resTime = null;
        // Set when a once alarm takes the lead, and reset when a repeat alarm takes it later.
        Integer alarmIndexOnce = -1;

        // get current time.
        Calendar now = Calendar.getInstance(TimeZone.getDefault());

        // iterate over all alarms.
        for (int i = 1; i <= pref.getInt("alarmCount", 1); i++) {
            // get alarm.
            Integer alarmStationId = pref.getInt("alarmStationId" + i, -1);
            Integer alarmHour = pref.getInt("alarmHour" + i, 9);
            Integer alarmMinute = pref.getInt("alarmMinute" + i, 0);
            String alarmRepeat = pref.getString("alarmRepeat" + i, "once");
            // Defaults to Long.MAX_VALUE, so an alarm with no stored onceTime is never treated as
            // expired.
            Long alarmOnceTime = pref.getLong("alarmOnceTime" + i, Long.MAX_VALUE);
            Boolean alarmOnOff = pref.getBoolean("alarmOnOff" + i, false);

            // update onOff to false for onceTime in the past.
            if (alarmOnceTime < System.currentTimeMillis() && "once".equals(alarmRepeat)) {
                //update prevTime value.
                if(pref.getLong("alarmPrevTime", 0) < alarmOnceTime) {
                    editor.putLong("alarmPrevTime", alarmOnceTime);
                }
                // commit() writes synchronously, so the switch-off is stored before the next slot
                // is read.
                editor.putBoolean("alarmOnOff" + i, false);
                editor.commit();
                alarmOnOff = false;
            }

            // check for once.
            if (alarmOnOff) {
                if (alarmRepeat.equals("once")) {
                    Calendar tmpResTime = getOnceTime(resTime, alarmHour, alarmMinute);
                    // getOnceTime returns the same resTime object when its time is not earlier, so
                    // inequality means this alarm became the new earliest. The first once alarm
                    // always wins, because a null resTime never equals the result.
                    if (!tmpResTime.equals(resTime)) {
                        alarmIndexOnce = i;
                        resTime = tmpResTime;
                        resStationId = alarmStationId;
                    }
                }
                // check for repeat.
                else {
                    List repeatDays = Arrays.asList(alarmRepeat.split(","));
                    for (int h = 0; h < 2; h++) {
                        boolean found = false;
                        for (int y = 0; y < 7; y++) {
                            if (repeatDays.contains("" + y)) {
                                // check for date.
                                Calendar d = Calendar.getInstance(TimeZone.getDefault());
                                d.setFirstDayOfWeek(Calendar.MONDAY);
                                d.setTime(new Date());
                                // Maps repeat code y to a Calendar day: y=0 gives ((0+1)%7)+1 = 2
                                // (MONDAY), y=5 gives 7 (SATURDAY), y=6 gives ((6+1)%7)+1 = 1
                                // (SUNDAY). So codes 0..6 run Monday to Sunday, and the Monday
                                // first day keeps the set date inside the week that starts on
                                // Monday.
                                d.set(Calendar.DAY_OF_WEEK, ((y + 1) % 7) + 1);
                                d.set(Calendar.HOUR_OF_DAY, alarmHour);
                                d.set(Calendar.MINUTE, alarmMinute);
                                d.set(Calendar.SECOND, 0);
                                // h=0 tries this Monday-based week and h=1 the same weekday one
                                // week later. A day earlier in the week than today lands in the
                                // past on the first pass, so it is only picked up on the second.
                                d.add(Calendar.WEEK_OF_YEAR, h);

                                // log.
                                Logger.info("AlarmUtils", "getNextAlarm 02, alarmIndex=" + i + ", d=" + d.getTime());

                                // before: only the first future date of this alarm is considered.
                                if (now.before(d)) {
                                    // first time or before first time.
                                    if (resTime == null || d.before(resTime)) {
                                        resTime = d;
                                        resStationId = alarmStationId;
                                        alarmIndexOnce = -1;
                                    }
                                    found = true;
                                    // Because y runs Monday to Sunday inside one Monday-based
                                    // week, dates rise with y. The first future date found is this
                                    // alarm's earliest, so the rest can be skipped.
                                    break;
                                }
                            }
                        }
                        // The next week is only tried when no selected day of this week is still
                        // ahead. With at least one valid code, a future date is always found
                        // within 2 weeks.
                        if (found) {
                            break;
                        }
                    }
                }
            }
        }

        return NextAlarm.builder().stationId(resStationId).time(resTime).alarmIndexOnce(alarmIndexOnce).build();
    }

    private static NextAlarm getXAlarm(Service service, Activity activity, Context receiverContext, Integer alarmIndex) {
        // log.
        Logger.info("AlarmUtils", "getXAlarm 01");

        // set context either from service or from activity.
        Context context = service != null ? service : activity != null ? activity : receiverContext;
        SharedPreferences pref = context.getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        // return results.
        Integer resStationId = -1;
        Calendar resTime = null;
        Integer alarmIndexOnce = -1;

        // get current time.
        Calendar now = Calendar.getInstance(TimeZone.getDefault());

        // get alarm.
        Integer alarmStationId = pref.getInt("alarmStationId" + alarmIndex, -1);
        Integer alarmHour = pref.getInt("alarmHour" + alarmIndex, 9);
        Integer alarmMinute = pref.getInt("alarmMinute" + alarmIndex, 0);
        String alarmRepeat = pref.getString("alarmRepeat" + alarmIndex, "once");
        Long alarmOnceTime = pref.getLong("alarmOnceTime" + alarmIndex, Long.MAX_VALUE);
        Boolean alarmOnOff = pref.getBoolean("alarmOnOff" + alarmIndex, false);

        // update onOff to false for onceTime in the past.
        if (alarmOnceTime < System.currentTimeMillis() && "once".equals(alarmRepeat)) {
            editor.putBoolean("alarmOnOff" + alarmIndex, false);
            editor.commit();
            alarmOnOff = false;
        }

        // alarm is off.
        if (!alarmOnOff) {
            // A switched-off alarm, or a once alarm whose time has passed, gives null rather than
            // an empty NextAlarm.
            return null;
        }

        // check for once.
        if (alarmRepeat.equals("once")) {
            Calendar tmpResTime = getOnceTime(null, alarmHour, alarmMinute);
            if (!tmpResTime.equals(null)) {
                resTime = tmpResTime;
                resStationId = alarmStationId;
                alarmIndexOnce = alarmIndex;
            }
        }
        // check for repeat.
        else {
            List repeatDays = Arrays.asList(alarmRepeat.split(","));
            for (int h = 0; h < 2; h++) {
                boolean found = false;
                for (int y = 0; y < 7; y++) {
                    if (repeatDays.contains("" + y)) {
                        // check for date.
                        Calendar d = Calendar.getInstance(TimeZone.getDefault());
                        d.setFirstDayOfWeek(Calendar.MONDAY);
                        d.setTime(new Date());
                        d.set(Calendar.DAY_OF_WEEK, ((y + 1) % 7) + 1);
                        d.set(Calendar.HOUR_OF_DAY, alarmHour);
                        d.set(Calendar.MINUTE, alarmMinute);
                        d.set(Calendar.SECOND, 0);
                        d.add(Calendar.WEEK_OF_YEAR, h);

                        // log.
                        Logger.info("AlarmUtils", "getXAlarm 02, alarmIndex=" + alarmIndex + ", d=" + d.getTime());

                        // first future date.
                        if (now.before(d)) {
                            resTime = d;
                            resStationId = alarmStationId;
                            found = true;
                            break;
                        }
                    }
                }
                if (found) {
                    break;
                }
            }
        }

        return NextAlarm.builder().stationId(resStationId).time(resTime).alarmIndexOnce(alarmIndexOnce).build();
    }

    /**
     * Is alarm near.
     *
     * @param service         the service
     * @param activity        the activity
     * @param receiverContext the receiver context
     * @return true if a alarm is near
     */
    public static Boolean isAlarmNear(Service service, Activity activity, Context receiverContext) {
        // log.
        Logger.info("AlarmUtils", "isAlarmNear 01");

        // set context either from service or from activity.
        Context context = service != null ? service : activity != null ? activity : receiverContext;
        SharedPreferences pref = context.getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        // return results.
        Integer resStationId = -1;
        Calendar resTime = null;
        Integer alarmIndexOnce = -1;

        //search for nextAlarmOnce(last 5 minutes) stored in shared preferences
        long prevTime = pref.getLong("alarmPrevTime", 0);
        // True when the latest expired once time recorded by getNextAlarm lies within plus or
        // minus 5 minutes (300000 ms) of now. That alarm may already be switched off and so
        // missing from the loop below.
        if(prevTime > System.currentTimeMillis()-5*60*1000 && prevTime < System.currentTimeMillis()+5*60*1000) {
            return true;
        }

        // get current time.
        Calendar now = Calendar.getInstance(TimeZone.getDefault());
        // Shifted 5 minutes back for the same reason as in getOnceNearTime. A repeat time that
        // passed less than 5 minutes ago is still a candidate for the near window.
        now.add(Calendar.MINUTE, -5);

        // iterate over all alarms.
        for (int i = 1; i <= pref.getInt("alarmCount", 1); i++) {
            // get alarm.
            Integer alarmStationId = pref.getInt("alarmStationId" + i, -1);
            Integer alarmHour = pref.getInt("alarmHour" + i, 9);
            Integer alarmMinute = pref.getInt("alarmMinute" + i, 0);
            String alarmRepeat = pref.getString("alarmRepeat" + i, "once");
            Long alarmOnceTime = pref.getLong("alarmOnceTime" + i, Long.MAX_VALUE);
            Boolean alarmOnOff = pref.getBoolean("alarmOnOff" + i, false);

            // check for once.
            if (alarmOnOff) {
                if (alarmRepeat.equals("once")) {
                    Calendar tmpResTime = getOnceNearTime(resTime, alarmHour, alarmMinute);
                    if (!tmpResTime.equals(resTime)) {
                        alarmIndexOnce = i;
                        resTime = tmpResTime;
                        resStationId = alarmStationId;
                    }
                }
                // check for repeat.
                else {
                    List repeatDays = Arrays.asList(alarmRepeat.split(","));
                    for (int h = 0; h < 2; h++) {
                        boolean found = false;
                        for (int y = 0; y < 7; y++) {
                            if (repeatDays.contains("" + y)) {
                                // check for date.
                                Calendar d = Calendar.getInstance(TimeZone.getDefault());
                                d.setFirstDayOfWeek(Calendar.MONDAY);
                                d.setTime(new Date());
                                d.set(Calendar.DAY_OF_WEEK, ((y + 1) % 7) + 1);
                                d.set(Calendar.HOUR_OF_DAY, alarmHour);
                                d.set(Calendar.MINUTE, alarmMinute);
                                d.set(Calendar.SECOND, 0);
                                d.add(Calendar.WEEK_OF_YEAR, h);

                                // log.
                                Logger.info("AlarmUtils", "getNextAlarm 02, alarmIndex=" + i + ", d=" + d.getTime());

                                // before: only the first future date of this alarm is considered.
                                if (now.before(d)) {
                                    // first time or before first time.
                                    if (resTime == null || d.before(resTime)) {
                                        resTime = d;
                                        resStationId = alarmStationId;
                                    }
                                    found = true;
                                    break;
                                }
                            }
                        }
                        if (found) {
                            break;
                        }
                    }
                }
            }
        }

        // Near means the earliest candidate lies strictly inside plus or minus 5 minutes of the
        // current time.
        if(resTime!=null
                && resTime.getTimeInMillis() > System.currentTimeMillis()-5*60*1000
                && resTime.getTimeInMillis() < System.currentTimeMillis()+5*60*1000 ) {
            return true;
        }
        return false;
    }

    /**
     * When x alarm.
     *
     * @param service         the service
     * @param activity        the activity
     * @param receiverContext the receiver context
     * @param alarmIndex      the alarm index
     * @return the string
     */
    public static String whenXAlarm(Service service, Activity activity, Context receiverContext, Integer alarmIndex) {
        String periodStr = "";

        // set context either from service or from activity.
        Context context = service != null ? service : activity != null ? activity : receiverContext;
        SharedPreferences pref = context.getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);

        // next time.
        NextAlarm nextAlarm = getXAlarm(service, activity, receiverContext, alarmIndex);
        // An alarm that is off or has no next time gives an empty string.
        if (nextAlarm != null && nextAlarm.getTime() != null) {
            // now.
            Long now = System.currentTimeMillis();

            //period.
            Period period = Period.millis((int) (nextAlarm.getTime().getTimeInMillis() - now)).normalizedStandard();

            //period formatter.
            PeriodFormatterBuilder pfb = new PeriodFormatterBuilder();
            pfb.appendDays();
            // Each unit gets the singular label for a value of 1 and the plural label otherwise.
            // Units whose value is zero are not printed.
            pfb.appendSuffix(" " + context.getResources().getString(R.string.alarms_ui_day), " " + context.getResources().getString(R.string.alarms_ui_days));
            pfb.appendSeparator(" ");
            pfb.appendHours();
            pfb.appendSuffix(" " + context.getResources().getString(R.string.alarms_ui_hour), " " + context.getResources().getString(R.string.alarms_ui_hours));
            pfb.appendSeparator(" ");
            pfb.appendMinutes();
            pfb.appendSuffix(" " + context.getResources().getString(R.string.alarms_ui_minute), " " + context.getResources().getString(R.string.alarms_ui_minutes));

            // to days, hours and minutes.
            periodStr = pfb.toFormatter().print(period);

            // log.
            Logger.info("AlarmUtils", "whenXAlarm(), period=" + period + ", periodStr=" + periodStr);
        }

        return periodStr;
    }

    /**
     * Upload alarms.
     *
     * @param service         the service
     * @param activity        the activity
     * @param receiverContext the receiver context
     */
    public static void uploadAlarms(Service service, Activity activity, Context receiverContext) {
        // log.
        Logger.info("AlarmUtils", "uploadAlarms 01");

        // set context either from service or from activity.
        Context context = service != null ? service : activity != null ? activity : receiverContext;
        SharedPreferences pref = context.getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);

        // iterate over all alarms.
        List<Alarm> alarms = new ArrayList<Alarm>();
        for (int i = 1; i <= pref.getInt("alarmCount", 1); i++) {
            // get alarm.
            Integer alarmStationId = pref.getInt("alarmStationId" + i, -1);
            Integer alarmHour = pref.getInt("alarmHour" + i, 9);
            Integer alarmMinute = pref.getInt("alarmMinute" + i, 0);
            String alarmRepeat = pref.getString("alarmRepeat" + i, "once");
            Long alarmOnceTime = pref.getLong("alarmOnceTime" + i, Long.MAX_VALUE);
            Boolean alarmOnOff = pref.getBoolean("alarmOnOff" + i, false);
            Alarm alarm = Alarm.builder()
                    .stationId(alarmStationId)
                    .hour(alarmHour)
                    .minute(alarmMinute)
                    .repeat(alarmRepeat)
                    .onceTime(alarmOnceTime)
                    .onOff(alarmOnOff)
                    .build();
            alarms.add(alarm);
        }

        // build user alarm.
        UserAlarm userAlarm = UserAlarm.builder()
                .timezone(TimeZone.getDefault().getID())
                .alarms(alarms)
                .build();

        // send message.
        OkHttpParams okHttpParams = OkHttpParams.builder()
                .method(Method.POST)
                .url("https://api.alarmsync.example/v1/alarm")
                .postBody(userAlarm)
                .isAuth(true)
                .build();
        // The response is only logged. This callback supplies no context and no handler.
        new OkHttpHandler<>(context, pref, new UpdateUploadAlarms(), new TypeReference<Value>() {
                }, Value.class)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, okHttpParams);
    }

    /**
     * Schedule next alarm.
     *
     * @param service         the service
     * @param activity        the activity
     * @param receiverContext the receiver context
     */
    public static void scheduleNextAlarm(Service service, Activity activity, Context receiverContext) {
        scheduleNextAlarm(service, activity, receiverContext, true);
    }

    /**
     * Schedule next alarm.
     *
     * @param service         the service
     * @param activity        the activity
     * @param receiverContext the receiver context
     * @param toSyncBackend   the to sync backend
     */
    public static void scheduleNextAlarm(Service service, Activity activity, Context receiverContext, boolean toSyncBackend) {
        // log.
        Logger.info("AlarmUtils", "scheduleNextAlarm 01");

        // set context either from service or from activity.
        Context context = service != null ? service : activity != null ? activity : receiverContext;
        SharedPreferences pref = context.getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);

        // upload alarms.
        if (toSyncBackend) {
            // The upload runs asynchronously on the AsyncTask thread pool and does not hold up
            // scheduling.
            uploadAlarms(service, activity, receiverContext);
        }

        // get results.
        NextAlarm nextAlarm = getNextAlarm(service, activity, receiverContext);

        // get alarm manager.
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // schedule alarm.
        Intent intent = new Intent(context, AlarmService.class);
        intent.putExtra("serviceStationId", nextAlarm.getStationId());
        intent.putExtra("serviceStationIdSource", "14");
        //store nextAlarmOnce index as an extra in the intent
        if(nextAlarm.getAlarmIndexOnce()!=-1) {
            // Added only when the chosen alarm came from a once alarm, so AlarmService can tell
            // which slot it was.
            intent.putExtra("alarmIndexOnce", nextAlarm.getAlarmIndexOnce());
        }
        // Same component and request code 200 every time, and extras don't make a PendingIntent
        // distinct. So there is one alarm slot, and FLAG_UPDATE_CURRENT replaces the extras in it.
        PendingIntent alarmIntent = PendingIntent.getService(context, 200, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The previous schedule is removed first. When no alarm is active, nothing stays
        // scheduled.
        alarmMgr.cancel(alarmIntent);

        //log
        Logger.info("AlarmUtils", "scheduleNextAlarm 02");

        if(nextAlarm.getTime()!=null) {
            // log.
            Logger.info("AlarmUtils", "resStationId=" + nextAlarm.getStationId() + ", resTime=" + nextAlarm.getTime().getTime());

            // schedule next task.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                alarmMgr.set(AlarmManager.RTC_WAKEUP, nextAlarm.getTime().getTimeInMillis(), alarmIntent);
            } else if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                alarmMgr.setExact(AlarmManager.RTC_WAKEUP, nextAlarm.getTime().getTimeInMillis(), alarmIntent);
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S){
                alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextAlarm.getTime().getTimeInMillis(), alarmIntent);
            } else {
                // Check for SCHEDULE_EXACT_ALARM permission on devices with API 31 or higher,
                // asking the user for it if required
                if (alarmMgr.canScheduleExactAlarms()) {
                    alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextAlarm.getTime().getTimeInMillis(), alarmIntent);
                } else {
                    context.startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            }
        }
    }

    /**
     * Get days checked boolean [ ].
     *
     * @param alarmRepeat the alarm repeat
     * @return the boolean [ ]
     */
    public static boolean[] getDaysChecked(String alarmRepeat) {
        // Index 0 marks a once alarm. Indexes 1..7 mark repeat codes 0..6 (Monday to Sunday).
        boolean[] resDaysChecked = new boolean[8];
        // Exactly "once" marks only index 0. Any other text is read as comma-separated day codes,
        // and codes outside 0..6 are ignored.
        if (alarmRepeat.indexOf(",") == -1 && alarmRepeat.equals("once")) {
            resDaysChecked[0] = true;
        } else {
            List daysChecked = Arrays.asList(alarmRepeat.split(","));
            for (int y = 0; y < 7; y++) {
                if (daysChecked.contains("" + y)) {
                    resDaysChecked[y + 1] = true;
                }
            }
        }

        return resDaysChecked;
    }

    /**
     * Gets days text.
     *
     * @param alarmRepeat  the alarm repeat
     * @param daysMap      the days map
     * @param labelNoDays  the label no days
     * @param labelOneTime the label one time
     * @return the days text
     */
    public static String getDaysText(String alarmRepeat, Map<String, String> daysMap, String labelNoDays, String labelOneTime) {
        if (alarmRepeat.indexOf(",") == -1 && alarmRepeat.equals("once")) {
            return labelOneTime;
        } else if (alarmRepeat.length() == 0) {
            return labelNoDays;
        } else {
            // Day codes keep their stored order and are joined with commas.
            return Arrays.asList(alarmRepeat.split(","))
                    .stream()
                    .map(x -> daysMap.get(x))
                    .collect(Collectors.joining(","));
        }
    }

    /**
     * Is alarm not configured.
     *
     * @param pref       the pref
     * @param alarmIndex the alarm index
     * @return the boolean
     */
    public static boolean isNotConfigured(SharedPreferences pref, Integer alarmIndex) {
        // get alarm.
        Integer alarmStationId = pref.getInt("alarmStationId" + alarmIndex, -1);
        Integer alarmHour = pref.getInt("alarmHour" + alarmIndex, 9);
        Integer alarmMinute = pref.getInt("alarmMinute" + alarmIndex, 0);
        String alarmRepeat = pref.getString("alarmRepeat" + alarmIndex, "once");
        Boolean alarmOnOff = pref.getBoolean("alarmOnOff" + alarmIndex, false);

        // not configured.
        if (alarmStationId == -1
                || alarmRepeat.equals("")
                || !alarmOnOff) {
            return true;
        }

        // configured.
        return false;
    }

    /**
     * Is alarm not configured.
     *
     * @param pref       the pref
     * @param alarmIndex the alarm index
     * @param alarmOnOff the alarm on off
     * @return the boolean
     */
    public static boolean isNotConfigured(SharedPreferences pref, Integer alarmIndex, Boolean alarmOnOff) {
        // get alarm.
        Integer alarmStationId = pref.getInt("alarmStationId" + alarmIndex, -1);
        Integer alarmHour = pref.getInt("alarmHour" + alarmIndex, 9);
        Integer alarmMinute = pref.getInt("alarmMinute" + alarmIndex, 0);
        String alarmRepeat = pref.getString("alarmRepeat" + alarmIndex, "once");

        // not configured.
        if (alarmStationId == -1
                || alarmRepeat.equals("")
                || !alarmOnOff) {
            return true;
        }

        // configured.
        return false;
    }

}
