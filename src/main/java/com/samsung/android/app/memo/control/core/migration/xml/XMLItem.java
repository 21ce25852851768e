package com.samsung.android.app.memo.control.core.migration.xml;

/**
 * What XMLParser's handler reads from one S Note file: the text of its &lt;t&gt; elements, the
 * template type and the created and modified times. Times not found stay 0, strings null.
 */
public class XMLItem {
	
	private String content;
	private String templateType;
	private long createdTime;
	private long modifiedTime;
	
	public String getContent() {
		return content;
	}
	
	public void setContent(String content) {
		this.content = content;
	}
	
	public String getTemplateType() {
		return templateType;
	}
	
	public void setTemplateType(String templateType) {
		this.templateType = templateType;
	}
	
	public long getCreatedTime() {
		return createdTime;
	}
	
	public void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
	}
	
	public long getModifiedTime() {
		return modifiedTime;
	}
	
	public void setModifiedTime(long modifiedTime) {
		this.modifiedTime = modifiedTime;
	}
}
