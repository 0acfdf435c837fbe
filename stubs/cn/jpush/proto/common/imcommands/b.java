// Stand-in for the JMessage IM SDK (internal): an IM command type of i.a(String, int).
package cn.jpush.proto.common.imcommands;

final class b extends i {
	h a(long sessionId, String appKey) {
		return new h(sessionId, appKey, e());
	}
}
