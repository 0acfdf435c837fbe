// Stand-in for the JMessage IM SDK: the kind of a conversation (only one-to-one chats here).
package cn.jpush.im.android.api.enums;

public enum ConversationType {
	single
}
