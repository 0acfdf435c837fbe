// Stand-in for the app's back-end server: the records it keeps (in memory) and the operator's actions.
package backend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Store
{
	static final String[] KIND_NAMES = {"", "帖子", "约酒", "拍卖"};

	static class User
	{
		int id, face, accredited = 2, verifyType, pushChat = 1, pushNotice = 1, pushComment = 1;
		String phone, password, imPassword, nick, gender = "", provinceId = "", cityId = "", birthday = "", realName = "",
				shippingAddress = "", description = "", alipay = "", weixinpay = "";
		boolean banned;
		Double lng, lat;
		long time;
		/** Per user/msgs type, the newest message id when the user last loaded that list's first page. */
		final Map<Integer, Integer> msgsRead = new HashMap<>();
	}

	static class Pic
	{
		int id, owner, type;
		byte[] jpeg;
	}

	/** A post (kind 1), invite (2) or auction (3); its id is also its feed key t_id. */
	static class Item
	{
		int id, kind, owner, cateId, reads, minNum, maxNum, minPrice, addPrice, startPrice, freeShipping;
		String title, content, clientId, address = "", cost = "";
		List<Integer> pics = new ArrayList<>();
		long time, dateTime, endTime;
		boolean deleted;
	}

	/** One act of a user on a target: a like, favourite, application, bid, follow or comment like. */
	static class Act
	{
		int id, kind, target, user;
		long price, time;
	}

	static class Comment
	{
		int id, kind, item, user, to;
		String contents;
		long time;
		boolean deleted;
	}

	static class Msg
	{
		int id, box, to, from, cType, cId;
		String text;
		long time;
	}

	static class Verification
	{
		int user, type;
		String realName, phone, address, state = "pending";
		Double lng, lat;
		long time;
		List<Integer> pics = new ArrayList<>();
	}

	static class Code
	{
		String code;
		long sent, expires;
	}

	static class Ad
	{
		int id, pic;
		String url;
	}

	private int seq;
	final Map<Integer, User> users = new LinkedHashMap<>();
	final Map<String, Integer> sessions = new HashMap<>();
	final Map<String, Code> codes = new HashMap<>();
	final Map<Integer, Pic> pics = new HashMap<>();
	final Map<Integer, String> categories = new LinkedHashMap<>();
	final List<Ad> ads = new ArrayList<>();
	final Map<Integer, Item> items = new LinkedHashMap<>();
	final List<Act> likes = new ArrayList<>(), favorites = new ArrayList<>(), applies = new ArrayList<>(), bids = new ArrayList<>(),
			follows = new ArrayList<>(), commentLikes = new ArrayList<>();
	final Map<Integer, Comment> comments = new LinkedHashMap<>();
	final List<Msg> msgs = new ArrayList<>();
	final Map<Integer, Verification> verifications = new HashMap<>();
	final List<String> feedback = new ArrayList<>();

	int next()
	{
		return ++seq;
	}

	User userByPhone(String phone)
	{
		for (User u : users.values())
			if (u.phone.equals(phone))
				return u;
		return null;
	}

	Item item(int kind, long id)
	{
		Item it = items.get((int) id);
		return it == null || it.deleted || it.kind != kind || id != (int) id ? null : it;
	}

	Act find(List<Act> acts, int kind, int target, int user)
	{
		for (Act a : acts)
			if (a.kind == kind && a.target == target && a.user == user)
				return a;
		return null;
	}

	int count(List<Act> acts, int kind, int target)
	{
		int n = 0;
		for (Act a : acts)
			if (a.kind == kind && a.target == target)
				n++;
		return n;
	}

	Act act(List<Act> acts, int kind, int target, int user, long price)
	{
		Act a = new Act();
		a.id = next();
		a.kind = kind;
		a.target = target;
		a.user = user;
		a.price = price;
		a.time = System.currentTimeMillis();
		acts.add(a);
		return a;
	}

	/** Records a message for user {@code to}; nothing when a user acts on their own things. */
	void message(int box, int to, int from, int cType, int cId, String text)
	{
		if (to == from && cType < 5)
			return;
		Msg m = new Msg();
		m.id = next();
		m.box = box;
		m.to = to;
		m.from = from;
		m.cType = cType;
		m.cId = cId;
		m.text = text;
		m.time = System.currentTimeMillis();
		msgs.add(m);
	}

	int commentCount(Item it)
	{
		int n = 0;
		for (Comment c : comments.values())
			if (!c.deleted && c.kind == it.kind && c.item == it.id)
				n++;
		return n;
	}

	/** Applications of an invite, oldest first. */
	List<Act> appliesOf(Item it)
	{
		List<Act> l = new ArrayList<>();
		for (Act a : applies)
			if (a.target == it.id)
				l.add(a);
		return l;
	}

	/** The highest bid of an auction, or null. */
	Act topBid(Item it)
	{
		Act top = null;
		for (Act a : bids)
			if (a.target == it.id && (top == null || a.price > top.price))
				top = a;
		return top;
	}

	/** Invite: 1 open, 2 starting within 24 h, 3 full, 4 ended with enough applicants, 5 ended without. Auction: 1 running, 2 sold, 3 failed. */
	int status(Item it, long now)
	{
		if (it.kind == 3)
			return now < it.endTime * 1000 ? 1 : topBid(it) != null ? 2 : 3;
		int n = appliesOf(it).size();
		if (now >= it.dateTime * 1000)
			return n >= it.minNum ? 4 : 5;
		if (n >= it.maxNum)
			return 3;
		return it.dateTime * 1000 - now <= 24 * 3600 * 1000L ? 2 : 1;
	}

	/** 1 not following, 2 following, 3 mutual (viewer towards other). */
	int relation(int viewer, int other)
	{
		if (find(follows, 0, other, viewer) == null)
			return 1;
		return find(follows, 0, viewer, other) == null ? 2 : 3;
	}

	/** Points: 5 per live publication, 1 per live comment. */
	int integral(User u)
	{
		int n = 0;
		for (Item it : items.values())
			if (!it.deleted && it.owner == u.id)
				n += 5;
		for (Comment c : comments.values())
			if (!c.deleted && c.user == u.id)
				n++;
		return n;
	}

	int grade(User u)
	{
		int[] levels = {0, 10, 50, 100, 200, 500, 1000, 2000, 3000, 5000};
		int points = integral(u), g = 0;
		while (g < levels.length && points >= levels[g])
			g++;
		return g;
	}

	int addPicture(int owner, int type, byte[] jpeg)
	{
		Pic p = new Pic();
		p.id = next();
		p.owner = owner;
		p.type = type;
		p.jpeg = jpeg;
		pics.put(p.id, p);
		return p.id;
	}

	/** The user's latest picture of an upload type, or 0. */
	int latestPicture(int owner, int type)
	{
		int id = 0;
		for (Pic p : pics.values())
			if (p.owner == owner && p.type == type && p.id > id)
				id = p.id;
		return id;
	}

	// ---- operator actions ----

	public synchronized int addCategory(String name)
	{
		int id = next();
		categories.put(id, name);
		return id;
	}

	/** Adds a banner: an image URL, or (url null) a stored picture. */
	public synchronized int addAd(String url, int pic)
	{
		Ad a = new Ad();
		a.id = next();
		a.url = url;
		a.pic = pic;
		ads.add(a);
		return a.id;
	}

	public synchronized int addPicture(byte[] jpeg)
	{
		return addPicture(0, 0, jpeg);
	}

	/** Settles a user's verification: verifyType 2 (expert) or 3 (merchant) approves, null rejects. */
	public synchronized String verify(int uid, Integer verifyType)
	{
		User u = users.get(uid);
		if (u == null)
			return "no user " + uid;
		Verification v = verifications.get(uid);
		if (v != null)
			v.state = verifyType == null ? "rejected" : "approved";
		if (verifyType == null)
			u.accredited = 4;
		else
		{
			u.accredited = 1;
			u.verifyType = verifyType;
		}
		message(1, uid, uid, verifyType == null ? 6 : 5, 0, verifyType == null ? "你的认证申请未通过" : "你的认证申请已通过");
		return "user " + uid + (verifyType == null ? " rejected" : " verified, verify_type " + verifyType);
	}

	/** Makes a user the official middleman (verify_type 4) with the payment accounts shown to buyers. */
	public synchronized String setOfficial(int uid, String alipay, String weixinpay)
	{
		User u = users.get(uid);
		if (u == null)
			return "no user " + uid;
		u.accredited = 1;
		u.verifyType = 4;
		u.alipay = alipay;
		u.weixinpay = weixinpay;
		return "user " + uid + " is the official user";
	}

	public synchronized String setBanned(int uid, boolean banned)
	{
		User u = users.get(uid);
		if (u == null)
			return "no user " + uid;
		u.banned = banned;
		if (banned)
			sessions.values().removeIf(id -> id == uid);
		return "user " + uid + (banned ? " banned" : " unbanned");
	}

	/** The code last texted to a phone for an SMS type (1 registration, 2 password reset), as the log shows it; null if none. */
	public synchronized String smsCode(String phone, int type)
	{
		Code c = codes.get(phone + "/" + type);
		return c == null ? null : c.code;
	}

	public synchronized String describeUsers()
	{
		StringBuilder sb = new StringBuilder();
		for (User u : users.values())
		{
			sb.append(String.format("u_id %d phone %s nick %s accredited %d verify_type %d%s%n", u.id, u.phone, u.nick, u.accredited,
					u.verifyType, u.banned ? " banned" : ""));
			Verification v = verifications.get(u.id);
			if (v != null)
			{
				sb.append(String.format("  verification (%s, %s): %s %s%s, pictures", v.type == 2 ? "store" : "personal", v.state,
						v.realName, v.phone, v.type == 2 ? " " + v.address + " @" + v.lng + "," + v.lat : ""));
				for (int pic : v.pics)
					sb.append(" /files/").append(pic).append(".jpg");
				sb.append(System.lineSeparator());
			}
		}
		return sb.length() == 0 ? "no users" : sb.toString().trim();
	}
}
