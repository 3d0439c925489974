/*
 * Keeps a running step total by adding the first value of each sensor event, truncated to an int;
 * events that carry no values are skipped.
 */
package com.syronor.utilities.sensorUtilities.implementations.stepDetector.listeners;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

public class StepDetectorListener implements SensorEventListener
{
	private int StepCount = 0;

	@Override
	public void onAccuracyChanged( Sensor sensor, int accuracy )
	{
		
	}

	@Override
	public void onSensorChanged( SensorEvent event )
	{
		if( event.values.length > 0 )
		{
			StepCount += ( int )event.values[ 0 ];
		}	
	}
	
	public int getStepCount()
	{
		return StepCount;
	}

}
