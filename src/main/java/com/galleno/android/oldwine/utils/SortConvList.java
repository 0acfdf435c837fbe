package com.galleno.android.oldwine.utils;

import cn.jpush.im.android.api.model.Conversation;

import java.util.Comparator;

/**
 * Orders conversations newest first by the time of their last message.
 */
public class SortConvList implements Comparator<Conversation> {

	@Override
	public int compare(Conversation c1, Conversation c2) {
		return Long.compare(c2.getLastMsgDate(), c1.getLastMsgDate());
	}
}
