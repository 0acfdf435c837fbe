/*
 * Callback pair that receives publish change events and delete events, each carrying a tag.
 */
package com.galleno.android.oldwine.interfaces;

import com.galleno.android.oldwine.entity.Event;

public interface PublishEventListener {

	public void onChange(Event.PublishEvent event);
	
	public void delete(Event.DeleteEvent event);
	
}
