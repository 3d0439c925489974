/*
 * Turns motion-sensor readings into counted shakes and announces each one as a broadcast.
 * onSensorChanged converts the three axis values into a total force in units of gravity. It then
 * drops readings that fall inside a short slop window after the last counted shake, and restarts
 * the count after a long quiet gap. ShakeTimestamp and ShakeCount carry that state from one event
 * to the next.
 */
package com.syronor.utilities.sensorUtilities.implementations.shakeDetector.listeners;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.syronor.utilities.LibrarySettings;

public class ShakeDetectorListener implements SensorEventListener 
{
	/**
	 * Each tuning constant reads a library setting once and falls back to a built-in default when
	 * the setting comes back as its type's MIN_VALUE, so 3.1 g, 250 ms and 5000 ms apply unless
	 * overridden.
	 */
	private static final float SHAKE_THRESHOLD_GRAVITY = LibrarySettings.getFloat( ShakeDetectorListener.class, "SHAKE_THRESHOLD_GRAVITY" ) == Float.MIN_VALUE ? 3.1F : LibrarySettings.getFloat( ShakeDetectorListener.class, "SHAKE_THRESHOLD_GRAVITY" );
	private static final int SHAKE_SLOP_TIME_MS = LibrarySettings.getInt( ShakeDetectorListener.class, "SHAKE_SLOP_TIME_MS" ) == Integer.MIN_VALUE ? 250 : LibrarySettings.getInt( ShakeDetectorListener.class, "SHAKE_SLOP_TIME_MS" );
	private static final int SHAKE_COUNT_RESET_TIME_MS = LibrarySettings.getInt( ShakeDetectorListener.class, "SHAKE_COUNT_RESET_TIME_MS" ) == Integer.MIN_VALUE ? 5000 : LibrarySettings.getInt( ShakeDetectorListener.class, "SHAKE_COUNT_RESET_TIME_MS" );
	
	private final Context BaseContext;
	
	private long ShakeTimestamp;
	private int ShakeCount = 0;
	
	public ShakeDetectorListener( Context ParameterContext )
	{
		BaseContext = ParameterContext;
	}
	
	public int getShakeCount()
	{
		return ShakeCount;
	}
	
	@Override
	public void onAccuracyChanged( Sensor sensor, int accuracy )
	{
		
	}

	@Override
	public void onSensorChanged( SensorEvent SensorEvent )
	{
		float x = SensorEvent.values[ 0 ] / SensorManager.GRAVITY_EARTH;
	    float y = SensorEvent.values[ 1 ] / SensorManager.GRAVITY_EARTH;
	    float z = SensorEvent.values[ 2 ] / SensorManager.GRAVITY_EARTH;
	    
	    // Dividing by GRAVITY_EARTH first makes this magnitude a multiple of g, so a still device
	    // reads about 1 and only sharp movements pass the threshold.
	    float gForce = ( float ) Math.sqrt( ( x * x ) + ( y * y ) + ( z * z ) );
	    
	    if( gForce > ShakeDetectorListener.SHAKE_THRESHOLD_GRAVITY )
	    {
	    	long now = System.currentTimeMillis();
	    	
	    	// Readings within the slop time of the last counted shake are treated as the same
	    	// shake and are dropped without touching the count.
	    	if( ( ShakeTimestamp + ShakeDetectorListener.SHAKE_SLOP_TIME_MS ) > now )
	    	{
	    		return;
	    	}
	    	
	    	// After a gap longer than the reset time the count restarts; because ShakeTimestamp
	    	// starts at 0, the first shake always lands here and yields count 1. Shakes at 1000
	    	// and 7000 ms both give count 1.
	    	if( ( ShakeTimestamp + ShakeDetectorListener.SHAKE_COUNT_RESET_TIME_MS ) < now )
	    	{
	    		ShakeCount = 0;
	    	}
	    	
	    	ShakeTimestamp = now;
	    	ShakeCount++;
	    	
	    	Intent ShakeDetectionIntent = new Intent();
	    	
	    	// Receivers filter on this action string and read the running count from the
	    	// ShakeCountKey extra.
	    	ShakeDetectionIntent.setAction( "SensorPackage.ShakeDetectionAction" );
	    	ShakeDetectionIntent.putExtra( "ShakeCountKey", ShakeCount );
	    	
	    	BaseContext.sendBroadcast( ShakeDetectionIntent );
	    }
	}
}
