/*
 * Shows and edits up to five alarms. Each alarm lives in the "rhpreferences" shared preferences
 * under keys that end in its 1-based index. alarmCount holds how many alarms exist and
 * alarmUiIndex holds which one is on screen. Click handlers write and commit their change, trigger
 * AlarmUtils scheduling, and call refreshUI, which rebuilds the toolbar tabs and reloads every
 * field from preferences. onStart fetches the favorite stations over HTTP, and UpdateList stores
 * them encrypted under cacheFavorites for the station picker to decrypt. A local broadcast and a
 * one-minute timer also redraw the screen while the fragment is started.
 */
package com.rh.ui.notifications;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fasterxml.jackson.core.type.TypeReference;
import com.rh.MainActivity;
import com.rh.R;
import com.rh.backend.UpdateUI;
import com.rh.databinding.FragmentAlarmBinding;
import com.rh.network.OkHttpHandler;
import com.rh.pojo.model.Holder;
import com.rh.pojo.model.Page;
import com.rh.pojo.model.Station;
import com.rh.pojo.okhttp.Method;
import com.rh.pojo.okhttp.OkHttpParams;
import com.rh.ui.commons.PrefCommons;
import com.rh.utils.AlarmUtils;
import com.rh.utils.EncryptUtils;
import com.rh.utils.LocaleUtils;
import com.rh.utils.Logger;
import com.rh.utils.SerializationUtils;
import com.rh.utils.UIUtils;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class AlarmFragment extends Fragment {

    /**
     * View binding, inflated in onCreateView and cleared in onDestroyView.
     */
    private FragmentAlarmBinding binding;

    /**
     * Full localized labels for the repeat dialog: index 0 is the once option and 1 to 7 are
     * Monday to Sunday, the same order as the flags from AlarmUtils.getDaysChecked.
     */
    private String[] DAYS;

    /**
     * Short labels keyed like the stored repeat value, "once" and "0" (Monday) to "6" (Sunday);
     * refreshUI passes them to AlarmUtils.getDaysText to build the repeat summary.
     */
    private Map<String, String> DAYS_MAP;

    private TextView textTime;
    private LinearLayout contTime;
    private TextView textStation;
    private LinearLayout contStation;
    private TextView textRepeat;
    private LinearLayout contRepeat;
    private TextView textWhen;
    private LinearLayout contOnOff;
    private LinearLayout contOff;
    private TextView textOff;
    private LinearLayout contOn;
    private TextView textOn;
    private LinearLayout contAlert;
    private TextView textAlert;
    private Button buttonDelete;

    /**
     * 1-based index of the alarm on screen; every per-alarm preference key is a field name plus
     * this number. onStart reloads it from alarmUiIndex.
     */
    private Integer alarmIndex = 1;

    /**
     * Created in onCreateView, registered in onStart and unregistered in onStop, so refresh
     * broadcasts only reach a started fragment.
     */
    private BroadcastReceiver receiverRefreshAlarms;
    /**
     * Tab container inside the toolbar view that refreshUI inflates again on each call.
     */
    private LinearLayout toolbarAlarmAlarmsCont;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        AlarmViewModel alarmViewModel = new ViewModelProvider(this).get(AlarmViewModel.class);

        DAYS = new String[] {
                getResources().getString(R.string.alarms_once)
                , getResources().getString(R.string.alarms_monday)
                , getResources().getString(R.string.alarms_tuesday)
                , getResources().getString(R.string.alarms_wednesday)
                , getResources().getString(R.string.alarms_thursday)
                , getResources().getString(R.string.alarms_friday)
                , getResources().getString(R.string.alarms_saturday)
                , getResources().getString(R.string.alarms_sunday)};

        // Each weekday label is cut to at most three characters; Math.min keeps a label shorter
        // than three characters whole instead of making substring throw.
        DAYS_MAP = new HashMap<String, String>() {{
            put("once", getResources().getString(R.string.alarms_once));
            put("0", getResources().getString(R.string.alarms_monday).substring(0, Math.min(getResources().getString(R.string.alarms_monday).length(), 3)));
            put("1", getResources().getString(R.string.alarms_tuesday).substring(0, Math.min(getResources().getString(R.string.alarms_tuesday).length(), 3)));
            put("2", getResources().getString(R.string.alarms_wednesday).substring(0, Math.min(getResources().getString(R.string.alarms_wednesday).length(), 3)));
            put("3", getResources().getString(R.string.alarms_thursday).substring(0, Math.min(getResources().getString(R.string.alarms_thursday).length(), 3)));
            put("4", getResources().getString(R.string.alarms_friday).substring(0, Math.min(getResources().getString(R.string.alarms_friday).length(), 3)));
            put("5", getResources().getString(R.string.alarms_saturday).substring(0, Math.min(getResources().getString(R.string.alarms_saturday).length(), 3)));
            put("6", getResources().getString(R.string.alarms_sunday).substring(0, Math.min(getResources().getString(R.string.alarms_sunday).length(), 3)));
        }};

        // If the shortened localized labels, with "once", give fewer than eight distinct values,
        // the fixed English labels are used instead.
        if (new HashSet<String>(DAYS_MAP.values()).size() < 8) {
            // With eight keys the labels must all differ; for example, a language where two
            // weekday names share their first three letters gives only seven, so this whole map
            // replaces the localized one.
            DAYS_MAP = new HashMap<String, String>() {{
                put("once", "Once");
                put("0", "Mon");
                put("1", "Tue");
                put("2", "Wed");
                put("3", "Thu");
                put("4", "Fri");
                put("5", "Sat");
                put("6", "Sun");
            }};
        }

        // The binding is inflated before any listener is attached, because the listeners and the
        // scrolling setup below use its views.
        binding = FragmentAlarmBinding.inflate(inflater, container, false);
        View root = binding.getRoot();

        contTime = binding.contTime;
        textTime = binding.textTime;
        contStation = binding.contStation;
        textStation = binding.textStation;
        contRepeat = binding.contRepeat;
        textRepeat = binding.textRepeat;
        textWhen = binding.textWhen;
        contOnOff = binding.contOnOff;
        contOff = binding.contOff;
        textOff = binding.textOff;
        contOn = binding.contOn;
        textOn = binding.textOn;
        contAlert = binding.contAlert;
        textAlert = binding.textAlert;
        buttonDelete = binding.buttonDelete;

        // Opens a time picker preset with the current alarm's stored time, 9:00 if none. The false
        // argument puts the picker in 12-hour mode.
        contTime.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.info("AlarmFragment", "timeCont");
                SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();

                // Keys are the field name plus the alarm index, e.g. alarmHour2 for the second
                // alarm.
                Integer hour = pref.getInt("alarmHour" + String.valueOf(alarmIndex), 9);
                Integer minute = pref.getInt("alarmMinute" + String.valueOf(alarmIndex), 0);

                TimePickerDialog mTimePicker;
                mTimePicker = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                        // Only the hour is formatted with the app locale. Both parts are padded to
                        // two digits, so 7:05 shows as 07:05.
                        textTime.setText(String.format(LocaleUtils.getLocale(getActivity()), "%02d", hour) + ":" + String.format("%02d", minute));
                        editor.putInt("alarmHour" + String.valueOf(alarmIndex), hour);
                        editor.putInt("alarmMinute" + String.valueOf(alarmIndex), minute);

                        // The once time is recomputed from the new hour and minute, so a one-off
                        // alarm follows the new time without reopening the repeat dialog.
                        Calendar onceTime = AlarmUtils.getOnceTime(hour, minute);
                        editor.putLong("alarmOnceTime" + String.valueOf(alarmIndex), onceTime.getTimeInMillis());
                        editor.commit();

                        // The time is already committed. Stops here if the fragment has left its
                        // activity while the picker was open, since scheduling and refreshing need
                        // it.
                        if (getActivity() == null) {
                            return;
                        }
                        // Scheduling runs only once every required field of this alarm is set;
                        // otherwise the new time is just stored and shown.
                        boolean isNotConfigured = AlarmUtils.isNotConfigured(getActivity().getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE), alarmIndex);
                        if (!isNotConfigured) {
                            AlarmUtils.scheduleNextAlarm(null, getActivity(), null);
                        }
                        refreshUI();
                    }
                }, hour, minute, false);
                mTimePicker.show();
            }
        });

        // The station choice is limited to favorites. With none, an information dialog asks to add
        // one. Otherwise the list comes from the encrypted cacheFavorites copy that UpdateList
        // writes after the request in onStart.
        contStation.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.info("AlarmFragment", "stationsCont, favorites=" + PrefCommons.getFavorites(getActivity()));
                if (PrefCommons.getFavorites(getActivity()).isEmpty()) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(getResources().getString(R.string.alarms_information))
                            .setMessage(getResources().getString(R.string.alarms_add_favorite_station))
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                } else {
                    try {
                        SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
                        String username = pref.getString("username", null);
                        String cacheFavoritesEnc = pref.getString("cacheFavorites", null);
                        // Without a cached list the click does nothing, for example while the
                        // favorites request has not answered yet.
                        if (cacheFavoritesEnc != null) {
                            // Decrypts with the stored username and "rh" plus the device maker,
                            // the same inputs UpdateList.update encrypts with. A failure in
                            // decrypting or parsing is logged and no dialog appears.
                            String cacheFavoritesStr = EncryptUtils.decrypt(username, "rh" + Build.MANUFACTURER, cacheFavoritesEnc);
                            List<Station> cachedFavorites = SerializationUtils.deserialize(new TypeReference<List<Station>>(){}, cacheFavoritesStr);
                            showStationDialog(cachedFavorites);
                        }
                    } catch (Exception e) {
                        Logger.error(getActivity(), "AlarmFragment", "show cached favorites()", e);
                    }
                }
            }
        });

        // Edits the current alarm's repeat days in a dialog of eight checkboxes, preset from the
        // stored comma-separated value.
        contRepeat.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.info("AlarmFragment", "repeatCont");
                SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                // A missing repeat value counts as once.
                String repeat = pref.getString("alarmRepeat" + String.valueOf(alarmIndex), "once");
                boolean[] daysChecked = AlarmUtils.getDaysChecked(repeat);

                // setup the alert builder
                final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(getResources().getString(R.string.alarms_repeating_title));

                // create view
                View view = inflater.inflate(R.layout.dialog_alarm_repeating, null);
                // Checkbox i shows DAYS[i] and daysChecked[i], so index 0 is once and 1 to 7 are
                // Monday to Sunday.
                final CheckBox checkboxOnce = view.findViewById(R.id.checkbox_once);
                checkboxOnce.setText("  " + DAYS[0]);
                checkboxOnce.setChecked(daysChecked[0]);
                final CheckBox checkboxMonday = view.findViewById(R.id.checkbox_monday);
                checkboxMonday.setText("  " + DAYS[1]);
                checkboxMonday.setChecked(daysChecked[1]);
                final CheckBox checkboxTuesday = view.findViewById(R.id.checkbox_tuesday);
                checkboxTuesday.setText("  " + DAYS[2]);
                checkboxTuesday.setChecked(daysChecked[2]);
                final CheckBox checkboxWednesday = view.findViewById(R.id.checkbox_wednesday);
                checkboxWednesday.setText("  " + DAYS[3]);
                checkboxWednesday.setChecked(daysChecked[3]);
                final CheckBox checkboxThursday = view.findViewById(R.id.checkbox_thursday);
                checkboxThursday.setText("  " + DAYS[4]);
                checkboxThursday.setChecked(daysChecked[4]);
                final CheckBox checkboxFriday = view.findViewById(R.id.checkbox_friday);
                checkboxFriday.setText("  " + DAYS[5]);
                checkboxFriday.setChecked(daysChecked[5]);
                final CheckBox checkboxSaturday = view.findViewById(R.id.checkbox_saturday);
                checkboxSaturday.setText("  " + DAYS[6]);
                checkboxSaturday.setChecked(daysChecked[6]);
                final CheckBox checkboxSunday = view.findViewById(R.id.checkbox_sunday);
                checkboxSunday.setText("  " + DAYS[7]);
                checkboxSunday.setChecked(daysChecked[7]);

                // Once and the weekdays exclude each other, so checking once clears every weekday.
                // Each cleared box calls the weekday listener with false, which does nothing, so
                // the two listeners never loop.
                checkboxOnce.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            checkboxMonday.setChecked(false);
                            checkboxTuesday.setChecked(false);
                            checkboxWednesday.setChecked(false);
                            checkboxThursday.setChecked(false);
                            checkboxFriday.setChecked(false);
                            checkboxSaturday.setChecked(false);
                            checkboxSunday.setChecked(false);
                        }
                    }
                });
                // Shared by all seven weekday boxes: checking any of them clears once.
                CompoundButton.OnCheckedChangeListener otherOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            checkboxOnce.setChecked(false);
                        }
                    }
                };
                checkboxMonday.setOnCheckedChangeListener(otherOnCheckedChangeListener);
                checkboxTuesday.setOnCheckedChangeListener(otherOnCheckedChangeListener);
                checkboxWednesday.setOnCheckedChangeListener(otherOnCheckedChangeListener);
                checkboxThursday.setOnCheckedChangeListener(otherOnCheckedChangeListener);
                checkboxFriday.setOnCheckedChangeListener(otherOnCheckedChangeListener);
                checkboxSaturday.setOnCheckedChangeListener(otherOnCheckedChangeListener);
                checkboxSunday.setOnCheckedChangeListener(otherOnCheckedChangeListener);

                builder.setView(view);

                builder.setNegativeButton(getResources().getString(R.string.snooze_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

                builder.setPositiveButton(getResources().getString(R.string.alarms_repeating_save), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Builds the stored value in fixed weekday order. For example, Monday and
                        // Friday give "0,4", and once alone gives "once". With nothing checked the
                        // list stays empty.
                        List<String> days = new ArrayList<>();

                        // The once time is reset to 0 and committed first, so only a once
                        // selection keeps a real time; that branch writes the time for the stored
                        // hour and minute, 9:00 by default.
                        editor.putLong("alarmOnceTime" + String.valueOf(alarmIndex), 0);
                        editor.commit();

                        if (checkboxOnce.isChecked()) {
                            days.add("once");
                            Calendar onceTime = AlarmUtils.getOnceTime(pref.getInt("alarmHour" + String.valueOf(alarmIndex), 9), pref.getInt("alarmMinute" + String.valueOf(alarmIndex), 0));
                            editor.putLong("alarmOnceTime" + String.valueOf(alarmIndex), onceTime.getTimeInMillis());
                        }
                        if (checkboxMonday.isChecked()) days.add("0");
                        if (checkboxTuesday.isChecked()) days.add("1");
                        if (checkboxWednesday.isChecked()) days.add("2");
                        if (checkboxThursday.isChecked()) days.add("3");
                        if (checkboxFriday.isChecked()) days.add("4");
                        if (checkboxSaturday.isChecked()) days.add("5");
                        if (checkboxSunday.isChecked()) days.add("6");

                        // The joined days and the once time from the branch above are committed
                        // together below.
                        String joinedDays = days.stream().collect(Collectors.joining(","));
                        editor.putString("alarmRepeat" + String.valueOf(alarmIndex), joinedDays);
                        editor.commit();

                        // As after a time change, scheduling waits until the alarm has all
                        // required fields.
                        boolean isNotConfigured = AlarmUtils.isNotConfigured(getActivity().getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE), alarmIndex);
                        if (!isNotConfigured) {
                            AlarmUtils.scheduleNextAlarm(null, getActivity(), null);
                        }

                        dialog.dismiss();
                        refreshUI();
                    }
                });
                builder.show();
            }
        });

        // Turning off needs no field check: the flag is cleared and scheduling runs for the new
        // state right away.
        contOff.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();

                editor.putBoolean("alarmOnOff" + String.valueOf(alarmIndex), false);
                editor.commit();

                AlarmUtils.scheduleNextAlarm(null, getActivity(), null);
                refreshUI();
            }
        });

        contOn.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.info("AlarmFragment", "contOn");
                SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);

                // This overload of isNotConfigured takes an extra true argument. When it reports
                // missing fields, a toast asks to fill them and the alarm stays off.
                boolean isNotConfigured = AlarmUtils.isNotConfigured(pref, alarmIndex, true);
                if (isNotConfigured) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.alarms_fill_all_fields), Toast.LENGTH_LONG).show();
                    return;
                }

                SharedPreferences.Editor editor = pref.edit();
                // The once time is written again from the current hour and minute before the flag
                // is set, so turning an alarm on refreshes it.
                Calendar onceTime = AlarmUtils.getOnceTime(pref.getInt("alarmHour" + String.valueOf(alarmIndex), 9), pref.getInt("alarmMinute" + String.valueOf(alarmIndex), 0));
                editor.putLong("alarmOnceTime" + String.valueOf(alarmIndex), onceTime.getTimeInMillis());
                editor.putBoolean("alarmOnOff" + String.valueOf(alarmIndex), true);
                editor.commit();

                AlarmUtils.scheduleNextAlarm(null, getActivity(), null);
                refreshUI();
            }
        });

        // Deletion is refused when only one alarm exists; refreshUI also hides the button in that
        // case.
        buttonDelete.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.info("AlarmFragment", "buttonDelete");
                SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();

                Integer alarmCount = pref.getInt("alarmCount", 1);

                if (alarmCount == 1) return;

                new AlertDialog.Builder(getActivity())
                        .setTitle(getResources().getString(R.string.alarms_confirmation))
                        .setMessage(getResources().getString(R.string.alarms_confirmation_delete))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Shift every following alarm one position down
                                for (int i = alarmIndex; i <= alarmCount; i++) {
                                    editor.putInt("alarmStationId" + String.valueOf(i), pref.getInt("alarmStationId" + String.valueOf(i + 1), -1));
                                    editor.putString("alarmStationTitle" + String.valueOf(i), pref.getString("alarmStationTitle" + String.valueOf(i + 1), null));
                                    editor.putInt("alarmHour" + String.valueOf(i), pref.getInt("alarmHour" + String.valueOf(i + 1), 9));
                                    editor.putInt("alarmMinute" + String.valueOf(i), pref.getInt("alarmMinute" + String.valueOf(i + 1), 0));
                                    editor.putString("alarmRepeat" + String.valueOf(i), pref.getString("alarmRepeat" + String.valueOf(i + 1), null));
                                    Long alarmOnceTime = pref.getLong("alarmOnceTime" + String.valueOf(i + 1), -1);
                                    // -1 marks a missing once time, so the key is removed instead
                                    // of storing -1.
                                    if (alarmOnceTime == -1) {
                                        editor.remove("alarmOnceTime" + String.valueOf(i));
                                    } else {
                                        editor.putLong("alarmOnceTime" + String.valueOf(i), alarmOnceTime);
                                    }
                                    editor.putBoolean("alarmOnOff" + String.valueOf(i), pref.getBoolean("alarmOnOff" + String.valueOf(i + 1), false));
                                }

                                // These removes on the same editor replace the defaults the loop
                                // just put for the last slot, so the former last alarm's keys are
                                // gone after the commit.
                                editor.remove("alarmStationId" + String.valueOf(alarmCount));
                                editor.remove("alarmStationTitle" + String.valueOf(alarmCount));
                                editor.remove("alarmHour" + String.valueOf(alarmCount));
                                editor.remove("alarmMinute" + String.valueOf(alarmCount));
                                editor.remove("alarmRepeat" + String.valueOf(alarmCount));
                                editor.remove("alarmOnceTime" + String.valueOf(alarmCount));
                                editor.remove("alarmOnOff" + String.valueOf(alarmCount));

                                // pref still holds the old count until this commit, so this stores
                                // alarmCount - 1.
                                editor.putInt("alarmCount", pref.getInt("alarmCount", 1) - 1);
                                editor.commit();

                                // Deleting the last tab moves the view to the new last alarm.
                                // Otherwise the index stays and now shows the alarm that moved
                                // into that slot.
                                if (alarmIndex == alarmCount) {
                                    alarmIndex--;
                                    // The new index is saved so onStart reopens this tab.
                                    editor.putInt("alarmUiIndex", alarmIndex);
                                    editor.commit();
                                }
                                AlarmUtils.scheduleNextAlarm(null, getActivity(), null);
                                refreshUI();
                            }})
                        .setNegativeButton(android.R.string.no, null).show();
            }
        });

        // Prepare scrolling of text. Check if the alarm_line can fit the whole width of the screen with the long text.
        // If not then scroll it horizontally.
        textAlert.measure(0, 0);
        // measure(0, 0) passes unspecified size specs, so this is the width the text wants with no
        // limit from the screen.
        int width = textAlert.getMeasuredWidth();
        Logger.info("AlarmFragment", "onCreate, width=" + width);
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int displayWidth = size.x;
        Logger.info("AlarmFragment", "onCreate, displayWidth=" + displayWidth);

        // Scrolls only when that natural width is larger than the display width in pixels.
        if (displayWidth < width) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            textAlert.setLayoutParams(layoutParams);
            // The text starts 100 px right of its place and slides left over 5 s until its right
            // end is 100 px inside the screen edge, then restarts. For example, width 1500 on a
            // 1080 px display moves from 100 to -520.
            TranslateAnimation translate = new TranslateAnimation(100, - (width - displayWidth + 100), 0, 0);
            translate.setDuration(5000);
            translate.setRepeatCount(Animation.INFINITE);
            translate.setRepeatMode(Animation.RESTART);
            translate.setInterpolator(new LinearInterpolator());
            textAlert.startAnimation(translate);
        } else {
            // When the text fits, the container stacks its children vertically and the text stays
            // centered without animation.
            contAlert.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            textAlert.setLayoutParams(layoutParams);
        }

        // Updates the alarms on the UI when the refresh alarms broadcast is received.
        receiverRefreshAlarms = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.info("AlarmFragment", "__refreshAlarms__ onReceive()");

                FragmentActivity activity = getActivity();
                // Ignores broadcasts once the activity is gone or closing, since refreshUI needs
                // the activity, its toolbar and its resources.
                if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;

                refreshUI();
            }
        };

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        ((MainActivity)getActivity()).showPlayer(true);

        SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
        // Restores the tab last shown, 1 by default.
        alarmIndex = pref.getInt("alarmUiIndex", 1);
        String favorites = pref.getString("favorites", "");
        // The favorites request runs on the shared async thread pool with authentication, and its
        // page goes to UpdateList. UpdateList's Handler is created here on the thread that runs
        // onStart.
        OkHttpHandler httpClientHandlerFavorites = new OkHttpHandler<Page<Station>>(getActivity(), pref, new UpdateList(this, new Handler()), new TypeReference<Page<Station>>(){}, Page.class);
        String url = "https://api.radio-service.example/v1/user/favorites?stations=" + favorites;
        httpClientHandlerFavorites.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR
                , OkHttpParams.builder()
                .method(Method.GET)
                .url(url)
                .isAuth(true)
                .build());

        // Listen for alarm refresh broadcasts
        IntentFilter filterRefreshAlarms = new IntentFilter();
        filterRefreshAlarms.addAction("refreshAlarmsBroadcast");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiverRefreshAlarms,
                filterRefreshAlarms);

        AlarmUtils.getNextAlarm(null, getActivity(), null);

        // Show alarms and countdown
        refreshUI();
        // After this first refresh, the screen redraws every minute so time-dependent text stays
        // current.
        runAlarmUIRefreshJob(new Handler());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Save to preferences so next time it will open from here.
        SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("initPage", "alarms");
        editor.commit();
    }

    @Override
    public void onStop() {
        // Pairs with the registration in onStart.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiverRefreshAlarms);
        super.onStop();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        binding = null;
    }

    /**
     * Rebuilds the toolbar tabs and reloads every field of the current alarm from preferences. It
     * is called after edits, on refresh broadcasts, by the minute timer and from onStart.
     */
    private void refreshUI() {
        SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        Integer alarmCount = pref.getInt("alarmCount", 1);

        ((MainActivity) getActivity()).getToolbarTitle().setText("Radio Hub");
        ((MainActivity) getActivity()).getToolbarSubtitle().setText(getResources().getString(R.string.page_alarms));

        ((MainActivity) getActivity()).getToolbarCont().removeAllViews();

        // inflate alarms' menu
        LinearLayout alarmsView = (LinearLayout) getLayoutInflater().inflate( R.layout.toolbar_alarms, ((MainActivity) getActivity()).getToolbarCont(), false);
        ((MainActivity) getActivity()).getToolbarCont().addView(alarmsView);
        toolbarAlarmAlarmsCont = alarmsView.findViewById(R.id.toolbar_alarm_alarms_cont);

        // One tab per alarm, numbered 1 to alarmCount. The current tab is purple and underlined,
        // and tapping another stores it as alarmUiIndex and redraws.
        for (int i = 1; i <= alarmCount; i++) {
            LinearLayout alarmView = (LinearLayout) getLayoutInflater().inflate( R.layout.toolbar_alarms_alarm, ((MainActivity) getActivity()).getToolbarCont(), false);
            TextView textView = alarmView.findViewById(R.id.toolbar_alarm_text);
            textView.setText(i + "");
            if (i == alarmIndex) {
                textView.setTextColor(getResources().getColor(R.color.purple_700));
                textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            }
            toolbarAlarmAlarmsCont.addView(alarmView);
            // Copied into a final local so each tab's listener keeps its own number.
            final int finalI = i;
            alarmView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.info("AlarmFragment", "forward to alarm " + finalI);
                    alarmIndex = finalI;
                    editor.putInt("alarmUiIndex", alarmIndex);
                    editor.commit();
                    refreshUI();
                }
            });
        }
        // The "+" tab appears only while there are fewer than five alarms. It raises alarmCount
        // and opens the new alarm, whose fields show the defaults.
        if (alarmCount < 5) {
            LinearLayout alarmView = (LinearLayout) getLayoutInflater().inflate( R.layout.toolbar_alarms_alarm, ((MainActivity) getActivity()).getToolbarCont(), false);
            TextView textView = alarmView.findViewById(R.id.toolbar_alarm_text);
            textView.setText("+");
            toolbarAlarmAlarmsCont.addView(alarmView);
            alarmView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.info("AlarmFragment", "add alarm");
                    // The count is read again at click time instead of using the value from the
                    // enclosing refresh.
                    Integer alarmCount = pref.getInt("alarmCount", 1);
                    editor.putInt("alarmCount", alarmCount + 1);
                    editor.commit();

                    // The new alarm is the last one, so it becomes the current tab.
                    alarmIndex = alarmCount + 1;
                    editor.putInt("alarmUiIndex", alarmIndex);
                    editor.commit();
                    refreshUI();
                }
            });
        }

        // inflate alarm fields
        Integer hour = pref.getInt("alarmHour" + alarmIndex, 9);
        Integer minute = pref.getInt("alarmMinute" + alarmIndex, 0);
        // A missing time shows as 09:00, the same default the time picker starts from.
        textTime.setText(String.format(LocaleUtils.getLocale(getActivity()), "%02d", hour) + ":" + String.format("%02d", minute));

        String stationTitle = pref.getString("alarmStationTitle" + alarmIndex, getResources().getString(R.string.alarms_none));
        // A title equal to the none label, stored or defaulted, is replaced by the station shown
        // in the app or else the player's. Putting a null title removes the key, so the re-read
        // can still give the none label.
        if (stationTitle.equals(getResources().getString(R.string.alarms_none))) {
            // Fill alarm's station with current station of the player if alarm's station is not filled
            editor.putInt("alarmStationId" + alarmIndex, getUIStationId());
            editor.putString("alarmStationTitle" + alarmIndex, getUIStationTitle());
            editor.commit();
            stationTitle = pref.getString("alarmStationTitle" + alarmIndex, getResources().getString(R.string.alarms_none));
        }
        textStation.setText(stationTitle);

        String repeat = pref.getString("alarmRepeat" + alarmIndex, "once");
        // AlarmUtils.getDaysText turns the stored value into the summary using DAYS_MAP and the
        // none and once labels.
        String daysText = AlarmUtils.getDaysText(repeat, DAYS_MAP, getResources().getString(R.string.alarms_none), getResources().getString(R.string.alarms_once));
        textRepeat.setText(daysText);

        // runAlarmUIRefreshJob recomputes this text every minute.
        String alarmText = AlarmUtils.whenXAlarm(null, getActivity(), null, alarmIndex);
        textWhen.setText(alarmText);

        // Alarms count as off until turned on.
        Boolean onOff = pref.getBoolean("alarmOnOff" + alarmIndex, false);
        Logger.info("AlarmFragment", "refreshUI(), alarmIndex = " + alarmIndex + ", onOff = " + onOff);
        // The active side of the on/off switch gets the filled background and white text; the
        // other side gets no background and grey text.
        if (onOff) {
            contOff.setBackground(null);
            textOff.setTextColor(getResources().getColor(R.color.grey_50));
            contOn.setBackgroundResource(R.drawable.alarm_line_on_background);
            textOn.setTextColor(getResources().getColor(R.color.white));
        } else {
            contOff.setBackgroundResource(R.drawable.alarm_line_off_background);
            textOff.setTextColor(getResources().getColor(R.color.white));
            contOn.setBackground(null);
            textOn.setTextColor(getResources().getColor(R.color.grey_50));
        }

        buttonDelete.setVisibility(alarmCount == 1 ? View.GONE : View.VISIBLE);
    }


    /**
     * Prefers the station shown in the app (uiStationId) over the player's; returns -1 when
     * neither key exists.
     */
    private Integer getUIStationId() {
        SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
        if (pref.contains("uiStationId")) {
            return pref.getInt("uiStationId", -1);
        }
        else {
            return pref.getInt("playerStationId", -1);
        }
    }

    /**
     * Same order as getUIStationId, returning null when neither title exists.
     */
    private String getUIStationTitle() {
        SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
        if (pref.contains("uiStationTitle")) {
            return pref.getString("uiStationTitle", null);
        }
        else {
            return pref.getString("playerStationTitle", null);
        }
    }

    /**
     * Lets the user pick one of the given stations for the current alarm. A tap only marks a row;
     * the positive button saves the marked station's id and title.
     */
    private void showStationDialog(List<Station> stations) {
        if (getActivity() == null) {
            return;
        }

        // Custom adapter
        final AlarmAdapter alarmAdapter = new AlarmAdapter(getActivity(), stations);

        // setup the alert builder
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getResources().getString(R.string.alarms_select_station));

        // position of the selected station, -1 if none
        final Holder<Integer> positionHolder = new Holder<>(-1);

        builder.setNegativeButton(getResources().getString(R.string.snooze_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(getResources().getString(R.string.alarms_select), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Logger.info("AlarmFragment", "snooze(), which1=" + which);
                Logger.info("AlarmFragment", "snooze(), sel2=" + ((AlertDialog) dialog).getListView().getSelectedItemPosition());
                Logger.info("AlarmFragment", "snooze(), pos3=" + positionHolder.getValue());

                // Pressing select before tapping any row closes the dialog without changes.
                if (positionHolder.getValue() == -1) {
                    dialog.dismiss();
                    return;
                }

                SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                // The position indexes the same list given to the adapter, so it names the tapped
                // station.
                editor.putInt("alarmStationId" + String.valueOf(alarmIndex), stations.get(positionHolder.getValue()).getId());
                editor.putString("alarmStationTitle" + String.valueOf(alarmIndex), stations.get(positionHolder.getValue()).getTitle());
                editor.commit();

                // Scheduling waits until the alarm is fully configured, as in the other editors.
                boolean isNotConfigured = AlarmUtils.isNotConfigured(pref, alarmIndex);
                if (!isNotConfigured) {
                    AlarmUtils.scheduleNextAlarm(null, getActivity(), null);
                }

                dialog.dismiss();
                refreshUI();
            }
        });

        // The adapter is set with an empty listener only to fill the list; the item listener that
        // matters is installed after show.
        builder.setAdapter(alarmAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        // create and show the alert dialog
        AlertDialog dialog = builder.show();

        // This replaces the listener AlertDialog put on its list, so tapping a row only records
        // and highlights it instead of closing the dialog.
        dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

            private View previousView;
            // 0 is transparent and clears the earlier row's highlight; the selected row gets an
            // opaque purple ARGB color.
            private int colorOrg = 0;
            private int colorSelected = 0xFF6200EE;

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                positionHolder.setValue(position);

                // Only one row stays highlighted: the previously tapped row is reset before the
                // new one is colored.
                if (previousView != null) {
                    previousView.setBackgroundColor(colorOrg);
                }

                view.setBackgroundColor(colorSelected);
                previousView = view;
            }
        });
    }

    /**
     * Reposts itself every 60 seconds while the fragment is active and visible. The first failed
     * check ends the chain, and nothing restarts it until the next onStart.
     */
    private void runAlarmUIRefreshJob(Handler timeHandler) {
        timeHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!UIUtils.isFragmentInactive(AlarmFragment.this) && isVisible()) {
                    refreshUI();
                    runAlarmUIRefreshJob(timeHandler);
                }
            }
        }, 60000);
    }

    /**
     * Receives the favorites page from OkHttpHandler and stores its station list encrypted for the
     * station picker. It is static, so it reaches the fragment only through its field.
     */
    private static class UpdateList implements UpdateUI<Page<Station>> {

        private AlarmFragment fragment;
        private Handler handler;

        public UpdateList(AlarmFragment fragment, Handler handler) {
            this.fragment = fragment;
            this.handler = handler;
        }

        @Override
        public void update(Page<Station> stations) {
            // Skips caching when the fragment is no longer active, since the preferences are
            // reached through its activity.
            if (UIUtils.isFragmentInactive(fragment)) return;

            Logger.info("AlarmFragment", "UpdateList.update(), stationPage=" + SerializationUtils.serializeSafe(fragment.getActivity(), stations));

            SharedPreferences pref = fragment.getActivity().getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();

            String username = pref.getString("username", null);

            try {
                // Encrypts with the same username and "rh" plus maker inputs that the station
                // click decrypts with. On failure the previous cache stays unchanged.
                editor.putString("cacheFavorites", EncryptUtils.encrypt(username, "rh" + Build.MANUFACTURER, SerializationUtils.serialize(stations.getContent())));
                editor.commit();
            } catch (GeneralSecurityException | IOException e) {
                Logger.error(fragment.getActivity(), "FavoritesFragment", e.getMessage(), e);
            }
        }

        @Override
        public Handler getHandler() {
            return handler;
        }

        @Override
        public Context getApplicationContext() {
            return fragment.getActivity().getApplicationContext();
        }
    }
}
