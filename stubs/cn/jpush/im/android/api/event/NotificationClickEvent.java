// Stand-in for the JMessage IM SDK: the user tapped a chat notification.
package cn.jpush.im.android.api.event;

public class NotificationClickEvent {
}
