/*
 * Typed Open Graph action whose drop property holds a DropGraphObject.
 */
package com.ixterio.model.facebook;

import com.facebook.model.OpenGraphAction;

public interface DropAction extends OpenGraphAction {

	public DropGraphObject getDrop();
	public void setDrop(DropGraphObject drop);
}
