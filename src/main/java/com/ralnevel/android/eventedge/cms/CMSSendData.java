/*
 * Declares one callback that takes a section title and a description string.
 */
package com.ralnevel.android.eventedge.cms;

public interface CMSSendData {
	
	 void callWebView(String sectionTitle,String description);

}
