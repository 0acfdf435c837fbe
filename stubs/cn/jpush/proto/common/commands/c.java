// Stand-in for the JMessage IM SDK (internal): an IM request (request id + command body).
package cn.jpush.proto.common.commands;

import cn.jpush.proto.common.imcommands.h;

public class c {
	final long rid;
	final h body;

	public c(long rid, h body) {
		this.rid = rid;
		this.body = body;
	}
}
