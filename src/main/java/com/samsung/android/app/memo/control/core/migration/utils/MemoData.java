/*
 * Carries one memo's seven string fields through a Parcel. writeToParcel writes them in a fixed
 * order, and CREATOR rebuilds the object through the private Parcel constructor, which reads them
 * back in that same order.
 */
package com.samsung.android.app.memo.control.core.migration.utils;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One memo as SideSyncReceiver hands it to SideSync: every value a String, written to the parcel
 * in the constructor's order (id, title, content, voice uri, image uri, memo uri, last modified).
 */
public class MemoData implements Parcelable {

    private String mId;
    private String mTitle;
    private String mContent;
    private String mVoiceUri;
    private String mData;
    private String mMemoUri;
    private String mLastModified;

    public MemoData(String id, String title, String content, String voiceUri, String data,
                    String memoUri, String lastModified) {
        mId = id;
        mTitle = title;
        mContent = content;
        mVoiceUri = voiceUri;
        mData = data;
        mMemoUri = memoUri;
        mLastModified = lastModified;
    }

    private MemoData(Parcel in) {
        // Java evaluates these arguments left to right, so each readString lines up with the
        // parameter that writeToParcel wrote in that slot; changing the order on either side
        // silently swaps fields.
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
                in.readString(), in.readString());
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Null fields are allowed, because writeString records null and readString returns it.
        out.writeString(mId);
        out.writeString(mTitle);
        out.writeString(mContent);
        out.writeString(mVoiceUri);
        out.writeString(mData);
        out.writeString(mMemoUri);
        out.writeString(mLastModified);
    }

    /**
     * Android unparcels MemoData only through a public static final field named CREATOR; newArray
     * backs typed array reads.
     */
    public static final Parcelable.Creator<MemoData> CREATOR = new Parcelable.Creator<MemoData>() {
        @Override
        public MemoData createFromParcel(Parcel in) {
            return new MemoData(in);
        }

        @Override
        public MemoData[] newArray(int size) {
            return new MemoData[size];
        }
    };
}
