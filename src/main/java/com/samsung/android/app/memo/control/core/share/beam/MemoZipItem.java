/*
 * Holds the archive path and directory path used for zipping.
 */
package com.samsung.android.app.memo.control.core.share.beam;

class MemoZipItem {
    public String  mstrZipFilename;
    public String  m_strZipRootpath;
}
