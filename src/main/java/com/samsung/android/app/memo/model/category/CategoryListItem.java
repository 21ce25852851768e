/*
 * Mutable holder for one category's id, uuid, display name and sort order. Only the name and the
 * order can be changed after construction.
 */
package com.samsung.android.app.memo.model.category;

public class CategoryListItem {
	// The key fields for each item in the "category" table
	private long category_id;
	private String category_uuid;
	private String categoryName;


	/**
	 * Sort position. It stays 0 when the three-argument constructor is used.
	 */
	private int order;

	@SuppressWarnings("unused")
	private final static String TAG = "CategoryListItem";

	/**
	 * The id arrives as an int and is widened to the long field, so ids above Integer.MAX_VALUE
	 * cannot be passed in.
	 */
	public CategoryListItem(int category_id, String category_uuid,
			String categoryName, int order) {
		this.category_id = category_id;
		this.category_uuid = category_uuid;
		this.categoryName = categoryName;
		this.order = order;
	}

	/**
	 * Leaves order at its default of 0; set it later through setOrder if sorting matters.
	 */
	public CategoryListItem(int category_id, String category_uuid,
			String categoryName) {
		this.category_id = category_id;
		this.category_uuid = category_uuid;
		this.categoryName = categoryName;
	}

	public long getCategoryID() {
		return category_id;
	}

	public String getCategoryUUID() {
		return category_uuid;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public int getOrder() {
		return order;
	}
}
