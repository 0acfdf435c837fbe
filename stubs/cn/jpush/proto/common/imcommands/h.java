// Stand-in for the JMessage IM SDK (internal): the body of an IM command request.
package cn.jpush.proto.common.imcommands;

public class h {
	final long sessionId;
	final String appKey, json;

	h(long sessionId, String appKey, String json) {
		this.sessionId = sessionId;
		this.appKey = appKey;
		this.json = json;
	}
}
