/*
 * Holds one memo's title, content, category, source and creation and modification times, set once
 * in the constructor and only read back through getters.
 */
package com.samsung.android.app.migration.task;

public class TMemo1Data {

	private String title;
	private String content;
	private String category;
	private String source;
	/**
	 * Stored and returned as given; no unit or conversion is applied here.
	 */
	private long create_t;
	private long modify_t;
	
	public TMemo1Data(String title, String content, String category, String source,
			long create_t, long modify_t) {
		this.title = title;
		this.content = content;
		this.category = category;
		this.source = source;
		this.create_t = create_t;
		this.modify_t = modify_t;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getCategory() {
		return category;
	}

	public String getSource() {
		return source;
	}

	public long getCreateTime() {
		return create_t;
	}

	public long getModifyTime() {
		return modify_t;
	}
	
	
}
