/*
 * Collects reminder settings: callers switch contextual time, custom time or location on or off
 * and add custom times, and package code reads them back through the package-private getters.
 */
package com.samsung.android.support.reminder;

import java.util.ArrayList;

public class Options {
    private ArrayList<Long> mTimeList = new ArrayList<Long>();

    private boolean mContextualTimeEnabled = false;
    private boolean mCustomTimeEnabled = false;
    private boolean mLocationEnabled = false;

    public void addTime(long timeInSeconds) {
        // Appends times in call order with no duplicate check; getCustomTimeList returns this same
        // list, so changes made through it show here.
        mTimeList.add(timeInSeconds);
    }

    public void setContextualTimeEnabled(boolean bEnable) {
        mContextualTimeEnabled = bEnable;
    }

    public void setCustomTimeEnabled(boolean bEnable) {
        mCustomTimeEnabled = bEnable;
    }

    public void setLocationEnabled(boolean bEnable) {
        mLocationEnabled = bEnable;
    }

    ArrayList<Long> getCustomTimeList() {
        return mTimeList;
    }

    boolean isContextualTimeEnabled() {
        return mContextualTimeEnabled;
    }

    boolean isCustomTimeEnabled() {
        return mCustomTimeEnabled;
    }

    boolean isLocationEnabled() {
        return mLocationEnabled;
    }
}
