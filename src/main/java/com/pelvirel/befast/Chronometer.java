package com.pelvirel.befast;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Locale;

// Shows, while running, the time since its base as seconds and milliseconds, "SS:mmm"
public class Chronometer extends TextView {

    /**
     * The text is redrawn every 10 ms while running; each redraw computes the exact time, so the
     * milliseconds are not rounded to tens.
     */
    private static final int TICK = 10;

    private long base;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            updateText();
            // Posts itself again until stop removes it; the running check in start keeps a second
            // loop from being posted.
            postDelayed(this, TICK);
        }
    };

    public Chronometer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // The base is a time of SystemClock.elapsedRealtime()
    public void setBase(long base) {
        this.base = base;
        updateText();
    }

    public void start() {
        if (!running) {
            running = true;
            tick.run();
        }
    }

    // The text stays at the time of the stop
    public void stop() {
        running = false;
        removeCallbacks(tick);
        updateText();
    }

    private void updateText() {
        // Before setBase the base is 0, so the whole elapsedRealtime shows. Seconds are not
        // capped: 123456 ms shows as "123:456".
        long time = SystemClock.elapsedRealtime() - base;
        setText(String.format(Locale.US, "%02d:%03d", time / 1000, time % 1000));
    }
}
