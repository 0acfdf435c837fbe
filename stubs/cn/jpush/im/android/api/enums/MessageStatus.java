// Stand-in for the JMessage IM SDK: the delivery state of a message.
package cn.jpush.im.android.api.enums;

public enum MessageStatus {
	created, send_going, send_success, send_fail, receive_success
}
