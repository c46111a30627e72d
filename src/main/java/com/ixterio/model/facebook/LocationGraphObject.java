/*
 * Facebook place object extended with a url string property.
 */
package com.ixterio.model.facebook;

import com.facebook.model.GraphPlace;

public interface LocationGraphObject extends GraphPlace {
	
	public String getUrl();
	public void setUrl(String url);
}
