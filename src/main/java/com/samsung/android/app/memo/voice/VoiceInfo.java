/*
 * Plain data holder for a voice clip: its URI, total and current time, title, key number and
 * recording start time. Each constructor sets only some fields, and the rest keep Java defaults.
 */
package com.samsung.android.app.memo.voice;

import android.net.Uri;

public class VoiceInfo {
	public long mTotalTime;
	public long mCurTime;
	public Uri mUri;
	public int mKeyNum;
	public String mTitle;
	public long mRecordStartTime;
	
	public VoiceInfo() {
		mTitle = null;
		mRecordStartTime = 0;
	}
	
	public VoiceInfo(Uri uri, long totalTime) {
		mUri = uri;
		mTotalTime= totalTime;
		mTitle = null;
	}
	
	public VoiceInfo(Uri uri) {
		mUri = uri;
		mTitle = null;
	}
}
