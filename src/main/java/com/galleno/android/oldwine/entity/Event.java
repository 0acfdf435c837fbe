/*
 * Simple event objects. Each one holds a single value that is set in its constructor and read
 * through a getter: a chat Message, a tag string, an unread count or a target id. None of them has
 * setters.
 */
package com.galleno.android.oldwine.entity;

import cn.jpush.im.android.api.model.Message;

/**
 * Only a container for the nested event types; it has no fields of its own.
 */
public class Event {

	/**
	 * 接收到消息事件
	 *
	 */
	public static class MessageEvent {
		private Message mMessage;

		public MessageEvent(Message message) {
			this.mMessage = message;
		}

		public Message getMessage() {
			return mMessage;
		}
	}
    
	public static class PublishEvent{
		private String tag = "";
		
		public  PublishEvent(String tag){
			this.tag = tag; 
		}

		public String getTag() {
			return tag;
		}
		
		/**
		 * Returns the bare tag, so logging or concatenating the event prints only that.
		 */
		public String toString(){
			return tag;
		}
	}
	
	public static class DeleteEvent{
		private String tag = "";
		
		/**
		 * The no-argument form leaves the tag empty rather than null.
		 */
		public  DeleteEvent(){
			this.tag = ""; 
		}
		
		public DeleteEvent(String tag) {
		  this.tag = tag;
		}
		
		public String getTag() {
			return tag;
		}
	}
	
	public static class UnReadChatEvent {
		/**
		 * The constructor always overwrites this 0 default.
		 */
		private int count = 0;
		public UnReadChatEvent(int cnt) {
			this.count = cnt;
		}

		public int getCount(){
			return count;
		}
	}
	
	public static class UnReadNotifyEvent {
		private int count = 0;
		public UnReadNotifyEvent(int cnt) {
			this.count = cnt;
		}

		public int getCount(){
			return count;
		}
	}
	
	public static class UnReadAllEvent {
		private int count = 0;
		public UnReadAllEvent(int cnt) {
			this.count = cnt;
		}
		
		public int getCount(){
			return count;
		}
	}
	
	public static class UnReadCommentEvent {
		private int count = 0;
		public UnReadCommentEvent(int cnt) {
			this.count = cnt;
		}
		
		public int getCount(){
			return count;
		}
	}
	
	public static class StringEvent {
		private String mTargetID;

		public StringEvent(String id) {
			this.mTargetID = id;
		}

		public String getTargetID() {
			return mTargetID;
		}
	}
}
