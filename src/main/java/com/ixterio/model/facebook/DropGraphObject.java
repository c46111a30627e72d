/*
 * Graph object view with a single url property, read and written.
 */
package com.ixterio.model.facebook;

import com.facebook.model.GraphObject;

public interface DropGraphObject extends GraphObject {
	
	public String getUrl();
	public void setUrl(String url);
}
