/*
 * Carries the settings a content fragment is opened with: a category UUID and an edit mode fixed
 * at construction, plus flags, a search string and an add-animation switch that callers may change
 * later. Every constructor starts flags at 0 and the animation off, and the search string stays
 * null until set.
 */
package com.samsung.android.app.memo;

public class ContentFragmentData {
    
    private final String categoryUUID;
    
    private final boolean editMode;
    
    private int flags;
    
    private String searchString;
    
    private boolean needAddAnim;
    
    /**
     * The package-private form opens with no category and in edit mode.
     */
    ContentFragmentData() {
        categoryUUID = null;
        editMode = true;
        flags = 0;
        needAddAnim = false;
    }
    
    public ContentFragmentData(boolean editMode) {
        categoryUUID = null;
        this.editMode = editMode;
        flags = 0;
        needAddAnim = false;
    }
    
    /**
     * A null categoryUUID here gives the same state as the one-argument constructor.
     */
    public ContentFragmentData(String categoryUUID, boolean editMode) {
        this.categoryUUID = categoryUUID;
        this.editMode = editMode;
        flags = 0;
        needAddAnim = false;
    }
    
    public void setFlags(int flags) {
        this.flags = flags;
    }
    
    public String getCategoryUUID() {
        return categoryUUID;
    }
    
    public boolean isEditMode() {
        return editMode;
    }
    
    public int getFlags() {
        return flags;
    }
    
    public void setNeedAddAnim(boolean isNeedAddAnim) {
        this.needAddAnim = isNeedAddAnim;
    }
    
    public boolean isNeedAddAnim() {
        return needAddAnim;
    }
    
    public String getSearchString() {
        return searchString;
    }
    
    public void setSearchString(String searchString) {
        this.searchString = searchString;
    }
}
