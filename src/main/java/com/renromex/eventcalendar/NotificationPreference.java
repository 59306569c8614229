/*
 * Dialog preference that edits the notification options of one reminder type: popup, sound,
 * vibration, and a custom alarm with its ringtone and a duration in minutes. The preference key
 * picks the type index. onBindDialogView loads the stored values into the views and wires click
 * handlers that keep the options consistent, and onDialogClosed writes them back only on a
 * positive result. The context must be an ActivitySettings, because the constructor casts it and
 * the ringtone row calls back into it to pick a ringtone.
 */
package com.renromex.eventcalendar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.DialogPreference;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renromex.eventcalendar.activities.ActivitySettings;
import com.renromex.eventcalendar.logging.FileLogger;
import com.renromex.eventcalendar.settings.AppSettings;
import com.renromex.eventcalendar.util.MinMaxInputFilter;
import com.renromex.eventcalendar.util.PreferencesManager;

public class NotificationPreference extends DialogPreference {

    private static final String TAG = NotificationPreference.class.getSimpleName();
    /**
     * Host activity cast from the constructor's context; the ringtone row uses it to start
     * picking.
     */
    private ActivitySettings settingsActivity;
    private CheckBox alarmCheckBox;
    private TextView alarmFileView;
    private TextView durationView;


    private EditText durationEdit;
    private CheckBox popupCheckBox;
    private CheckBox soundCheckBox;
    private CheckBox vibrateCheckBox;
    private LinearLayout popupLayout;
    private LinearLayout soundLayout;
    private LinearLayout vibrateLayout;
    private LinearLayout alarmLayout;
    private RelativeLayout durationLayout;
    private LinearLayout alarmFileLayout;

    private Uri ringtoneUri;

    /**
     * Separators around the ringtone and duration rows; they are shown and hidden together with
     * those rows.
     */
    private View separatorView4;
    private View separatorView5;

    public NotificationPreference(final Context context, AttributeSet attrs) {
        super(context, attrs);
        // A context that is not an ActivitySettings makes this cast throw ClassCastException.
        settingsActivity = (ActivitySettings) context;
        setDialogLayoutResource(R.layout.notification_preference);

    }

    @Override
   protected View onCreateDialogView(){
        return super.onCreateDialogView();
    }

    @Override
    protected void onBindDialogView(final View view) {

        final PreferencesManager prefs = PreferencesManager.getInstance(getContext());

        final int type = getAlarmTypeIndex();

        final boolean popup = prefs.isReminder1Enabled(type);
        final boolean sound = prefs.isReminder2Enabled(type);
        final boolean vibrate = prefs.isReminder3Enabled(type);
        final boolean hasAlarm = prefs.isReminder4Enabled(type);
        ringtoneUri = prefs.getRingtoneUri(getContext(), type);
        String ringtoneTitle = prefs.getRingtoneTitle(getContext(), type);

        // Captured once at bind time; the duration listeners below always redisplay this stored
        // value in the label, not the typed one.
        final int duration = prefs.getReminderDuration(type);

        // 1-й элемент: Появится всплывающее окно
        popupLayout = (LinearLayout) view.findViewById(R.id.prefPopup);
        popupCheckBox = (CheckBox) view.findViewById(R.id.cbPrefPopup);
        popupCheckBox.setChecked(popup);
        // Unchecking popup also clears and hides the custom alarm, because setAlarmVisibility
        // forces popup on whenever the alarm rows are shown.
        popupLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleCheckBox(popupCheckBox);
                if (!popupCheckBox.isChecked()) {
                    disableAlarm(prefs, type);
                }
            }
        });

        // 2-й упрощенный: Произойдет звуковое оповещение
        soundLayout = (LinearLayout) view.findViewById(R.id.prefSound);
        soundCheckBox = (CheckBox) view.findViewById(R.id.cbPrefSound);
        soundCheckBox.setChecked(sound);
        soundLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleCheckBox(soundCheckBox);

                    // Any click on the sound row, checking or unchecking, clears the custom alarm.
                    // With the alarm row's handler below, this keeps sound and the custom alarm
                    // from being on together.
                    disableAlarm(prefs, type);
            }
        });

        // 3-й упрощенный: Произойдет вибрация
        vibrateLayout = (LinearLayout) view.findViewById(R.id.prefVibrate);
        vibrateCheckBox = (CheckBox) view.findViewById(R.id.cbPrefVibrate);
        vibrateCheckBox.setChecked(vibrate);
        // Vibration toggles on its own and affects no other option.
        vibrateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleCheckBox(vibrateCheckBox);
            }
        });

        // 4-й упрощенный: Сработает настраиваемый сигнал
        alarmLayout = (LinearLayout) view.findViewById(R.id.prefAlarm);
        alarmCheckBox = (CheckBox) view.findViewById(R.id.cbPrefAlarm);
        alarmCheckBox.setChecked(hasAlarm);
        alarmLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                toggleCheckBox(alarmCheckBox);

                // Showing the alarm rows also checks popup and reloads the stored ringtone title
                // and duration into them.
                setAlarmVisibility(getContext(), prefs, type, alarmCheckBox.isChecked());

                // Turning the alarm on clears sound; this mirrors the sound row clearing the
                // alarm.
                if (alarmCheckBox.isChecked()) {
                    soundCheckBox.setChecked(false);
                }
            }
        });

        separatorView4 = view.findViewById(R.id.separator_popup_4);
        separatorView5 = view.findViewById(R.id.separator_popup_5);

        // 5-й элемент: Нажмите, чтобы выбрать файл
        alarmFileView = (TextView) view.findViewById(R.id.tvPrefAlarmFile);
        alarmFileView.setText(ringtoneTitle);

        // 6-й элемент: Продолжительность напоминания в минутах.
        durationView = (TextView) view.findViewById(R.id.tvPrefAlarmDuration);
        // de это поле ввода будет использоваться для ввода продолжительности напоминания в минутах
        durationEdit = (EditText) view.findViewById(R.id.etPrefAlarmDuration);

        // Typed durations are limited by MinMaxInputFilter with bounds 1 and 60.
        durationEdit.setFilters(new InputFilter[]{new MinMaxInputFilter(1, 60)});
        durationEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // Losing focus switches the row back from the editor to the read-only label.
                if (!hasFocus) {
                    updateDurationField(true, duration);

                }

            }
        });

        // The duration row starts in label mode.
        updateDurationField(true, duration);

        // Переключение между текстом и полем ввода
        durationLayout = (RelativeLayout) view.findViewById(R.id.prefAlarmDuration);
        durationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A click flips the row: if the label is showing, open the editor; otherwise go
                // back to the label.
                if (durationView.isShown()) {
                    updateDurationField(false, duration);

                } else {
                    updateDurationField(true, duration);

                }
            }
        });

        // 7-й элемент: выбор мелодии сигнала
        alarmFileLayout = (LinearLayout) view.findViewById(R.id.prefAlarmFile);
        alarmFileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ringtone picking is handed to the host activity with this type index.
                settingsActivity.pickRingtone(type);
            }
        });

        // Runs after all views are looked up, because it touches the file row, the duration row,
        // both separators and the popup checkbox.
        setAlarmVisibility(getContext(), prefs, type, hasAlarm);

        super.onBindDialogView(view);
    }

    /**
     * Switches the duration row between a label and an editor. In label mode a duration of 1 gives
     * "1 " plus the singular unit, 5 gives the plural unit, and 0 or less gets no unit, so 0 shows
     * as "0 ". In editor mode it fills in the number, focuses the editor and asks the window to
     * show the soft keyboard.
     */
    private void updateDurationField(boolean isTextField, int duration) {
        FileLogger.logInfo(TAG, "TextField ="+isTextField);
        if (isTextField) {
            Resources res = getContext().getResources();

            durationEdit.setVisibility(View.GONE);
            String minutesText = "";
            if(duration > 0) {
                minutesText = duration == 1? res.getString(R.string.labMinute):res.getString(R.string.labMinutes);
            }

            String text = duration + " "  + minutesText;

            durationView.setText(text);
            durationView.setVisibility(View.VISIBLE);


        } else {
            durationView.setVisibility(View.GONE);

            durationEdit.setText(duration+"");
            durationEdit.setVisibility(View.VISIBLE);
            durationEdit.requestFocus();
            ((Activity)getContext()).getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

    }

    /**
     * Flips the checkbox, the same as setChecked(!isChecked()).
     */
    private void toggleCheckBox(CheckBox chk) {

        if (chk.isChecked()) {
            chk.setChecked(false);
        } else {
            chk.setChecked(true);
        }
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {

        // On cancel nothing is saved and the checkbox changes are dropped.
        if (positiveResult) {
            PreferencesManager prefs = PreferencesManager.getInstance(getContext());

            int index = getAlarmTypeIndex();

            boolean hasAlarm = alarmCheckBox.isChecked();
            // Defaults to 5 minutes, which is kept when the alarm is off or the text does not
            // parse, e.g. empty. The editor's text is read even if it was never opened, because
            // setAlarmVisibility fills it with the stored duration.
            int duration = 5;
            if (hasAlarm) {
                String buff = durationEdit.getText().toString();
                try {
                    duration = Integer.parseInt(buff);
                } catch (NumberFormatException e) {
                    FileLogger.logThrowable(TAG, "onDialogClosed", e);
                    e.printStackTrace();
                }
            }

            // The ringtone is read back from preferences, where saveRingtone has already stored
            // any new pick, and is saved again unchanged.
            ringtoneUri = prefs.getRingtoneUri(getContext(), index);
            String ringtoneUriString = ringtoneUri.toString();
            prefs.saveNotificationSettings(index, popupCheckBox.isChecked(), soundCheckBox.isChecked(), vibrateCheckBox.isChecked(),hasAlarm, duration,
                ringtoneUriString);
        }
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // The listener returns false for every key, so it consumes none and all keys keep their
        // default dialog handling.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                return false;
            }
        });
    }

    /**
     * Maps the key to a type index: the first, second and third entries of AppSettings.prefKeys[0]
     * give 3, 2 and 1, and any other key also gives 3.
     */
    private int getAlarmTypeIndex() {
        // отделить запись типа от ключа
        String key = getKey();
        int type = 3;

        if (key.equals(AppSettings.prefKeys[0][0])) {
            type = 3;
        } else if (key.equals(AppSettings.prefKeys[0][1])) {
            type = 2;
        } else if (key.equals(AppSettings.prefKeys[0][2])) {
            type = 1;
        }
        return type;
    }

    /**
     * Unchecks the custom alarm and hides its ringtone and duration rows.
     */
    private void disableAlarm(PreferencesManager prefs, int type) {
        alarmCheckBox.setChecked(false);
        setAlarmVisibility(getContext(), prefs, type, false);
    }

    /**
     * When enabled it refreshes and shows the ringtone and duration rows and the separators, and
     * forces popup on. When disabled it only hides them and leaves popup as it was.
     */
    private void setAlarmVisibility(Context context, PreferencesManager prefs, int type, boolean enabled) {

        if (enabled) {
            String ringtoneTitle = prefs.getRingtoneTitle(context, type);
            int duration = prefs.getReminderDuration(type);

            alarmFileView.setText(ringtoneTitle);
            alarmFileLayout.setVisibility(View.VISIBLE);

            durationEdit.setText(duration+"");
            durationLayout.setVisibility(View.VISIBLE);

            popupCheckBox.setChecked(true);

            separatorView4.setVisibility(View.VISIBLE);
            separatorView5.setVisibility(View.VISIBLE);

        } else {
            alarmFileLayout.setVisibility(View.GONE);
            durationLayout.setVisibility(View.GONE);

            separatorView4.setVisibility(View.GONE);
            separatorView5.setVisibility(View.GONE);
        }
    }

    /**
     * Stores the pick at once, not on dialog OK, so the new ringtone is kept even if the dialog is
     * later cancelled.
     */
    public void saveRingtone(int type, Uri uri) {
        ringtoneUri = uri;
        PreferencesManager prefs = PreferencesManager.getInstance(getContext());
        prefs.setRingtone(type, uri.toString());

        // The title view exists only once the dialog has been bound; before that only the
        // preference is updated.
        if (alarmFileView != null) {
            Ringtone ringtone = RingtoneManager.getRingtone(getContext(), uri);
            String filename = ringtone.getTitle(getContext());
            alarmFileView.setText(filename);
        }
    }
}
