package com.google.android.gms.analytics;

import android.content.Context;

import java.util.Map;

/**
 * Stands in for Google Analytics' crash reporter: sends an exception hit, then hands the
 * exception on to the handler that it wraps.
 */
public class ExceptionReporter implements Thread.UncaughtExceptionHandler {

    private final Tracker mTracker;
    private final Thread.UncaughtExceptionHandler mNext;

    /**
     * This stub ignores the context; Google Analytics' reporter uses it to describe the exception.
     */
    public ExceptionReporter(Tracker tracker, Thread.UncaughtExceptionHandler next, Context context) {
        mTracker = tracker;
        mNext = next;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Map<String, String> hit = HitBuilders.hit("exception");
        hit.put("description", throwable.toString());
        mTracker.send(hit);
        if (mNext != null) {
            mNext.uncaughtException(thread, throwable);
        }
    }
}
