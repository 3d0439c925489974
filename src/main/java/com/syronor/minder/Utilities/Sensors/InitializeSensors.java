package com.syronor.minder.Utilities.Sensors;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.syronor.minder.Utilities.Sensors.PowerButtonDetection.PowerButtonDetection;
import com.syronor.minder.Utilities.Sensors.ShakeDetection.MinderShakeDetection;
import com.syronor.minder.Utilities.Settings;
import com.syronor.utilities.loggerUtility.Logger;
import com.syronor.utilities.sensorUtilities.abstracts.aSensor;
import com.syronor.utilities.sensorUtilities.enumerations.eSensorType;
import com.syronor.utilities.sensorUtilities.factories.fSensors;

/**
 * Manages enabling/disabling of various app sensors such as
 *      - shake detection
 *      - repeated power button presses (panic alarm)
 */
public class InitializeSensors extends Service {
	// region Local Vars
	private Context BaseContext;
	private Settings settings;
	private boolean ShakeDetectionRunning;
	private boolean PowerButtonDetectionRunning;

	// Sensors
	private aSensor shakeDetector;
	private MinderShakeDetection minderShakeDetection;
	private PowerButtonDetection powerButtonDetection;
	// endregion

	/**
	 * Sensor Action Strings
	 */
	public static final String StartAllSensorsAction = "StartAllSensors";
	public static final String StopAllSensorsAction = "StopAllSensors";

	public static final String StartPowerButtonDetectorAction = "StartPowerButtonDetector";
	public static final String StopPowerButtonDetectorAction = "StopPowerButtonDetector";

	public static final String StartShakeDetectorAction = "StartShakeDetector";
	public static final String StopShakeDetectorAction = "StopShakeDetector";

	// Overrides
	@Override
	public IBinder onBind(Intent intent) {
		// Used as a started service. Callers drive it with the action strings above.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		BaseContext = this;
		settings = new Settings(BaseContext);
		ShakeDetectionRunning = false;
		PowerButtonDetectionRunning = false;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// If an action was set - determine which actions caller has issued to know which sensors to stop or start.
		if (intent != null && intent.getAction() != null) {
			// Missing or unknown actions are ignored.
			if (intent.getAction().contentEquals(StartAllSensorsAction)) {
				StartAllSensors();
			}
			else if (intent.getAction().contentEquals(StopAllSensorsAction)) {
				StopAllSensors();
			}
			else if (intent.getAction().contentEquals(StartPowerButtonDetectorAction)) {
				StartPowerButtonDetector();
			}
			else if (intent.getAction().contentEquals(StopPowerButtonDetectorAction)) {
				StopPowerButtonDetector();
			}
			else if (intent.getAction().contentEquals(StartShakeDetectorAction)) {
				StartShakeDetector();
			}
			else if (intent.getAction().contentEquals(StopShakeDetectorAction)) {
				StopShakeDetector();
			}
		}

		// The default result lets the system restart the service with a null intent, which the
		// check above ignores.
		return super.onStartCommand(intent, flags, startId);
	}

	// region sensor control
	private void StartAllSensors() {
		// Starts only the sensors that settings allow and that are not already running, so
		// repeated calls do not register a receiver twice.
		if (settings.getMinderEnabled() && settings.getShakeEnabled() && !ShakeDetectionRunning)
			StartShakeDetector();

		if (settings.getMinderEnabled() && settings.getPowerTriggerEnabled() && !PowerButtonDetectionRunning)
			StartPowerButtonDetector();
	}

	private void StopAllSensors() {
		if (ShakeDetectionRunning)
			StopShakeDetector();

		if (PowerButtonDetectionRunning)
			StopPowerButtonDetector();
	}
	// endregion

	// region private methods
	private void StartPowerButtonDetector() {
		// Called through its own action, this ignores settings. Only StartAllSensors checks them.
		// A detector already running is kept, so its receiver is not registered twice.
		if (PowerButtonDetectionRunning)
			return;

		Logger.LogInfo("Starting Power Button Detection.");

		IntentFilter intentFilter = new IntentFilter();
		// Power button presses arrive as screen on/off broadcasts, which have to be registered at
		// runtime rather than in the manifest.
		intentFilter.addAction(Intent.ACTION_SCREEN_ON);
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);

		powerButtonDetection = new PowerButtonDetection();
		BaseContext.registerReceiver(powerButtonDetection, intentFilter);

		PowerButtonDetectionRunning = true;
	}

	private void StopPowerButtonDetector() {
		Logger.LogInfo("Stopping PowerButton Detection.");

		try {
			// Any exception, such as an unregistered or null receiver, is swallowed, so stopping
			// twice is harmless.
			BaseContext.unregisterReceiver(powerButtonDetection);
		} catch (Exception se) {
			// Receiver was not registered - already stopped.
		}

		PowerButtonDetectionRunning = false;
	}

	private void StartShakeDetector() {
		// A detector already running is kept, so its receiver and sensor are not started twice.
		if (ShakeDetectionRunning)
			return;

		Logger.LogInfo("Starting Shake Detection.");

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("SensorPackage.ShakeDetectionAction");

		minderShakeDetection = new MinderShakeDetection();
		BaseContext.registerReceiver(minderShakeDetection, intentFilter);

		shakeDetector = fSensors.getSensor(BaseContext, eSensorType.ShakeDetector);

		ShakeDetectionRunning = true;
	}

	private void StopShakeDetector() {
		Logger.LogInfo("Stopping Shake Detection.");

		try {
			BaseContext.unregisterReceiver(minderShakeDetection);
		} catch (Exception se) {
			// Receiver was not registered - already stopped.
		}

		ShakeDetectionRunning = false;
		// Null when shake detection was never started.
		if (shakeDetector != null)
			shakeDetector.cleanUp();
	}

	@Override
	public void onDestroy() {
		// Releases the receivers and the shake sensor when the service ends.
		StopAllSensors();
	}
	// endregion

}
