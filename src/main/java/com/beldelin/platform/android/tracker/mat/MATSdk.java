/*
 * Wraps one shared MobileAppTracker behind static calls that report install, open, purchase,
 * registration and custom events. newTracker must run first: it stores the tracker in the static
 * field, and each other method does nothing while that field is null. Every method looks the
 * tracker class up by name, and if that throws ClassNotFoundException the exception is swallowed
 * and the call does nothing.
 */
package com.beldelin.platform.android.tracker.mat;

import android.app.Activity;
import android.content.Context;

import com.mobileapptracker.MATResponse;
import com.mobileapptracker.MobileAppTracker;

/**
 * 此类用于SDK和MAT SDK交互
 */
public class MATSdk {
    /**
     * Shared by every method; each successful newTracker call replaces it.
     */
    private static MobileAppTracker tracker = null;

    public static final MobileAppTracker newTracker(Context cxt, String advertiser_id, String conversion_key, boolean isDebug) {

        try {
            // Class.forName either returns the class or throws, so this test passes whenever the
            // load succeeds; on failure the previous tracker, null on a first call, is returned.
            if (Class.forName("com.mobileapptracker.MobileAppTracker") != null) {
                tracker = new MobileAppTracker(cxt, advertiser_id, conversion_key);

                if (isDebug) {
                    tracker.setAllowDuplicates(true);
                    tracker.setDebugMode(true);
                }
            }
        } catch (ClassNotFoundException e) {
            // not exit, do noting
        }
        return tracker;
    }

    public static final void setMATResponse(MATResponse matr) {
        try {
            if (Class.forName("com.mobileapptracker.MobileAppTracker") != null && tracker != null) {
                tracker.setMATResponse(matr);
            }
        } catch (ClassNotFoundException e) {
            // not exit, do noting
        }
    }

    public static final void trackInstall(Context context) {

        try {
            if (Class.forName("com.mobileapptracker.MobileAppTracker") != null && tracker != null) {
                tracker.trackInstall(context);
            }
        } catch (ClassNotFoundException e) {
            // not exit, do noting
        }
    }

    public static final void activityStart(Activity activity) {

        try {
            if (Class.forName("com.mobileapptracker.MobileAppTracker") != null && tracker != null) {
                // getCallingPackage is null unless this activity was started for a result, so the
                // referrer can be null.
                tracker.setEventReferrer(activity.getCallingPackage());
                tracker.trackAction("open");
            }
        } catch (ClassNotFoundException e) {
            // not exit, do noting
        }
    }

    public static final void trackPurchase(Double credits, String level) {
        try {
            if (Class.forName("com.mobileapptracker.MobileAppTracker") != null && tracker != null) {
                // credits is unboxed here, so a null value throws NullPointerException, which the
                // catch below does not handle.
                tracker.trackAction("purchase", credits.doubleValue(), level);
            }
        } catch (ClassNotFoundException e) {
            // not exit, do noting
        }
    }

    public static final void trackRegist() {

        try {
            if (Class.forName("com.mobileapptracker.MobileAppTracker") != null && tracker != null) {
                tracker.trackAction("registration");
            }
        } catch (ClassNotFoundException e) {
            // not exit, do noting
        }
    }

    public static final void trackAction(String action) {

        try {
            if (Class.forName("com.mobileapptracker.MobileAppTracker") != null && tracker != null) {
                tracker.trackAction(action);
            }
        } catch (ClassNotFoundException e) {
            // not exit, do noting
        }
    }
}
