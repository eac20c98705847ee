/*
 * Holds three auto-tagging settings as plain mutable fields with getters and setters; nothing is
 * validated, so any int is kept as the tag count.
 */
package com.obsarex.scan.util;

public class AutoTagOptions {
	/**
	 * These initial values are always replaced, since the only constructor sets all three fields.
	 */
	int numOfTags = 3;
	boolean existingTagsPreserved = true;
	
	boolean doNotCreateNew = false;
	
	public AutoTagOptions(int numOfTags, boolean existingTagsPreserved,
			boolean doNotCreateNew) {
		super();
		this.numOfTags = numOfTags;
		this.existingTagsPreserved = existingTagsPreserved;
		this.doNotCreateNew = doNotCreateNew;
	}
	public boolean isDoNotCreateNew() {
		return doNotCreateNew;
	}
	public void setDoNotCreateNew(boolean doNotCreateNew) {
		this.doNotCreateNew = doNotCreateNew;
	}
	public boolean isExistingTagsPreserved() {
		return existingTagsPreserved;
	}
	public void setExistingTagsPreserved(boolean existingTagsPreserved) {
		this.existingTagsPreserved = existingTagsPreserved;
	}
	public int getNumOfTags() {
		return numOfTags;
	}
	public void setNumOfTags(int numOfTags) {
		this.numOfTags = numOfTags;
	}
	
}
