/*
 * Counts steps for the sensor abstraction by attaching a StepDetectorListener to the device's
 * default step detector as soon as it is constructed. getData reports the listener's running total
 * under StepCountKey, and cleanUp detaches the listener, after which the total stops growing.
 */
package com.syronor.utilities.sensorUtilities.implementations.stepDetector;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;

import com.syronor.utilities.sensorUtilities.abstracts.aSensor;
import com.syronor.utilities.sensorUtilities.implementations.stepDetector.listeners.StepDetectorListener;

public class StepDetector extends aSensor
{
	private final SensorManager sensorManager;
	private final StepDetectorListener stepDetectorListener;
	
	public static final String StepCountKey = "StepCount";
	
	public StepDetector( Context ContextParameter )
	{
		super( ContextParameter );
		
		sensorManager = ( SensorManager ) ContextParameter.getSystemService( Context.SENSOR_SERVICE );
		// getDefaultSensor returns null on devices without a step detector, so there may be no
		// sensor to deliver events.
		Sensor stepDetector = sensorManager.getDefaultSensor( Sensor.TYPE_STEP_DETECTOR );
		
		stepDetectorListener = new StepDetectorListener();
		
		sensorManager.registerListener( stepDetectorListener, stepDetector, SensorManager.SENSOR_DELAY_NORMAL );
	}

	@Override
	public Bundle getData()
	{
		// The Intent only serves to build a Bundle holding the single StepCountKey entry.
		Intent dataIntent =  new Intent();
		
		dataIntent.putExtra( StepCountKey, stepDetectorListener.getStepCount() );
		
		return dataIntent.getExtras();
	}

	@Override
	public void cleanUp()
	{
		sensorManager.unregisterListener( stepDetectorListener );		
	}
}
