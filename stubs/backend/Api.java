// Stand-in for the app's back-end server: answers one batch of tagged requests from the store's records.
package backend;

import backend.Store.Act;
import backend.Store.Code;
import backend.Store.Comment;
import backend.Store.Item;
import backend.Store.Msg;
import backend.Store.Pic;
import backend.Store.User;
import backend.Store.Verification;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.ToLongFunction;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import lib.common.model.json.JSONArray;
import lib.common.model.json.JSONObject;

class Api
{
	static class Fail extends RuntimeException
	{
		final int code;

		Fail(int code)
		{
			this(code, TEXTS.getOrDefault(code, "error " + code));
		}

		Fail(int code, String err)
		{
			super(err);
			this.code = code;
		}
	}

	static final Map<Integer, String> TEXTS = Map.ofEntries(Map.entry(2008, "用户未登录，请先登录"), Map.entry(2009, "用户被禁止登录"),
			Map.entry(2010, "用户名和密码不能为空"), Map.entry(2011, "用户不存在"), Map.entry(2012, "用户名或者密码错误"), Map.entry(2013, "请重新登陆"),
			Map.entry(2030, "评论内容不能为空"), Map.entry(2031, "指定的帖子、约酒、拍卖不存在"), Map.entry(2040, "上传图片为空"),
			Map.entry(2041, "关注或取消关注的用户不存在"), Map.entry(2042, "你已经关注过该用户"), Map.entry(2043, "你已经点过赞"), Map.entry(2044, "出价条件不合法"),
			Map.entry(2045, "您已经报名过该约酒"), Map.entry(2046, "上传文件错误"), Map.entry(2047, "手机号码格式错误"), Map.entry(2048, "验证码验证失败"),
			Map.entry(2049, "验证码已过期"), Map.entry(2050, "该手机号码已注册过了"), Map.entry(2052, "约酒/拍卖已经有人报名或者出价，不能删除"),
			Map.entry(2053, "约酒/拍卖已经结束或者被删除了"), Map.entry(2054, "用户未注册"), Map.entry(2055, "不能评论自己"), Map.entry(2056, "评论不存在"),
			Map.entry(2057, "数量不能少于0"), Map.entry(2058, "验证码获取少于60秒"), Map.entry(2061, "你还没有报名"), Map.entry(2062, "你已收藏过了"),
			Map.entry(2063, "你目前已是最高价"));

	static final Set<String> SESSION_ONLY = Set.of("user/profile", "user/im_profile", "user/set", "user/verify", "user/verify_info",
			"user/timeline", "user/posts", "user/invites", "user/auctions", "user/msgs", "user/del_msg", "user/unread", "user/friendcreate",
			"user/friendcancel", "posts/publish", "invite/publish", "Auction/publish", "posts/delete", "invite/delete", "auction/delete",
			"invite/apply", "invite/cancel", "auction/bid", "comment/create", "comment/delete", "comment/create_like", "comment/del_like",
			"common/create_like", "common/del_like", "common/create_favorite", "common/del_favorite", "common/upload", "nearby/position");

	static final String[] ID_KEYS = {"", "p_id", "i_id", "a_id"}, SEARCH_KEYS = {"", "posts", "invite_wine", "auction"};
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault());
	static final Pattern PHONE = Pattern.compile("1[35874]\\d{9}");
	static final SecureRandom RANDOM = new SecureRandom();
	static final Map<String, String> AREAS = new java.util.concurrent.ConcurrentHashMap<>();

	private final Store s;
	private final String base;
	private final byte[] file;
	private final long now = System.currentTimeMillis();
	private String sid;
	private int me;

	/** base: "http://host:port" as the caller addressed the server; file: the batch's file_pic or null. */
	Api(Store store, String base, byte[] file)
	{
		this.s = store;
		this.base = base;
		this.file = file;
	}

	JSONObject run(String text)
	{
		JSONObject batch = new JSONObject(text);
		sid = str(batch, "session_id");
		Integer uid = s.sessions.get(sid);
		me = uid == null ? 0 : uid;
		JSONArray out = new JSONArray(), requests = batch.getJSONArray("requests");
		for (int i = 0; i < requests.length(); i++)
		{
			JSONObject r = requests.getJSONObject(i), item = new JSONObject();
			String tag = str(r, "tag");
			JSONObject p = r.has("data") && r.get("data") instanceof JSONObject ? r.getJSONObject("data") : new JSONObject();
			try
			{
				if (SESSION_ONLY.contains(tag) && me == 0)
					throw new Fail(sid.isEmpty() ? 2008 : 2013);
				item.put("ret_code", 200).put("data", call(tag, p)).put("err", "");
			}
			catch (Fail f)
			{
				item.put("ret_code", f.code).put("data", new JSONObject()).put("err", f.getMessage());
			}
			catch (RuntimeException e)
			{
				item.put("ret_code", 500).put("data", new JSONObject()).put("err", e.toString());
			}
			if (p.has("random"))
				item.put("random", p.get("random"));
			System.out.println("u" + me + " " + tag + " -> " + item.get("ret_code"));
			out.put(item);
		}
		return new JSONObject().put("ret_code", 200).put("err", "").put("data", out);
	}

	private Object call(String tag, JSONObject p)
	{
		switch (tag)
		{
		case "user/sms": return sms(p);
		case "user/check_phone": return checkPhone(p);
		case "user/register": return register(p);
		case "user/login": return login(p);
		case "user/change_password": return changePassword(p);
		case "user/profile": return profile(s.users.get(me));
		case "user/im_profile": return new JSONObject().put("username", "ow" + me).put("password", s.users.get(me).imPassword);
		case "user/im_username": return new JSONObject().put("username", "ow" + other(num(p, "u_id", 0), 2011).id);
		case "user/official_profile": return official();
		case "user/set": return set(p);
		case "user/verify": return verify(p);
		case "user/verify_info": return verifyInfo();
		case "user/ta": return ta(p);
		case "user/ta_posts": return taList(p, 1);
		case "user/ta_invites": return taList(p, 2);
		case "user/ta_auctions": return taList(p, 3);
		case "user/friendcreate": return follow(p);
		case "user/friendcancel": return unfollow(p);
		case "user/fans": return friends(p, true);
		case "user/follows": return friends(p, false);
		case "user/timeline": return timeline(p);
		case "user/posts": return favorites(p, 1, 3);
		case "user/invites": return myInvites(p);
		case "user/auctions": return myAuctions(p);
		case "user/msgs": return msgs(p);
		case "user/del_msg": return delMsg(p);
		case "user/unread": return new JSONObject().put("notify", unread(1)).put("comment", unread(2));
		case "user/sellers": return sellers();
		case "posts/cate": return categories();
		case "posts/lists": return posts(p);
		case "invite/lists": return invites(p);
		case "auction/lists": return auctions(p);
		case "posts/show": return show(p, 1, "p_id");
		case "invite/show": return show(p, 2, "i_id");
		case "auction/show": return show(p, 3, "a_id");
		case "posts/delete": return delete(p, 1, "p_id");
		case "invite/delete": return delete(p, 2, "i_id");
		case "auction/delete": return delete(p, 3, "a_id");
		case "posts/publish": return publish(p, 1);
		case "invite/publish": return publish(p, 2);
		case "Auction/publish": return publish(p, 3);
		case "invite/apply": return apply(p);
		case "invite/cancel": return cancel(p);
		case "auction/bid_lists": return bidList(p);
		case "auction/bid": return bid(p);
		case "comment/lists": return comments(p);
		case "comment/create": return comment(p);
		case "comment/delete": return deleteComment(p);
		case "comment/create_like": return likeComment(p, true);
		case "comment/del_like": return likeComment(p, false);
		case "common/upload": return upload(p);
		case "common/likes": return likes(p);
		case "common/create_like": return mark(p, s.likes, true, 2043, "赞了你的");
		case "common/del_like": return mark(p, s.likes, false, 0, null);
		case "common/create_favorite": return mark(p, s.favorites, true, 2062, "收藏了你的");
		case "common/del_favorite": return mark(p, s.favorites, false, 0, null);
		case "common/ads": return ads();
		case "common/all_lists": return allLists(p);
		case "common/search": return search(p);
		case "common/feedback": return feedback(p);
		case "nearby/users": return nearby(p);
		case "nearby/position": return position(p);
		default: throw new Fail(404, "unknown tag " + tag);
		}
	}

	// ---- account ----

	private JSONObject sms(JSONObject p)
	{
		String phone = str(p, "username");
		int type = num(p, "type", 1) == 2 ? 2 : 1;
		if (!PHONE.matcher(phone).matches())
			throw new Fail(2047);
		User u = s.userByPhone(phone);
		if (type == 1 && u != null)
			throw new Fail(2050);
		if (type == 2 && u == null)
			throw new Fail(2054);
		Code c = s.codes.get(phone + "/" + type);
		if (c != null && now - c.sent < 60_000)
			throw new Fail(2058);
		c = new Code();
		c.code = String.format("%06d", RANDOM.nextInt(1_000_000));
		c.sent = now;
		c.expires = now + 600_000;
		s.codes.put(phone + "/" + type, c);
		System.out.println("SMS code for " + phone + ": " + c.code);
		return new JSONObject();
	}

	private void useCode(String phone, int type, String sms)
	{
		Code c = s.codes.get(phone + "/" + type);
		if (c == null || !c.code.equals(sms))
			throw new Fail(2048);
		if (now > c.expires)
			throw new Fail(2049);
		s.codes.remove(phone + "/" + type);
	}

	private JSONObject checkPhone(JSONObject p)
	{
		String phone = str(p, "username");
		if (!PHONE.matcher(phone).matches())
			throw new Fail(2047);
		if (s.userByPhone(phone) != null)
			throw new Fail(2050);
		return new JSONObject();
	}

	private JSONObject register(JSONObject p)
	{
		String phone = str(p, "username"), password = str(p, "password");
		if (phone.isEmpty() || password.isEmpty())
			throw new Fail(2010);
		if (!PHONE.matcher(phone).matches())
			throw new Fail(2047);
		if (s.userByPhone(phone) != null)
			throw new Fail(2050);
		useCode(phone, 1, str(p, "sms"));
		User u = new User();
		u.id = s.next();
		u.phone = phone;
		u.password = password;
		u.nick = "用户" + (100000 + u.id);
		u.imPassword = Long.toHexString(RANDOM.nextLong());
		u.time = now;
		s.users.put(u.id, u);
		return newSession(u);
	}

	private JSONObject login(JSONObject p)
	{
		String phone = str(p, "username"), password = str(p, "password");
		if (phone.isEmpty() || password.isEmpty())
			throw new Fail(2010);
		User u = s.userByPhone(phone);
		if (u == null)
			throw new Fail(2011);
		if (u.banned)
			throw new Fail(2009);
		if (!u.password.equals(password))
			throw new Fail(2012);
		return newSession(u);
	}

	private JSONObject newSession(User u)
	{
		String id = Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong());
		s.sessions.put(id, u.id);
		return new JSONObject().put("session_id", id);
	}

	private JSONObject changePassword(JSONObject p)
	{
		String phone = str(p, "username"), password = str(p, "password");
		if (phone.isEmpty() || password.isEmpty())
			throw new Fail(2010);
		if (!PHONE.matcher(phone).matches())
			throw new Fail(2047);
		User u = s.userByPhone(phone);
		if (u == null)
			throw new Fail(2054);
		useCode(phone, 2, str(p, "sms"));
		u.password = password;
		return new JSONObject();
	}

	// ---- users ----

	private JSONObject profile(User u)
	{
		return new JSONObject().put("u_id", u.id).put("nick", u.nick).put("face", url(u.face)).put("face_thumb", url(u.face))
				.put("oldwine_id", 100000 + u.id).put("accredited", u.accredited).put("verify_type", u.verifyType).put("grade", s.grade(u))
				.put("integral", s.integral(u)).put("phone", u.phone).put("gender", u.gender).put("province_id", u.provinceId)
				.put("city_id", u.cityId).put("birthday", u.birthday).put("real_name", u.realName).put("shipping_address", u.shippingAddress)
				.put("description", u.description).put("allow_push_chat", u.pushChat).put("allow_push_notice", u.pushNotice)
				.put("allow_push_comment", u.pushComment);
	}

	private JSONObject official()
	{
		User o = null;
		for (User u : s.users.values())
			if (u.verifyType == 4 && !u.banned)
				o = u;
		if (o == null)
			throw new Fail(2011);
		return author(new JSONObject(), o.id).put("alipay", o.alipay).put("weixinpay", o.weixinpay);
	}

	private JSONObject set(JSONObject p)
	{
		User u = s.users.get(me);
		if (p.has("nick")) u.nick = str(p, "nick");
		if (p.has("phone")) u.phone = str(p, "phone");
		if (p.has("gender")) u.gender = str(p, "gender");
		if (p.has("province_id")) u.provinceId = str(p, "province_id");
		if (p.has("city_id")) u.cityId = str(p, "city_id");
		if (p.has("birthday")) u.birthday = str(p, "birthday");
		if (p.has("real_name")) u.realName = str(p, "real_name");
		if (p.has("shipping_address")) u.shippingAddress = str(p, "shipping_address");
		if (p.has("description")) u.description = str(p, "description");
		u.pushChat = (int) num(p, "allow_push_chat", u.pushChat);
		u.pushNotice = (int) num(p, "allow_push_notice", u.pushNotice);
		u.pushComment = (int) num(p, "allow_push_comment", u.pushComment);
		return new JSONObject();
	}

	private JSONObject verify(JSONObject p)
	{
		Verification v = new Verification();
		v.user = me;
		v.type = num(p, "type", 1) == 2 ? 2 : 1;
		v.realName = str(p, "real_name");
		v.phone = str(p, "phone");
		v.address = str(p, "address");
		v.lng = dbl(p, "lng");
		v.lat = dbl(p, "lat");
		v.time = now;
		// The application holds the user's latest pictures of its types at the time it is sent.
		for (int t = 5; t <= (v.type == 2 ? 8 : 6); t++)
			if (s.latestPicture(me, t) > 0)
				v.pics.add(s.latestPicture(me, t));
		s.verifications.put(me, v);
		s.users.get(me).accredited = 3;
		return new JSONObject();
	}

	private JSONObject verifyInfo()
	{
		Verification v = s.verifications.get(me);
		User u = s.users.get(me);
		return new JSONObject().put("real_name", v != null ? v.realName : u.realName).put("phone", v != null ? v.phone : u.phone);
	}

	private User other(long id, int missing)
	{
		User u = s.users.get((int) id);
		if (u == null || id != (int) id)
			throw new Fail(missing);
		return u;
	}

	private JSONObject ta(JSONObject p)
	{
		User u = other(num(p, "u_id", 0), 2011);
		if (u.banned)
			throw new Fail(2009);
		int fans = 0, follows = 0;
		for (Act a : s.follows)
		{
			fans += a.target == u.id ? 1 : 0;
			follows += a.user == u.id ? 1 : 0;
		}
		return new JSONObject().put("u_id", u.id).put("nick", u.nick).put("face", url(u.face)).put("face_thumb", url(u.face))
				.put("gender", u.gender).put("accredited", u.accredited).put("verify_type", u.verifyType).put("grade", s.grade(u))
				.put("oldwine_id", 100000 + u.id).put("follow_count", follows).put("fans_count", fans).put("description", u.description)
				.put("birthday", u.birthday).put("city_name", area(u.cityId)).put("province_name", area(u.provinceId))
				.put("relation", relation(u.id));
	}

	/** An area's name by its code, from the app's own area list (src/main/assets/area.txt: code,name,parent); "" if unknown. */
	private static String area(String code)
	{
		if (AREAS.isEmpty())
			try
			{
				for (String line : Files.readAllLines(Paths.get("src/main/assets/area.txt")))
					AREAS.put(line.split(",")[0], line.split(",")[1]);
			}
			catch (IOException e)
			{
			}
		return AREAS.getOrDefault(code, "");
	}

	private JSONArray taList(JSONObject p, int kind)
	{
		User u = other(num(p, "u_id", 0), 2011);
		if (u.banned)
			throw new Fail(2009);
		return items(after(live(kind, it -> it.owner == u.id), it -> it.id, p));
	}

	private int relation(int uid)
	{
		return me == 0 ? 1 : s.relation(me, uid);
	}

	private JSONObject follow(JSONObject p)
	{
		User u = other(num(p, "follow_uid", 0), 2041);
		if (s.find(s.follows, 0, u.id, me) != null)
			throw new Fail(2042);
		s.act(s.follows, 0, u.id, me, 0);
		s.message(1, u.id, me, 1, me, "关注了你");
		return new JSONObject().put("u_id", u.id).put("relation", relation(u.id));
	}

	private JSONObject unfollow(JSONObject p)
	{
		User u = other(num(p, "cancel_uid", 0), 2041);
		s.follows.remove(s.find(s.follows, 0, u.id, me));
		return new JSONObject().put("u_id", u.id).put("relation", relation(u.id));
	}

	/** A person row (fans, follows, nearby): author block plus the MFriend keys. */
	private JSONObject friendRow(User u, String distance)
	{
		return author(new JSONObject(), u.id).put("nick", u.nick).put("face", url(u.face)).put("face_url", url(u.face))
				.put("relation", relation(u.id)).put("description", u.description).put("distance", distance);
	}

	private JSONArray friends(JSONObject p, boolean fans)
	{
		User u = other(num(p, "u_id", 0), 2011);
		List<Act> l = new ArrayList<>();
		for (Act a : s.follows)
			if ((fans ? a.target : a.user) == u.id)
				l.add(0, a);
		JSONArray out = new JSONArray();
		for (Act a : after(l, a -> a.id, p))
			out.put(friendRow(s.users.get(fans ? a.user : a.target), "").put("f_id", a.id));
		return out;
	}

	private JSONArray sellers()
	{
		JSONArray out = new JSONArray();
		for (User u : s.users.values())
			if (u.accredited == 1 && u.verifyType == 3 && !u.banned)
				out.put(new JSONObject().put("u_id", u.id).put("nick", u.nick).put("face_thumb", url(u.face)));
		return out;
	}

	// ---- messages ----

	private JSONArray msgs(JSONObject p)
	{
		int box = (int) num(p, "type", 1);
		List<Msg> l = new ArrayList<>();
		for (Msg m : s.msgs)
			if (m.to == me && m.box == box)
				l.add(0, m);
		if (!p.has("max_id") && !l.isEmpty())
			s.users.get(me).msgsRead.put(box, l.get(0).id);
		l = after(l, m -> m.id, p);
		JSONArray out = new JSONArray();
		for (Msg m : l)
		{
			User f = s.users.get(m.from);
			Item it = m.cType >= 2 && m.cType <= 4 ? s.items.get(m.cId) : null;
			out.put(new JSONObject().put("m_id", m.id).put("t_u_id", f.id).put("t_nick", f.nick).put("t_face_url", url(f.face))
					.put("t_accredited", f.accredited).put("verify_type", f.verifyType).put("c_type", m.cType).put("c_id", m.cId)
					.put("message", m.text).put("pic", it == null ? "" : cover(it)).put("create_time", time(m.time)));
		}
		return out;
	}

	/** The messages of that type made since the user last loaded the first page of that list. */
	private int unread(int box)
	{
		int read = s.users.get(me).msgsRead.getOrDefault(box, 0), n = 0;
		for (Msg m : s.msgs)
			if (m.to == me && m.box == box && m.id > read)
				n++;
		return n;
	}

	private JSONObject delMsg(JSONObject p)
	{
		long id = num(p, "m_id", 0);
		s.msgs.removeIf(m -> m.id == id && m.to == me);
		return new JSONObject();
	}

	// ---- content ----

	private String url(int pic)
	{
		return pic == 0 ? "" : base + "/files/" + pic + ".jpg";
	}

	private String cover(Item it)
	{
		return it.pics.isEmpty() ? "" : url(it.pics.get(0));
	}

	static String time(long ms)
	{
		return TIME.format(Instant.ofEpochMilli(ms));
	}

	private JSONObject author(JSONObject o, int uid)
	{
		User u = s.users.get(uid);
		return o.put("u_id", u.id).put("u_nick", u.nick).put("u_face_url", url(u.face)).put("accredited", u.accredited)
				.put("verify_type", u.verifyType).put("grade", s.grade(u)).put("integral", s.integral(u));
	}

	private JSONObject item(Item it)
	{
		JSONArray pics = new JSONArray();
		for (int id : it.pics)
			pics.put(new JSONObject().put("pic_id", id).put("pic", url(id)).put("pic_middle", url(id)).put("pic_thumb", url(id)));
		JSONObject o = new JSONObject().put("type", it.kind).put("t_id", it.id).put(ID_KEYS[it.kind], it.id).put("title", it.title)
				.put("content", it.content).put("cover", cover(it)).put("pics", pics).put("publish_time", time(it.time))
				.put("create_time", time(it.time)).put("read_count", it.reads).put("like_count", s.count(s.likes, it.kind, it.id))
				.put("comment_count", s.commentCount(it));
		author(o, it.owner);
		if (it.kind == 1)
			return o.put("cate_id", it.cateId);
		long start = it.kind == 2 ? it.dateTime : it.endTime;
		o.put("status", s.status(it, now)).put("time_left", Math.max(0, start - now / 1000));
		if (it.kind == 2)
		{
			JSONArray applys = new JSONArray();
			for (Act a : s.appliesOf(it))
				applys.put(author(new JSONObject(), a.user));
			return o.put("date_time", time(it.dateTime * 1000)).put("address", it.address).put("cost", it.cost).put("min_num", it.minNum)
					.put("max_num", it.maxNum).put("applys", applys);
		}
		Act top = s.topBid(it);
		return o.put("start_price", it.startPrice).put("add_price", it.addPrice).put("max_price", top == null ? 0 : top.price)
				.put("free_shipping", it.freeShipping).put("end_time", time(it.endTime * 1000));
	}

	private JSONArray items(List<Item> l)
	{
		JSONArray out = new JSONArray();
		for (Item it : l)
			out.put(item(it));
		return out;
	}

	/** Live items of a kind (0 = all kinds), newest first. */
	private List<Item> live(int kind, Predicate<Item> filter)
	{
		List<Item> l = new ArrayList<>();
		for (Item it : s.items.values())
			if (!it.deleted && (kind == 0 || it.kind == kind) && filter.test(it))
				l.add(0, it);
		return l;
	}

	private Item need(int kind, long id)
	{
		Item it = s.item(kind, id);
		if (it == null)
			throw new Fail(2031);
		return it;
	}

	private JSONArray categories()
	{
		JSONArray out = new JSONArray();
		for (Map.Entry<Integer, String> e : s.categories.entrySet())
			out.put(new JSONObject().put("c_id", e.getKey()).put("c_name", e.getValue()));
		return out;
	}

	private JSONArray posts(JSONObject p)
	{
		long cate = num(p, "cate_id", 0);
		return items(after(live(1, it -> cate == 0 || it.cateId == cate), it -> it.id, p));
	}

	/** Filter 1 → open items (1, 2), 2 → full (3), 3 → ended (4, 5). */
	private JSONArray invites(JSONObject p)
	{
		long filter = num(p, "status", 1);
		return items(after(live(2, it -> {
			int st = s.status(it, now);
			return filter == 1 ? st <= 2 : filter == 2 ? st == 3 : st >= 4;
		}), it -> it.id, p));
	}

	private JSONArray auctions(JSONObject p)
	{
		long filter = num(p, "status", 1);
		return items(after(live(3, it -> s.status(it, now) == filter), it -> it.id, p));
	}

	private JSONObject show(JSONObject p, int kind, String key)
	{
		Item it = need(kind, num(p, key, 0));
		it.reads++;
		JSONObject o = item(it).put("is_like", flag(s.likes, it)).put("is_favorite", flag(s.favorites, it))
				.put("share", base + "/share/" + kind + "/" + it.id);
		if (kind == 2)
			o.put("is_apply", flag(s.applies, it));
		if (kind == 3)
			o.put("", it.id);
		return o;
	}

	private int flag(List<Act> acts, Item it)
	{
		return me != 0 && s.find(acts, it.kind, it.id, me) != null ? 1 : 0;
	}

	private JSONObject delete(JSONObject p, int kind, String key)
	{
		Item it = need(kind, num(p, key, 0));
		if (it.owner != me)
			throw new Fail(2031);
		if (kind == 2 && !s.appliesOf(it).isEmpty() || kind == 3 && s.topBid(it) != null)
			throw new Fail(2052);
		it.deleted = true;
		return new JSONObject();
	}

	private JSONObject publish(JSONObject p, int kind)
	{
		String clientId = str(p, "client_id");
		for (Item it : s.items.values())
			if (it.owner == me && it.kind == kind && !clientId.isEmpty() && clientId.equals(it.clientId))
				return new JSONObject().put(ID_KEYS[kind], it.id);
		Item it = new Item();
		it.kind = kind;
		it.owner = me;
		it.title = str(p, "title");
		it.content = str(p, "content");
		it.clientId = clientId;
		it.time = now;
		JSONArray pics = p.optJSONArray("pics");
		for (int i = 0; pics != null && i < pics.length(); i++)
		{
			Pic pic = s.pics.get((int) num(pics.get(i), 0));
			if (pic != null && pic.owner == me)
				it.pics.add(pic.id);
		}
		it.cateId = (int) num(p, "cate_id", 0);
		// The app sends date_time and end_time as Unix seconds minus 26.
		it.dateTime = num(p, "date_time", 0) + 26;
		it.address = str(p, "address");
		it.cost = str(p, "cost");
		it.minNum = (int) num(p, "min_num", 0);
		it.maxNum = (int) num(p, "max_num", 0);
		it.minPrice = (int) num(p, "min_price", 0);
		it.addPrice = (int) num(p, "add_price", 0);
		it.startPrice = (int) num(p, "start_price", 0);
		it.endTime = num(p, "end_time", 0) + 26;
		it.freeShipping = (int) num(p, "free_shipping", 2);
		if (Math.min(Math.min(it.minNum, it.maxNum), Math.min(Math.min(it.minPrice, it.addPrice), it.startPrice)) < 0)
			throw new Fail(2057);
		it.id = s.next();
		s.items.put(it.id, it);
		return new JSONObject().put(ID_KEYS[kind], it.id);
	}

	private JSONObject apply(JSONObject p)
	{
		Item it = need(2, num(p, "i_id", 0));
		if (s.find(s.applies, 2, it.id, me) != null)
			throw new Fail(2045);
		if (s.status(it, now) > 2)
			throw new Fail(2053);
		s.act(s.applies, 2, it.id, me, 0);
		s.message(1, it.owner, me, 3, it.id, "报名了你的约酒");
		return new JSONObject();
	}

	private JSONObject cancel(JSONObject p)
	{
		Item it = need(2, num(p, "i_id", 0));
		Act a = s.find(s.applies, 2, it.id, me);
		if (a == null)
			throw new Fail(2061);
		if (s.status(it, now) > 3)
			throw new Fail(2053);
		s.applies.remove(a);
		return new JSONObject();
	}

	/** Bids, highest first; the auction id arrives under the key "" and each row carries the bidder's id under "". */
	private JSONArray bidList(JSONObject p)
	{
		Item it = s.item(3, num(p, "", 0));
		List<Act> l = new ArrayList<>();
		for (Act a : s.bids)
			if (it != null && a.target == it.id)
				l.add(a);
		l.sort(Comparator.comparingLong((Act a) -> a.price).thenComparingInt(a -> a.id).reversed());
		JSONArray out = new JSONArray();
		for (Act a : page(l, p))
			out.put(author(new JSONObject(), a.user).put("price", a.price).put("create_time", time(a.time)).put("", a.user));
		return out;
	}

	private JSONObject bid(JSONObject p)
	{
		Item it = need(3, num(p, "", 0));
		long price = num(p, "price", 0);
		if (price < 0)
			throw new Fail(2057);
		if (s.status(it, now) != 1)
			throw new Fail(2053);
		Act top = s.topBid(it);
		if (top != null && top.user == me)
			throw new Fail(2063);
		if (it.owner == me || price < (top == null ? it.startPrice : top.price + it.addPrice))
			throw new Fail(2044);
		s.act(s.bids, 3, it.id, me, price);
		s.message(1, it.owner, me, 4, it.id, "对你的拍卖出价" + price + "元");
		return new JSONObject();
	}

	// ---- comments, likes, favourites ----

	private JSONArray comments(JSONObject p)
	{
		Item it = s.item((int) num(p, "type", 0), num(p, "id", 0));
		List<Comment> l = new ArrayList<>();
		for (Comment c : s.comments.values())
			if (it != null && !c.deleted && c.kind == it.kind && c.item == it.id)
				l.add(0, c);
		JSONArray out = new JSONArray();
		for (Comment c : page(l, p))
		{
			JSONObject o = author(new JSONObject(), c.user).put("c_id", c.id).put("contents", c.contents)
					.put("publish_time", time(c.time)).put("like_count", s.count(s.commentLikes, 0, c.id)).put("t_id", c.to)
					.put("t_nick", c.to == 0 ? "" : s.users.get(c.to).nick);
			if (me != 0 && s.find(s.commentLikes, 0, c.id, me) != null)
				o.put("zan_le", true);
			out.put(o);
		}
		return out;
	}

	private JSONObject comment(JSONObject p)
	{
		String contents = str(p, "contents").trim();
		if (contents.isEmpty())
			throw new Fail(2030);
		Item it = need((int) num(p, "type", 0), num(p, "id", 0));
		long to = num(p, "t_id", 0);
		if (to == me)
			throw new Fail(2055);
		Comment c = new Comment();
		c.id = s.next();
		c.kind = it.kind;
		c.item = it.id;
		c.user = me;
		c.to = s.users.containsKey((int) to) ? (int) to : 0;
		c.contents = contents;
		c.time = now;
		s.comments.put(c.id, c);
		s.message(2, it.owner, me, it.kind + 1, it.id, contents);
		if (c.to != 0 && c.to != it.owner)
			s.message(2, c.to, me, it.kind + 1, it.id, contents);
		return new JSONObject().put("c_id", c.id);
	}

	private Comment needComment(long id)
	{
		Comment c = s.comments.get((int) id);
		if (c == null || c.deleted || s.item(c.kind, c.item) == null)
			throw new Fail(2056);
		return c;
	}

	private JSONObject deleteComment(JSONObject p)
	{
		Comment c = needComment(num(p, "id", 0));
		if (c.user != me && s.items.get(c.item).owner != me)
			throw new Fail(2056);
		c.deleted = true;
		return new JSONObject();
	}

	private JSONObject likeComment(JSONObject p, boolean like)
	{
		Comment c = needComment(num(p, "c_id", 0));
		Act a = s.find(s.commentLikes, 0, c.id, me);
		if (like && a != null)
			throw new Fail(2043);
		if (like)
			s.act(s.commentLikes, 0, c.id, me, 0);
		else
			s.commentLikes.remove(a);
		return new JSONObject();
	}

	private JSONArray likes(JSONObject p)
	{
		Item it = s.item((int) num(p, "type", 0), num(p, "id", 0));
		List<Act> l = new ArrayList<>();
		for (Act a : s.likes)
			if (it != null && a.kind == it.kind && a.target == it.id)
				l.add(0, a);
		JSONArray out = new JSONArray();
		for (Act a : page(l, p))
			out.put(author(new JSONObject(), a.user).put("publish_time", time(a.time)));
		return out;
	}

	/** Like or favourite (on), or take it back (off). */
	private JSONObject mark(JSONObject p, List<Act> acts, boolean on, int already, String message)
	{
		Item it = need((int) num(p, "type", 0), num(p, "id", 0));
		Act a = s.find(acts, it.kind, it.id, me);
		if (on && a != null)
			throw new Fail(already);
		if (on)
		{
			s.act(acts, it.kind, it.id, me, 0);
			s.message(1, it.owner, me, it.kind + 1, it.id, message + Store.KIND_NAMES[it.kind]);
		}
		else
			acts.remove(a);
		return new JSONObject();
	}

	/** The user's favourites (or applications, bids) as items carrying the record id under "id", newest first. */
	private JSONArray rows(List<Act> l, JSONObject p, boolean numericCost)
	{
		l.removeIf(a -> s.item(a.kind, a.target) == null);
		l.sort(Comparator.comparingInt((Act a) -> a.id).reversed());
		JSONArray out = new JSONArray();
		for (Act a : after(l, a -> a.id, p))
		{
			JSONObject o = item(s.items.get(a.target)).put("id", a.id);
			String cost = o.optString("cost");
			if (numericCost && cost.matches("-?\\d{1,18}"))
				o.put("cost", Long.parseLong(cost));
			out.put(o);
		}
		return out;
	}

	private List<Act> mine(List<Act> acts, int kind)
	{
		List<Act> l = new ArrayList<>();
		for (Act a : acts)
			if (a.user == me && a.kind == kind)
				l.add(a);
		return l;
	}

	private JSONArray favorites(JSONObject p, int kind, int type)
	{
		if (num(p, "type", type) != type)
			throw new Fail(400, "unknown type");
		return rows(mine(s.favorites, kind), p, false);
	}

	/** Type 2: invites the user applied to (cost as a number where it is one); 4: favourites. */
	private JSONArray myInvites(JSONObject p)
	{
		return num(p, "type", 2) == 2 ? rows(mine(s.applies, 2), p, true) : favorites(p, 2, 4);
	}

	/** Type 2: auctions the user bid on (record = their latest bid); 4: auctions they won; 5: favourites. */
	private JSONArray myAuctions(JSONObject p)
	{
		long type = num(p, "type", 2);
		if (type == 5)
			return favorites(p, 3, 5);
		if (type != 2 && type != 4)
			throw new Fail(400, "unknown type");
		List<Act> l = new ArrayList<>();
		Set<Integer> seen = new HashSet<>();
		List<Act> bids = mine(s.bids, 3);
		Collections.reverse(bids);
		for (Act a : bids)
		{
			Item it = s.item(3, a.target);
			if (it != null && seen.add(a.target) && (type == 2 || s.status(it, now) == 2 && s.topBid(it) == a))
				l.add(a);
		}
		return rows(l, p, false);
	}

	// ---- home, search, pictures ----

	private JSONObject upload(JSONObject p)
	{
		if (file == null || file.length == 0)
			throw new Fail(2040);
		try
		{
			if (file.length < 2 || file[0] != (byte) 0xFF || file[1] != (byte) 0xD8 || ImageIO.read(new ByteArrayInputStream(file)) == null)
				throw new Fail(2046);
		}
		catch (IOException e)
		{
			throw new Fail(2046);
		}
		int type = (int) num(p, "type", 0), id = s.addPicture(me, type, file);
		if (type == 4)
			s.users.get(me).face = id;
		return new JSONObject().put("pic_id", id).put("pic", url(id)).put("pic_middle", url(id)).put("pic_thumb", url(id));
	}

	private JSONArray ads()
	{
		JSONArray out = new JSONArray();
		for (Store.Ad a : s.ads)
			out.put(new JSONObject().put("pic", a.url != null ? a.url : url(a.pic)));
		return out;
	}

	/** Interactions: likes, comments, favourites and applications or bids. */
	private int heat(Item it)
	{
		return s.count(s.likes, it.kind, it.id) + s.commentCount(it) + s.count(s.favorites, it.kind, it.id)
				+ s.count(it.kind == 2 ? s.applies : s.bids, it.kind, it.id);
	}

	/** Type 1 newest (cursor t_id), type 2 hot (page numbers): most interactions first, then newest. */
	private JSONArray allLists(JSONObject p)
	{
		List<Item> l = live(0, it -> true);
		if (num(p, "type", 1) == 1)
			return items(after(l, it -> it.id, p));
		l.sort(Comparator.comparingInt(this::heat).thenComparingInt(it -> it.id).reversed());
		return items(page(l, p));
	}

	private JSONArray timeline(JSONObject p)
	{
		return items(after(live(0, it -> s.find(s.follows, 0, it.owner, me) != null), it -> it.id, p));
	}

	/** Case-insensitive substring: users by nick; posts, invites, auctions by title or content (invites also address). */
	private JSONObject search(JSONObject p)
	{
		long type = num(p, "type", 5);
		String key = str(p, "key").trim().toLowerCase();
		JSONObject out = new JSONObject();
		if (type == 1 || type == 5)
		{
			List<User> l = new ArrayList<>();
			for (User u : s.users.values())
				if (!u.banned && u.nick.toLowerCase().contains(key))
					l.add(0, u);
			JSONArray users = new JSONArray();
			for (User u : after(l, u -> u.id, p))
				users.put(author(new JSONObject(), u.id).put("description", u.description));
			out.put("user", users);
		}
		for (int kind = 1; kind <= 3; kind++)
			if (type == kind + 1 || type == 5)
				out.put(SEARCH_KEYS[kind], items(after(live(kind, it -> (it.title + "\n" + it.content + "\n" + it.address).toLowerCase()
						.contains(key)), it -> it.id, p)));
		if (out.length() == 0)
			throw new Fail(400, "unknown type");
		return out;
	}

	private JSONObject feedback(JSONObject p)
	{
		String line = time(now) + " u" + me + ": " + str(p, "content");
		s.feedback.add(line);
		System.out.println("Feedback " + line);
		return new JSONObject();
	}

	// ---- nearby ----

	private static double meters(double lng1, double lat1, double lng2, double lat2)
	{
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * 6_371_000 * Math.asin(Math.sqrt(h));
	}

	/** People with a known position by distance (the caller's position is recorded), or with type 2 verified stores. */
	private JSONArray nearby(JSONObject p)
	{
		Double lng = dbl(p, "lng"), lat = dbl(p, "lat");
		if (lng == null || lat == null)
			throw new Fail(400, "no position");
		boolean stores = num(p, "type", 1) == 2;
		if (!stores && me != 0)
			position(p);
		List<User> l = new ArrayList<>();
		Map<User, Double> dist = new HashMap<>();
		for (User u : s.users.values())
		{
			Verification v = s.verifications.get(u.id);
			Double ulng = stores ? (v == null ? null : v.lng) : u.lng, ulat = stores ? (v == null ? null : v.lat) : u.lat;
			if (u.banned || ulng == null || ulat == null || (stores ? u.accredited != 1 || u.verifyType != 3 : u.id == me))
				continue;
			dist.put(u, meters(lng, lat, ulng, ulat));
			l.add(u);
		}
		l.sort(Comparator.comparingDouble(dist::get));
		JSONArray out = new JSONArray();
		for (User u : page(l, p))
		{
			double m = dist.get(u);
			String d = m < 1000 ? Math.round(m) + "m" : String.format("%.1fkm", m / 1000);
			out.put(stores ? new JSONObject().put("u_id", u.id).put("nick", u.nick).put("face", url(u.face)).put("distance", d) : friendRow(u, d));
		}
		return out;
	}

	private JSONObject position(JSONObject p)
	{
		User u = s.users.get(me);
		u.lng = dbl(p, "lng");
		u.lat = dbl(p, "lat");
		return new JSONObject();
	}

	// ---- parameters and paging ----

	static String str(JSONObject p, String key)
	{
		Object v = p.has(key) ? p.get(key) : null;
		return v instanceof String || v instanceof Number || v instanceof Boolean ? v.toString() : "";
	}

	static long num(Object v, long def)
	{
		if (v instanceof Number)
			return ((Number) v).longValue();
		try
		{
			return v instanceof String ? Long.parseLong(((String) v).trim()) : def;
		}
		catch (NumberFormatException e)
		{
			return def;
		}
	}

	static long num(JSONObject p, String key, long def)
	{
		return num(p.has(key) ? p.get(key) : null, def);
	}

	static Double dbl(JSONObject p, String key)
	{
		Object v = p.has(key) ? p.get(key) : null;
		try
		{
			return v instanceof Number ? Double.valueOf(((Number) v).doubleValue()) : v instanceof String ? Double.valueOf((String) v) : null;
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	/** page_limit, 20 when absent. */
	static int limit(JSONObject p)
	{
		long l = num(p, "page_limit", 20);
		return l <= 0 ? 20 : (int) Math.min(l, Integer.MAX_VALUE);
	}

	/** Cursor paging over a list in descending key order: the rows with key below max_id, page_limit of them. */
	static <T> List<T> after(List<T> l, ToLongFunction<T> key, JSONObject p)
	{
		long max = num(p, "max_id", Long.MAX_VALUE);
		int limit = limit(p);
		List<T> out = new ArrayList<>();
		for (T t : l)
			if (out.size() < limit && key.applyAsLong(t) < max)
				out.add(t);
		return out;
	}

	/** Page-number paging (1-based page, page_limit rows). */
	static <T> List<T> page(List<T> l, JSONObject p)
	{
		long limit = limit(p), from = (Math.max(1, num(p, "page", 1)) - 1) * limit;
		return from >= l.size() ? new ArrayList<>() : l.subList((int) from, (int) Math.min(l.size(), from + limit));
	}
}
