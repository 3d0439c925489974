/*
 * Samples a heart rate sensor and a step detector for a configured number of seconds on a
 * background thread, then broadcasts one boolean verdict to LoneWorkerTimersReceivers under
 * SensorResponseAction. StartMonitoring runs the heart rate check first and the step check after
 * it, so with both sensors present the run lasts about twice DetectionDuration seconds. Each check
 * writes its own flag, and a sensor the factory does not return leaves its flag at true, so only
 * sensors that are present can fail the verdict. Both sensors are cleaned up after the broadcast.
 */
package com.syronor.minder.LoneWorker.Services.Helpers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.syronor.minder.LoneWorker.Services.Receivers.LoneWorkerTimersReceivers;
import com.syronor.minder.Utilities.Settings;
import com.syronor.utilities.loggerUtility.Logger;
import com.syronor.utilities.sensorUtilities.abstracts.aSensor;
import com.syronor.utilities.sensorUtilities.enumerations.eSensorType;
import com.syronor.utilities.sensorUtilities.factories.fSensors;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SensorHelper {
    private final aSensor HeartBeatSensor;
    /**
     * Both flags start true so that a missing sensor never counts against the worker in
     * LoneWorkerStatus.
     */
    private boolean StepsDetected = true;
    private boolean HeartBeatDetected = true;
    /**
     * Seconds of monitoring, read once from settings; it is also the number of heart rate samples
     * taken.
     */
    private final int DetectionDuration;
    private final aSensor StepDetectorSensor;
    private final Context BaseContext;

    public static final String SensorResponseAction = "com.syronor.minderrtp.LoneWorker.SensorResponse";
    public static final String SensorResponseKey = "SensorResponse";

    public SensorHelper(Context context) {
        BaseContext = context;
        Settings s = new Settings(context);

        DetectionDuration = s.getSettingsLoneworkerSensorDuration();

        HeartBeatSensor = fSensors.getSensor(context, eSensorType.HeartRate);
        StepDetectorSensor = fSensors.getSensor(context, eSensorType.StepDetector);
    }

    public void StartMonitoring() {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        // Runs off the caller's thread because each check blocks for DetectionDuration seconds.
        executorService.submit(() -> {
            if(HeartBeatSensor != null)
                HeartBeatDetected = MonitorHeartBeat();
            if(StepDetectorSensor != null)
                StepsDetected = MonitorSteps();

            LoneWorkerStatus();
            CleanUp();
        });
    }

    /**
     * Takes one reading per second into heartRates and passes when fewer than half of them are
     * under 30 bpm. With a duration of 10, four low readings give 0.4 and pass, while five give
     * exactly 0.5 and fail.
     */
    private boolean MonitorHeartBeat() {
        boolean r = false;
        int[] heartRates = new int[DetectionDuration];
        for(int j = 0; j < DetectionDuration; j++)
        {
            heartRates[j] = HeartBeatSensor.getData().getInt("HeartRate");
            WaitForXSecond(1);
        }

        //count the readings below 30 bpm.
        int AbnormalHeartRateDetected = 0;
        for(int k = 0; k < DetectionDuration; k++)
        {
            if(heartRates[k] < 30)
                AbnormalHeartRateDetected++;
        }

        Logger.LogDebug("AbnormalHeartRateRatio:" + AbnormalHeartRateDetected / DetectionDuration);

        if((float)AbnormalHeartRateDetected / (float)DetectionDuration < 0.5f)
            r = true;

        return r;
    }

    /**
     * Compares the step count before and after waiting DetectionDuration seconds; more than 20 new
     * steps passes, so exactly 20 fails.
     */
    private boolean MonitorSteps() {
        boolean r = false;
        Bundle StepData = StepDetectorSensor.getData();
        int InitialSteps = StepData.getInt("StepCount");
        int TotalSteps = 0;

        WaitForXSecond(DetectionDuration);
        StepData = StepDetectorSensor.getData();
        TotalSteps = StepData.getInt("StepCount") - InitialSteps;
        Logger.LogDebug("TotalSteps:" + TotalSteps);

        if(TotalSteps > 20)
            r = true;

        return r;
    }

    private void LoneWorkerStatus() {
        //Send intent to either accept the alert or not.
        Intent intent = new Intent(BaseContext, LoneWorkerTimersReceivers.class);
        intent.setAction(SensorResponseAction);
        // The verdict is true only when both checks passed.
        if(HeartBeatDetected && StepsDetected)
            intent.putExtra(SensorResponseKey, true);
        else
            intent.putExtra(SensorResponseKey, false);

        BaseContext.sendBroadcast(intent);
    }

    private void CleanUp() {
        if(HeartBeatSensor != null)
            HeartBeatSensor.cleanUp();
        if(StepDetectorSensor != null)
            StepDetectorSensor.cleanUp();
    }

    /**
     * Blocks the calling thread until a second thread has slept x seconds and counted the latch
     * down.
     */
    private void WaitForXSecond(int x)
    {
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.submit(() -> {
            try {
                Thread.sleep(x * 1000L);
                countDownLatch.countDown();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        });

        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
