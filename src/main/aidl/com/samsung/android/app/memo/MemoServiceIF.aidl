package com.samsung.android.app.memo;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * Binder interface of MemoService and MemoExtraService: another app builds a memo
 * (text, images, a voice recording) step by step and saves it.
 */
interface MemoServiceIF {
	String createNew();
	void setTitle(String title);
	void setCategory(String category);
	void appendText(String text);
	void updateMemo(long id, String newText);
	void appendImageByUri(in Uri uri);
	void appendImageByBitmap(in Bitmap bitmap);
	void setVRByUri(in Uri uri);
	long saveCurrent();
	Uri getUriWithId();
	Uri getUriWidthUUID();
	void setDate(long createdAt, long lastModifiedAt);
}
