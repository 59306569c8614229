/*
 * Shows a full-screen alert for one reminder over the lock screen and plays its alarm sound when
 * the settings allow it. onCreate reads the title, row ID, repeat index and priority from the
 * intent and wires the dismiss, snooze and mute controls. onStart decides whether sound is wanted,
 * from the DND preference, the per-priority reminder setting and the ringer and alarm volume. It
 * then starts a looping MediaPlayer on the alarm stream, or falls back to the default alarm
 * Ringtone. The fields ringtone, mediaPlayer and stopTimer are shared by these paths, and
 * stopAllSound silences both sources on stop, destroy, snooze, dismiss, mute and volume or power
 * keys. Snooze opens ActivityAlertSnooze, and a RESULT_OK from it finishes this alert.
 */
package com.renromex.eventcalendar.activities;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renromex.eventcalendar.R;
import com.renromex.eventcalendar.logging.FileLogger;
import com.renromex.eventcalendar.notifications.AlertStatus;
import com.renromex.eventcalendar.util.EventUtils;
import com.renromex.eventcalendar.util.PreferencesManager;

import java.io.IOException;

public class ActivityAlert extends Activity {
	private static final String TAG = ActivityAlert.class.getSimpleName();

	/**
	 * Shown in the title view and forwarded to the snooze screen; getStringExtra returns null when
	 * the extra is absent, so this can be null after onCreate.
	 */
	private String title = "";
	/**
	 * Default 3; picks which per-priority settings (sound enabled, duration, ringtone) onStart
	 * uses.
	 */
	private int priority;
	private Ringtone ringtone = null;
	private MediaPlayer mediaPlayer = null;
	/**
	 * The single pending auto-stop timer, kept so a new schedule can cancel the previous one.
	 */
	private CountDownTimer stopTimer = null;

	/**
	 * -1 when the extra is missing; cast to int, it is also the notification ID cleared on
	 * dismiss.
	 */
	private long alertRowId;
	/**
	 * Nonzero marks a repeating event, which shows the repeat icon; it is forwarded to the snooze
	 * screen.
	 */
	private int repeatIndex = 0;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A partial wake lock is taken only when AlertStatus.alertShowing is false, keeping the
		// CPU awake while the screen is set up; it is released at the end of onCreate.
		WakeLock wakelock = null;
		if (!AlertStatus.alertShowing) {
			PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakelock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
			wakelock.acquire();
		}
		
		// Must come before setContentView, or the window feature can no longer be requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// These flags let the alert wake the screen and appear above the keyguard.
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				);

		setContentView(R.layout.alert);
		// Touches outside the dialog don't close it, so only dismiss, snooze or back end the
		// alert.
		setFinishOnTouchOutside(false);

		try {
			Intent i = getIntent();
			title = "";
			priority = 3;
			title = i.getStringExtra("ALERT_TITLE");
			alertRowId = i.getLongExtra("ALERT_ROW_ID", -1);
			repeatIndex = i.getIntExtra("ALERT_REPEAT_INDEX", 0);
			priority = i.getIntExtra("notification_priority", 3);

			FileLogger.logMessage(TAG, "onCreate", title);
		} catch (Exception ex) {
			ex.printStackTrace();
			FileLogger.logThrowable(TAG, "onCreate", ex);
		}

		// A repeat index of 0 means the event does not repeat, and the icon stays as laid out.
		if (repeatIndex != 0) {
			ImageView repeatIconAlert = (ImageView) findViewById(R.id.repeatIconAlert);
			repeatIconAlert.setVisibility(View.VISIBLE);
		}

		TextView tv = (TextView) findViewById(R.id.alert_title);
		tv.setText(title);

		RelativeLayout dismiss = (RelativeLayout) findViewById(R.id.rlBtnDismiss);
		RelativeLayout snooze = (RelativeLayout) findViewById(R.id.rlBtnSnooze);

		dismiss.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissAlert();
			}
		});

		snooze.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ActivityAlert.this, ActivityAlertSnooze.class);
				intent.putExtra("ALERT_TITLE", title);
				intent.putExtra("ALERT_ROW_ID", alertRowId);
				intent.putExtra("ALERT_REPEAT_INDEX", repeatIndex);

				// Request code 14; onActivityResult ignores the code and finishes on RESULT_OK.
				startActivityForResult(intent, 14);
				FileLogger.logMessage(TAG, "snooze.setOnClickListener", "stopping MediaPlayer");
				// The sound stops as soon as the snooze screen opens, even if the user then backs
				// out of it.
				stopAllSound();
			}
		});

		ImageView muteIconAlert = (ImageView) findViewById(R.id.muteIconAlert);
		muteIconAlert.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				stopAllSound();
			}
		});

		if (wakelock != null && wakelock.isHeld()) {
			wakelock.release();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Leaving the foreground silences the alarm; onStart can start it again when the alert
		// becomes visible.
		stopAllSound();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		stopAllSound();
	}

	@Override
	protected void onStart() {
		super.onStart();

		FileLogger.logMessage(TAG, "onStart", title);

		PreferencesManager preferences = PreferencesManager.getInstance(this);
		boolean outsideDndWindow = true;

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// With prefDND off, outsideDndWindow stays true and the DND window is never consulted.
		if (settings.getBoolean("prefDND", false)) { // check whether we need to observe DND settings
			outsideDndWindow = !preferences.isInDndWindow(); // if yes, play audio only if we are NOT within the DND
																// window
		}

		if (outsideDndWindow) { // if we are outside of the DND window
			boolean alarmSound = preferences.isReminder4Enabled(this.priority);

			FileLogger.logMessage(TAG, "onStart", "AlarmSound = " + alarmSound);

			boolean isAlarmPlaying = isAlarmPlaying();
			FileLogger.logMessage(TAG, "onStart", "isAlarmPlaying=" + isAlarmPlaying);

			// When a source is already playing, onStart changes nothing, so a second start can't
			// stack another player.
			if (!isAlarmPlaying) {
				boolean isVibrateMode = false;
				boolean isRingerSilent = false;
				boolean isAlarmSilent = false;

				AudioManager audio = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);

				if (audio != null) {
					int ringerMode = audio.getRingerMode();
					int volume = audio.getStreamVolume(AudioManager.STREAM_ALARM);

					FileLogger.logMessage(TAG, "onStart", "volume alarm=" + volume);

					// An alarm-stream volume of 0 counts as silent, just like a silent or vibrate
					// ringer.
					if (volume == 0) {
						isAlarmSilent = true;
					}
					isRingerSilent = (ringerMode == AudioManager.RINGER_MODE_SILENT);
					isVibrateMode = (ringerMode == AudioManager.RINGER_MODE_VIBRATE);

					FileLogger.logMessage(TAG, "onStart", "isRingerSilent|isRingerVibrate|isAlarmSilent = "
							+ isAlarmSilent + "|" + isRingerSilent + "|" + isVibrateMode);

					boolean showWarning = (isRingerSilent || isVibrateMode || isAlarmSilent);

					// Called whenever AudioManager is available; with no silent condition it hides
					// the warning text.
					showVolumeWarning(isAlarmSilent, isRingerSilent, isVibrateMode);

					// Any silent condition turns off sound even when the reminder has it enabled;
					// the warning explains why.
					if (showWarning) {
						alarmSound = false;
					}
				}

				if (alarmSound && !isAlarmPlaying()) {
					// A stopped but unreleased source left from an earlier start is released
					// before a new one is made.
					if (ringtone != null || mediaPlayer != null) {
						stopAllSound();
					}

					// The preference is in minutes, e.g. 2 gives 60 * 1000 * 2 = 120000 ms before
					// the auto-stop.
					long duration = 60 * 1000 * preferences.getReminderDuration(this.priority);
					Uri uri = preferences.getRingtoneUri(this, this.priority);
					playAlarm(duration, uri);
				}
			}
		}
	}

	/**
	 * Playback and the stop timer begin in the prepared callback; any exception while setting up
	 * the player falls back to the default alarm ringtone with the same duration.
	 */
	private void playAlarm(final long duration, Uri uri) {
		
		FileLogger.logInfo(TAG, "URI = " + uri.toString());

		mediaPlayer = new MediaPlayer();
		try {
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
			mediaPlayer.setDataSource(this, uri);
			// Looping keeps the sound going until the stop timer or the user ends it.
			mediaPlayer.setLooping(true);
			mediaPlayer.setOnPreparedListener(new OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					FileLogger.logMessage(TAG, "onStart", "setOnPreparedListener called");
					// stopAllSound may already have nulled mediaPlayer before this callback runs,
					// hence the null check.
					if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
						FileLogger.logMessage(TAG, "onStart", "Playing Media");
						mediaPlayer.start();

						// schedule a stop
						scheduleStopTimer(duration);
					}
				}
			});
			mediaPlayer.prepare();
		} catch (IOException e) {
			FileLogger.logThrowable(TAG, "play media ioEx> ", e);
			playRingtone(duration);
		} catch (Exception ex) {
			FileLogger.logThrowable(TAG, "play media Ex> ", ex);
			playRingtone(duration);
		}
	}

	/**
	 * Only one reason is shown, checked in order: alarm volume zero, then silent ringer, then
	 * vibrate; the msgNoAlertSound text is appended. A layout without the view skips all of this.
	 */
	private void showVolumeWarning(boolean isAlarmSilent, boolean isRingerSilent, boolean isVibrateMode) {
		TextView tvAlertVolumeWarning = (TextView) findViewById(R.id.alert_volume_warning);
		if (tvAlertVolumeWarning != null) {
			boolean show = (isRingerSilent || isVibrateMode || isAlarmSilent);
			if (!show) {
				tvAlertVolumeWarning.setVisibility(View.GONE);
			} else {
				Resources res = getResources();
				String continueMsg = res.getString(R.string.msgNoAlertSound);
				String message = "";

				if (isAlarmSilent) {
					message = res.getString(R.string.msgAlarmVolume);
				} else if (isRingerSilent) {
					message = res.getString(R.string.msgRingerOff);
				} else if (isVibrateMode) {
					message = res.getString(R.string.msgVibrateMode);
				}

				tvAlertVolumeWarning.setVisibility(View.VISIBLE);
				tvAlertVolumeWarning.setText(message + " " + continueMsg);
			}
		}
	}

	/**
	 * Stops and releases the failed MediaPlayer first, then plays the default alarm sound; a
	 * failure here is only logged and the alert stays silent.
	 */
	private void playRingtone(long duration) {
		FileLogger.logMessage(TAG, "handleMediaError", "stopping MediaPlayer");
		stopAllSound();
		try {
			Uri defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);

			ringtone = RingtoneManager.getRingtone(ActivityAlert.this, defaultUri);
			ringtone.play();

			scheduleStopTimer(duration);

		} catch (Exception ex) {
			FileLogger.logThrowable(TAG, "play media via ringtone > ", ex);
			ex.printStackTrace();
		}
	}

	/**
	 * The 2 s ticks do nothing; only onFinish matters, and it stops all sound after duration ms. A
	 * timer left from an earlier start is cancelled, so it can't cut the new sound short.
	 */
	private void scheduleStopTimer(long duration) {
		if (stopTimer != null) {
			stopTimer.cancel();
		}
		CountDownTimer cdt = new CountDownTimer(duration, 2000) {

			@Override
			public void onTick(long millisUntilFinished) {

			}

			@Override
			public void onFinish() {
				FileLogger.logMessage(TAG, "startCountDownTimer", "stopping MediaPlayer");
				stopAllSound();
			}
		};

		stopTimer = cdt;
		cdt.start();
	}

	/**
	 * Can be called any number of times. Each source is stopped only while it is playing; the
	 * MediaPlayer is released, playing or not, and nulled so later calls skip it.
	 */
	private void stopAllSound() {
		try {
			// The ringtone is stopped but kept, so isAlarmPlaying keeps reporting false for it
			// afterwards.
			if (ringtone != null && ringtone.isPlaying()) {
				FileLogger.logMessage(TAG, "stopMediaPlayer", "stopping ringTone");
				ringtone.stop();
			}

			if (mediaPlayer != null) {
				FileLogger.logMessage(TAG, "stopMediaPlayer", "stopping MediaPlayer");
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
				}
				// reset then release frees the native player, and the null lets the prepared
				// callback and later calls skip it.
				mediaPlayer.reset();
				mediaPlayer.release();
				mediaPlayer = null;
			}
		} catch (Exception ex) {
			FileLogger.logInfo(TAG, "Stopping Media Player > " + ex.toString());
			ex.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Any result other than RESULT_OK, such as backing out of the snooze screen, leaves the
		// alert open.
		switch (resultCode) {
		case Activity.RESULT_OK:
			finish();
			break;
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean ret = false;

		// Routing back through onBackPressed also dismisses the alert.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			onBackPressed();
			ret = true;
		} else {
			ret = super.onKeyUp(keyCode, event);
		}

		return ret;
	}

	@Override
	public void onBackPressed() {
		// dismissAlert clears the notification and boot-list entry before the default back
		// handling runs.
		dismissAlert();
		super.onBackPressed();
	}

	private void dismissAlert() {
		NotificationManager mNotificationMgr = (NotificationManager) getSystemService(Activity.NOTIFICATION_SERVICE);
		// The row ID narrowed to int is the same ID used for the notification and the boot-list
		// entry.
		int notificationId = (int) (alertRowId);
		mNotificationMgr.cancel(notificationId);

		FileLogger.logMessage(TAG, "dismissAlert", "Clearing notification ID = " + notificationId);

		EventUtils.getInstance().removeFromBootList(this, notificationId);

		FileLogger.logMessage(TAG, "dismissAlert", "stopping MediaPlayer");
		stopAllSound();
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		FileLogger.logMessage(TAG, "onKeyDown", "keyCode : " + keyCode);

		// Hardware volume, mute and power keys silence the alarm without dismissing it.
		if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode || KeyEvent.KEYCODE_VOLUME_UP == keyCode
				|| KeyEvent.KEYCODE_VOLUME_MUTE == keyCode || KeyEvent.KEYCODE_POWER == keyCode) {
			FileLogger.logMessage(TAG, "onKeyDown", "stopping MediaPlayer");
			stopAllSound();
		}

		// Returns true for every key, so no key-down reaches the default handling; back is acted
		// on in onKeyUp.
		return true;
	}

	/**
	 * True if either the ringtone or the media player is currently playing.
	 */
	private boolean isAlarmPlaying() {
		return ((ringtone != null && ringtone.isPlaying()) || (mediaPlayer != null && mediaPlayer.isPlaying()));
	}

}
