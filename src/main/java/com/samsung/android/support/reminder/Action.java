package com.samsung.android.support.reminder;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A button on a reminder card: its label and the intent it starts. RemindContents carries its
 * actions to the Reminder app in its parcel.
 */
public class Action implements Parcelable {
    public String title;
    public Intent intent;

    public Action(String title, Intent intent) {
        this.title = title;
        this.intent = intent;
    }

    /**
     * Read order must match writeToParcel.
     */
    Action(Parcel in) {
        title = in.readString();
        intent = in.readParcelable(Intent.class.getClassLoader());
    }

    public static final Parcelable.Creator<Action> CREATOR = new Parcelable.Creator<Action>() {
        @Override
        public Action createFromParcel(Parcel in) {
            return new Action(in);
        }

        @Override
        public Action[] newArray(int size) {
            return new Action[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeParcelable(intent, flags);
    }
}
