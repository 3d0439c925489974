package com.syronor.minder.Main.UI;

import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.syronor.minder.Main.UI.AlarmActivities.Listeners.CancelAlarm;
import com.syronor.minder.Main.UI.AlarmActivities.Listeners.SendImmediately;
import com.syronor.minder.R;
import com.syronor.minder.Utilities.Connection.Alarms.Tasks.PendingAlarmTasks;
import com.syronor.minder.Utilities.Settings;
import com.syronor.utilities.loggerUtility.Logger;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Countdown shown before an alarm is sent. At zero the alarm goes out; the user can also send now
 * or cancel. The state is static, so it outlives a recreated activity.
 */
public class SplashCountdownActivity extends AppCompatActivity {

	/**
	 * Seconds left on the countdown. It stays -1 until set from settings or restored state, and
	 * the alarm is sent only when it reaches exactly 0.
	 */
	private static int CurrentTimeRemaining = -1;
	private static final String SavedInstanceCurrentTimeKey = "SavedInstanceCurrentTimeKey";
	private static ProgressBar barTimer;
	private static TextView TimerTextView;
	private static ExecutorService TimerThread;
	private static TextView GPSAccuracyTextView;
	private static PendingAlarmTasks pendingAlarmTasks;
	private static TextView StatusTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash_countdown);
		// A timer still running belongs to the instance this one replaces, e.g. before a rotation:
		// it is stopped, so this instance's own timer counts on, sends and closes this screen.
		StopTimers();
		TimerThread = Executors.newSingleThreadExecutor();
		SetupUI(savedInstanceState);

		if (savedInstanceState == null) {
			// Fresh start, so any previous alarm tasks are discarded.
			pendingAlarmTasks = null;
		}
		// Runs after the fresh-start reset, so a fresh start builds new tasks while a recreation
		// keeps the existing ones.
		RegisterAlarm();
		// start the timer.
		StartTimer();
	}

	private void SetupUI(Bundle savedInstanceState) {
		StatusTextView = findViewById(R.id.AlarmProcess);

		// Parent activity passes in the details of the alarm.
		Bundle parameters = getIntent().getExtras();

		if (parameters != null) {
			if (parameters.containsKey("type")) {
				TextView tv = findViewById(R.id.AlarmTypeTitle);
				if (tv != null) {
					tv.setText(parameters.getString("type"));
				}
			}
			// Setup the initial time to wait.
			Settings settings = new Settings(this);
			int timeToWaitBeforeSendingAlarm = settings.getAlarmSplashDuration();
			TimerTextView = findViewById(R.id.TimerTextView);
			if (TimerTextView != null) {
				TimerTextView.setText(String.valueOf(timeToWaitBeforeSendingAlarm));
				// The saved count is taken here, before the timer starts: onRestoreInstanceState runs
				// only after onCreate, and in a new process the count would still be -1.
				if (savedInstanceState != null && savedInstanceState.containsKey(SavedInstanceCurrentTimeKey)) {
					CurrentTimeRemaining = savedInstanceState.getInt(SavedInstanceCurrentTimeKey);
					TimerTextView.setText(String.valueOf(CurrentTimeRemaining));
				} else {
					CurrentTimeRemaining = timeToWaitBeforeSendingAlarm;
				}
			}
			barTimer = findViewById(R.id.barTimer);
			if (barTimer != null) {
				// The bar's maximum is the full duration and its progress is the seconds left.
				// With 10 seconds, after 3 ticks it shows 7 of 10.
				barTimer.setMax(timeToWaitBeforeSendingAlarm);
			}
			GPSAccuracyTextView = findViewById(R.id.GPSAccuracyTextView);
			if (GPSAccuracyTextView != null) {
				GPSAccuracyTextView.setText(String.format(Locale.getDefault(), getString(R.string.CurrentAccuracy), "No GPS Lock."));
			}
		}
		ImageButton imageButton = findViewById(R.id.SendAlarmImmediately);
		if (imageButton != null) {
			imageButton.setOnClickListener(new SendImmediately(this));
		}
		imageButton = findViewById(R.id.CancelAlarmSend);
		if (imageButton != null) {
			imageButton.setOnClickListener(new CancelAlarm(this));
		}
		TextView tv = findViewById(R.id.splash_connection_status_textview);
		if (tv != null && getIntent() != null) {
			Settings currentSettings = new Settings(this);
			boolean isConnected = currentSettings.getIsConnected();
			Logger.LogVerbose("Connection: " + isConnected);
			if (isConnected) {
				tv.setText(R.string.OnlineText);
				tv.setTextColor(ContextCompat.getColor(this, R.color.PrimaryButton));
			} else {
				tv.setTextColor(ContextCompat.getColor(this, R.color.Panic));
				tv.setText(R.string.OfflineText);
			}
		}
	}

	/**
	 * Builds the alarm tasks once. A missing type becomes "Panic Alarm", a missing severity
	 * becomes 0, and a null or whitespace-only message becomes the no-message string.
	 */
	private void RegisterAlarm() {

		if (pendingAlarmTasks == null) {
			String alarmType = getIntent().getStringExtra("type");
			int alarmCode = getIntent().getIntExtra("severity", 0);
			String alarmDescription = getIntent().getStringExtra("message");
			// prepare the alarm tasks
			pendingAlarmTasks = new PendingAlarmTasks(this,
					alarmType != null ? alarmType : "Panic Alarm", alarmCode,
					(alarmDescription != null && alarmDescription.trim().length() > 0) ? alarmDescription :
							getString(R.string.alarm_description_no_message));
		}
	}

	/**
	 * Each second, decrements the count and posts a UI update. An interrupt from StopTimers ends
	 * the loop without sending. A count below zero also exits without sending.
	 */
	private void StartTimer() {
		TimerThread.submit(new Runnable() {
			@Override
			public void run() {
				// noinspection InfiniteLoopStatement
				while (true) {
					if (CurrentTimeRemaining > 0) {
						// wait(1000) serves as an interruptible one-second pause. It needs the
						// monitor of this Runnable, not of the activity.
						synchronized (this) {
							try {
								wait(1000);
								CurrentTimeRemaining--;
								PerformTick();
							} catch (InterruptedException ex) {
								// If this gets broke, then that means that we have stopped the thread to cancel.
								break;
							}
						}
					} else {
						// The timer has expired send the signal.
						// if the timer is not shutdown (ie the close has cancelled it).
						if (!TimerThread.isShutdown()) {
							if (CurrentTimeRemaining == 0) {
								SendAlarm();
							}
						}
						break;
					}
				}
			}
		});
	}

	/**
	 * Views may only be touched on the main thread. Nothing updates until the tasks have a GPS. A
	 * rounded accuracy of 0 means no lock; 4.6 shows "5 meters.".
	 */
	private void PerformTick() {
		this.runOnUiThread(() -> {
			// Get the GPS, check to see if the accuracy has changed.
			if (pendingAlarmTasks != null && pendingAlarmTasks.getGps() != null) {
				float accuracy = pendingAlarmTasks.getGps().getData().getFloat("Accuracy");
				int roundedAccuracy = Math.round(accuracy);
				if (GPSAccuracyTextView != null) {
					if (roundedAccuracy != 0) {
						GPSAccuracyTextView.setText(String.format(Locale.getDefault(), getString(R.string.CurrentAccuracy), roundedAccuracy + " meters."));
					} else {
						GPSAccuracyTextView.setText(String.format(Locale.getDefault(), getString(R.string.CurrentAccuracy), "No GPS Lock."));
					}
				}
				StatusTextView.setText(String.format(Locale.getDefault(),"%s", pendingAlarmTasks.getCurrentStatus()));
				barTimer.setProgress(CurrentTimeRemaining);
				TimerTextView.setText(String.valueOf(CurrentTimeRemaining));
			}
		});
	}

	/**
	 * The timer is stopped first so it cannot fire a second send after this one.
	 */
	public void SendAlarm() {
		StopTimers();
		if (pendingAlarmTasks != null) {
			pendingAlarmTasks.sendAlarm();
		}
		finish();
	}

	/**
	 * shutdownNow interrupts the timer's wait. Nulling the field lets onCreate create a new
	 * executor.
	 */
	private void StopTimers() {
		if (TimerThread != null) {
			TimerThread.shutdownNow();
			TimerThread = null;
		}
	}

	@Override
	protected void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so a recreated screen resumes the countdown instead of restarting from the full
		// duration.
		outState.putInt(SavedInstanceCurrentTimeKey, CurrentTimeRemaining);
	}

	// This will occur after on create.
	@Override
	protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		CurrentTimeRemaining = savedInstanceState.getInt(SavedInstanceCurrentTimeKey);
	}

	@Override
	public void onBackPressed() {
		// To prevent the user backing out of the alarm as much as possible.
		// Disable the back press (so you can't go back on the phone).
	}

	/**
	 * The tasks are cancelled before the timer stops, then the screen closes. The tasks are
	 * discarded only on the next fresh start.
	 */
	public void CancelAlarm() {
		Logger.LogInfo("Sending Alarm Cancelled by user.");
		if (pendingAlarmTasks != null) {
			pendingAlarmTasks.CancelTasks();
		}
		StopTimers();
		finish();
	}
}
