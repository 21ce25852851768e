/*
 * Holds an archive path and the directory it is zipped from or extracted into.
 */
package com.samsung.android.app.memo.share.beam;

class MemoZipItem {
	
	public String mstrZipFilename;
	public String m_strZipRootpath;
	
}
