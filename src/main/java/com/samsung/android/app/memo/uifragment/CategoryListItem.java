/*
 * Holds one category's id, UUID and display name; only the name can change after construction.
 */
package com.samsung.android.app.memo.uifragment;

class CategoryListItem {
	
	private static final String TAG = CategoryListItem.class.getSimpleName();
	private long category_id;
	private String category_uuid;
	private String categoryName;
	
	/**
	 * The int id is widened into the long field that getCategoryID returns.
	 */
	public CategoryListItem(int category_id, String category_uuid, String categoryName){
		this.category_id = category_id;
		this.category_uuid = category_uuid;
		this.categoryName = categoryName;
	}
	
	public long getCategoryID(){
		return category_id;
	}
	
	public String getCategoryUUID(){
		return category_uuid;
	}
	
	public String getCategoryName(){
		return categoryName;
	}
	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

}
