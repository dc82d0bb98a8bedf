package com.sydelix.lcm.common;

import android.os.Handler;

/**
 * Sends message what == 0 to a handler after a delay and then once every period, on the
 * handler's own thread, until closed. Starting a running timer changes nothing.
 */
public class TimerManager {

    private final Handler mHandler;
    private final long mDelay;
    private final long mPeriod;
    private boolean mRunning;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            mHandler.sendEmptyMessage(0);
            mHandler.postDelayed(this, mPeriod);
        }
    };

    public TimerManager(Handler handler, long delay, long period) {
        mHandler = handler;
        mDelay = delay;
        mPeriod = period;
    }

    public synchronized void startTimer() {
        if (!mRunning) {
            mRunning = true;
            mHandler.postDelayed(mTick, mDelay);
        }
    }

    public synchronized void closeTimer() {
        mRunning = false;
        mHandler.removeCallbacks(mTick);
    }
}
