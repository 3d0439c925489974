package com.syronor.utilities.customLayouts;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Locale;

/**
 * A chronometer like android.widget.Chronometer that shows the time elapsed since its base as
 * mm:ss.SSS. The base is a SystemClock.elapsedRealtime() value.
 */
public class MillisecondChronometer extends TextView {
    /**
     * Milliseconds between display updates while running.
     */
    private static final long TICK_INTERVAL = 30;

    private long mBase;
    private volatile boolean mRunning;

    private final Runnable mTicker = new Runnable() {
        @Override
        public void run() {
            if (mRunning) {
                updateText(SystemClock.elapsedRealtime());
                postDelayed(this, TICK_INTERVAL);
            }
        }
    };

    public MillisecondChronometer(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBase = SystemClock.elapsedRealtime();
        updateText(mBase);
    }

    /**
     * Sets the time the elapsed time is counted from and redraws at once, running or not, so a
     * stopped chronometer given the current time shows zero.
     */
    public void setBase(long base) {
        mBase = base;
        updateText(SystemClock.elapsedRealtime());
    }

    /**
     * Starts ticking. The time counts from the base, not from this call.
     */
    public void start() {
        if (!mRunning) {
            mRunning = true;
            post(mTicker);
        }
    }

    /**
     * Stops ticking and keeps the last time shown. It touches no view state, so it may be called
     * from any thread.
     */
    public void stop() {
        mRunning = false;
        removeCallbacks(mTicker);
    }

    private void updateText(long now) {
        long elapsed = Math.max(0, now - mBase);
        setText(String.format(Locale.US, "%02d:%02d.%03d", elapsed / 60000, (elapsed / 1000) % 60, elapsed % 1000));
    }
}
