/*
 * Parcelable screenshot settings that ReminderAgent places in its intent for the reminder app.
 * Callers set the public fields, while ReminderAgent.setScreenshotConfig fills the package-private
 * window fields that the getters expose. writeToParcel and the Parcel constructor must use the
 * same order: window flags, width and height, two booleans as bytes, the delay, then four
 * rectangle ints.
 */
package com.samsung.android.support.reminder;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Screenshot capture settings passed along with a reminder request.
 */
public class ScreenshotConfig implements Parcelable {
    public boolean offsetTitleBar = false;
    public boolean offsetStatusBar = false;
    public int delayInMillis;
    public Rect captureRect;

    /**
     * Package-private so that only code in this package, the agent, can set them.
     */
    int mWindowFlags;
    int mWindowWidth;
    int mWindowHeight;

    public ScreenshotConfig() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; reordering either side shifts
     * every later value. captureRect is never null afterwards, and a null rectangle comes back as
     * (-1, -1, -1, -1).
     */
    ScreenshotConfig(Parcel in) {
        mWindowFlags = in.readInt();
        mWindowWidth = in.readInt();
        mWindowHeight = in.readInt();
        offsetTitleBar = in.readByte() != 0;
        offsetStatusBar = in.readByte() != 0;
        delayInMillis = in.readInt();
        captureRect = new Rect();
        captureRect.left = in.readInt();
        captureRect.top = in.readInt();
        captureRect.right = in.readInt();
        captureRect.bottom = in.readInt();
    }

    public int getCaptureWindowFlags() {
        return mWindowFlags;
    }

    public int getCaptureWindowWidth() {
        return mWindowWidth;
    }

    public int getCaptureWindowHeight() {
        return mWindowHeight;
    }

    public static final Parcelable.Creator<ScreenshotConfig> CREATOR = new Parcelable.Creator<ScreenshotConfig>() {
        @Override
        public ScreenshotConfig createFromParcel(Parcel in) {
            return new ScreenshotConfig(in);
        }

        @Override
        public ScreenshotConfig[] newArray(int size) {
            return new ScreenshotConfig[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(mWindowFlags);
        out.writeInt(mWindowWidth);
        out.writeInt(mWindowHeight);
        out.writeByte((byte) (offsetTitleBar ? 1 : 0));
        out.writeByte((byte) (offsetStatusBar ? 1 : 0));
        out.writeInt(delayInMillis);
        if (captureRect != null) {
            out.writeInt(captureRect.left);
            out.writeInt(captureRect.top);
            out.writeInt(captureRect.right);
            out.writeInt(captureRect.bottom);
        } else {
            // A null rectangle is still written as four ints so the reader always consumes the
            // same number of values.
            out.writeInt(-1);
            out.writeInt(-1);
            out.writeInt(-1);
            out.writeInt(-1);
        }
    }
}
