/*
 * Mutable holder for one voice clip's Uri, title, timing values and key number, filled in by the
 * recorder and player code.
 */
package com.samsung.android.app.memo.control.core.voice;

import android.net.Uri;

public class VoiceInfo {
	public Uri mUri;
	public String mTitle;
	public long mCurTime;
	public long mTotalTime;
	public long mRecordStartTime;
	public int mKeyNum;
	
	public VoiceInfo(){
	}
	
	public VoiceInfo(Uri uri, long total){
		mUri = uri;
		mTotalTime = total;
	}
	
	public VoiceInfo(Uri uri){
		mUri = uri;
	}
}
