/*
 * Callbacks for the four unread-count events, one method each: notifications, chats, the combined
 * total and comments.
 */
package com.galleno.android.oldwine.interfaces;

import com.galleno.android.oldwine.entity.Event;

public interface MessageCenterUnReadListener {
	public void onMessageCeneterNotify(Event.UnReadNotifyEvent event);

	public void onMessageCeneterChat(Event.UnReadChatEvent event);

	public void onMessageCeneterAll(Event.UnReadAllEvent event);
	
	public void onMessageCeneterComment(Event.UnReadCommentEvent event);
	
}
