/*
 * Holds one reminder card's content and its actions, and carries them across processes as a
 * Parcelable. writeToParcel writes each field and then the action list, and the Parcel
 * constructor, which CREATOR calls, reads them back in exactly that order. Any new field must go
 * at the same position in both.
 */
package com.samsung.android.support.reminder;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Helper to construct the content.
 */
public class RemindContents implements Parcelable {
    public static final int CARD_TYPE_NOT_SET = 0;
    public static final int CARD_TYPE_CALL = 1;
    public static final int CARD_TYPE_MESSAGE = 2;
    public static final int CARD_TYPE_MEMO = 3;
    public static final int CARD_TYPE_BROWSER = 4;
    @Deprecated
    public static final int CARD_TYPE_EMAIL = 5;
    public static final int CARD_TYPE_TEXT = 6;
    public static final int CARD_TYPE_IMAGE = 7;
    @Deprecated
    public static final int CARD_TYPE_VOICE = 8;

    @Deprecated
    public static final int ATTACH_FILE_TYPE_VIDEO = 2;
    @Deprecated
    public static final int ATTACH_FILE_TYPE_MUSIC = 3;
    @Deprecated
    public static final int ATTACH_FILE_TYPE_ETC = 100;
    public static final int ATTACH_FILE_TYPE_NONE = 0;
    public static final int ATTACH_FILE_TYPE_VOICE = 1;

    /**
     * Initial capacity of mActions; addAction accepts actions beyond it.
     */
    private static final int MAX_ACTIONS = 3;

    /** @hide */
    public int cardType;

    /** @hide */
    public String title;

    /** @hide */
    public String text;

    /** @hide */
    public String subText;

    /** @hide */
    public String url;

    /** @hide */
    public long contactId;

    public String imagePath;

    /** @hide */
    public long contentTimeStamp;

    public int attachedFileType = ATTACH_FILE_TYPE_NONE;

    public String attachedFilePath;

    /** @hide */
    public Intent contentIntent;

    public RemindContents() {
    }

    /**
     * This initializer runs before either constructor body, so the Parcel constructor can fill the
     * list directly.
     */
    private ArrayList<Action> mActions = new ArrayList<Action>(MAX_ACTIONS);

    public void addAction(Action action) {
        mActions.add(action);
    }

    /**
     * Returns the live list, so changes a caller makes alter what writeToParcel sends.
     */
    public ArrayList<Action> getActions() {
        return mActions;
    }

    public RemindContents(Parcel in) {
        cardType = in.readInt();
        title = in.readString();
        text = in.readString();
        subText = in.readString();
        url = in.readString();
        contactId = in.readLong();
        imagePath = in.readString();
        contentTimeStamp = in.readLong();
        attachedFileType = in.readInt();
        attachedFilePath = in.readString();
        // The Intent class loader lets the Intent be rebuilt, and a null written by
        // writeParcelable reads back as null.
        contentIntent = in.readParcelable(Intent.class.getClassLoader());

        mActions.clear();
        // Reads the entries written by writeTypedList and rebuilds each one through
        // Action.CREATOR.
        in.readTypedList(mActions, Action.CREATOR);
    }

    public static final Creator<RemindContents> CREATOR = new Creator<RemindContents>() {
        @Override
        public RemindContents createFromParcel(Parcel source) {
            return new RemindContents(source);
        }

        @Override
        public RemindContents[] newArray(int size) {
            return new RemindContents[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(cardType);
        out.writeString(title);
        out.writeString(text);
        out.writeString(subText);
        out.writeString(url);
        out.writeLong(contactId);
        out.writeString(imagePath);
        out.writeLong(contentTimeStamp);
        out.writeInt(attachedFileType);
        out.writeString(attachedFilePath);
        // The flags are passed through so the Intent is written under the same rules as this
        // object.
        out.writeParcelable(contentIntent, flags);
        out.writeTypedList(mActions);
    }
}
