// Stand-in for the app's backend (test code): a small in-memory server on 127.0.0.1:5172 (the API and
// the uploaded files) and 127.0.0.1:9999 (crash and behaviour reports). Every *.example host resolves
// to 127.0.0.1 through stubs/hosts, so calls are routed by path alone. State starts from
// stubs/server/seed.properties; every answer is computed from that state and from what the app sent.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class BackendServer {

	public static final int API_PORT = 5172;
	public static final int REPORT_PORT = 9999;
	/** the loopback address to listen on; -Dbackend.host with a hosts file to match lets two builds run side by side */
	public static final String HOST = System.getProperty("backend.host", "127.0.0.1");
	private static final int PAGE = 10;
	private static BackendServer instance;
	/** -Dbackend.log=true prints each call and the start of its answer */
	private static final boolean LOG = Boolean.getBoolean("backend.log");

	/** true when another copy (e.g. under another class loader) owns the ports: calls go to it over HTTP */
	private boolean remote;
	private final Map<String, Object[]> failures = new ConcurrentHashMap<String, Object[]>();

	private Properties seed;
	private final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	private final Map<Integer, Board> boards = new LinkedHashMap<Integer, Board>();
	private final Map<Integer, Topic> topics = new LinkedHashMap<Integer, Topic>();
	private final Map<Integer, Post> posts = new LinkedHashMap<Integer, Post>();
	private final List<ChatMsg> chats = new ArrayList<ChatMsg>();
	private final Map<String, Upload> files = new HashMap<String, Upload>();
	/** crash/behaviour logs and abuse reports received: {kind, data} */
	private final List<String[]> reports = new ArrayList<String[]>();
	/** the user who signed in last: the app's session cookie carries no domain, so it may never come back */
	private User current;
	private int nextUid, nextTopic, nextTie, nextSort, nextChat, nextFile;

	public static synchronized BackendServer start() {
		if (instance == null) {
			BackendServer s = new BackendServer();
			try {
				s.bind();
			} catch (BindException e) {
				s.remote = true;
				try {
					s.control("/_backend/ping");
				} catch (IllegalStateException e2) {
					throw new IllegalStateException("port " + API_PORT + " is taken by something else", e2);
				}
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			instance = s;
		}
		return instance;
	}

	/** Runs the stand-in on its own (e.g. to try it with curl). */
	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("backend stand-in on " + HOST + ":" + API_PORT + " and :" + REPORT_PORT);
		Thread.currentThread().join();
	}

	/** Back to the seed: drops every user, topic, message, upload and pending failure. */
	public synchronized void reset() {
		if (remote) {
			control("/_backend/reset");
			return;
		}
		failures.clear();
		users.clear();
		boards.clear();
		topics.clear();
		posts.clear();
		chats.clear();
		files.clear();
		reports.clear();
		current = null;
		nextUid = nextTopic = nextTie = nextSort = nextChat = nextFile = 0;
		loadSeed();
	}

	/** The next request to path (e.g. "/chatroom/getmsg") answers {"ret":ret,"msg":msg}. */
	public void failNext(String path, int ret, String msg) {
		if (remote) {
			control("/_backend/fail?path=" + enc(path) + "&ret=" + ret + "&msg=" + enc(msg));
			return;
		}
		failures.put(normalize(path), new Object[] { ret, msg });
	}

	private void bind() throws IOException {
		reset();
		final HttpServer api = HttpServer.create(new InetSocketAddress(HOST, API_PORT), 50);
		final HttpServer report;
		try {
			report = HttpServer.create(new InetSocketAddress(HOST, REPORT_PORT), 50);
		} catch (IOException e) {
			api.stop(0);
			throw e;
		}
		ThreadFactory daemons = new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "backend-stand-in");
				t.setDaemon(true);
				return t;
			}
		};
		HttpHandler handler = new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				serve(ex);
			}
		};
		api.createContext("/", handler);
		report.createContext("/", handler);
		api.setExecutor(Executors.newCachedThreadPool(daemons));
		report.setExecutor(Executors.newCachedThreadPool(daemons));
		// the servers' dispatcher threads take the daemon flag of the thread that starts them,
		// so a daemon starts them: the stand-in never keeps a finished JVM alive
		Thread starter = daemons.newThread(new Runnable() {
			public void run() {
				api.start();
				report.start();
			}
		});
		starter.start();
		try {
			starter.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private void control(String pathAndQuery) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http://" + HOST + ":" + API_PORT + pathAndQuery)
					.openConnection();
			if (c.getResponseCode() != 200) {
				throw new IOException("stand-in answered " + c.getResponseCode());
			}
			c.getInputStream().close();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---------------------------------------------------------------- seed

	private void loadSeed() {
		File f = new File(System.getProperty("backend.seed", "stubs/server/seed.properties"));
		seed = new Properties();
		try {
			Reader in = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8);
			try {
				seed.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new IllegalStateException("cannot read the backend seed " + f.getAbsolutePath(), e);
		}
		long now = now();
		for (String id : list("board.ids")) {
			Board b = new Board();
			b.id = Integer.parseInt(id);
			b.name = s("board." + id + ".name");
			b.icon = s("board." + id + ".icon");
			b.mood = s("board." + id + ".mood");
			b.room = n("board." + id + ".room");
			b.adUrl = s("board." + id + ".ad.url");
			b.adWidth = n("board." + id + ".ad.width");
			b.adHeight = n("board." + id + ".ad.height");
			b.adTopic = n("board." + id + ".ad.topic");
			for (String label : list("board." + id + ".labels")) {
				String[] kv = label.split(":", 2);
				b.labels.put(Integer.valueOf(kv[0].trim()), kv[1].trim());
			}
			boards.put(b.id, b);
		}
		for (String id : list("user.ids")) {
			User u = newUser(Integer.parseInt(id), n("user." + id + ".regtype"));
			u.nickname = s("user." + id + ".nickname");
			u.gender = n("user." + id + ".gender");
			u.age = n("user." + id + ".age");
			u.signature = s("user." + id + ".signature");
			u.username = s("user." + id + ".username");
		}
		for (String id : list("topic.ids")) {
			Topic t = newTopic(Integer.parseInt(id), n("topic." + id + ".board"), n("topic." + id + ".uid"),
					s("topic." + id + ".title"));
			t.label = n("topic." + id + ".label");
			t.type = n("topic." + id + ".type");
			t.top = n("topic." + id + ".top");
			for (String option : list("topic." + id + ".votes")) {
				String[] kv = option.split(":", 2);
				t.votes.put(kv[0].trim(), kv[1].trim());
			}
			users.get(t.uid).joined.add(t.board);
			addPost(t, t.uid, s("topic." + id + ".content"), "", 0, 0, "", 0, 0, now);
		}
	}

	private String s(String key) {
		return seed.getProperty(key, "").trim();
	}

	private int n(String key) {
		String v = s(key);
		return v.length() == 0 ? 0 : Integer.parseInt(v);
	}

	private List<String> list(String key) {
		List<String> out = new ArrayList<String>();
		for (String v : s(key).split(",")) {
			if (v.trim().length() > 0) {
				out.add(v.trim());
			}
		}
		return out;
	}

	// ---------------------------------------------------------------- HTTP

	private void serve(HttpExchange ex) throws IOException {
		Object answer;
		Request r = new Request();
		try {
			r.read(ex);
			answer = answer(r);
		} catch (RuntimeException e) {
			e.printStackTrace();
			answer = err(500, "stand-in error: " + e);
		}
		byte[] body;
		String type = "application/json; charset=utf-8";
		int code = 200;
		if (answer instanceof Upload) {
			body = ((Upload) answer).data;
			type = ((Upload) answer).type;
		} else if (answer instanceof String) {
			body = ((String) answer).getBytes(StandardCharsets.UTF_8);
			type = "text/html; charset=utf-8";
		} else {
			Map<?, ?> json = (Map<?, ?>) answer;
			if (json == null) {
				code = 404;
				json = err(404, "no such call: " + r.path);
			}
			body = Json.write(json).getBytes(StandardCharsets.UTF_8);
		}
		if (LOG) {
			System.out.println("backend: " + ex.getRequestMethod() + " " + r.path + " -> " + new String(body, 0, Math.min(body.length, 160), StandardCharsets.UTF_8));
		}
		ex.getResponseHeaders().set("Content-Type", type);
		if (r.setCookie != null) {
			ex.getResponseHeaders().add("Set-Cookie", "access_token=" + r.setCookie + "; Domain=.example; Path=/");
		}
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	private static String normalize(String path) {
		return path.startsWith("/index.php/") ? path.substring("/index.php".length()) : path;
	}

	private synchronized Object answer(Request r) {
		String path = normalize(r.path);
		Object[] fail = failures.remove(path);
		if (fail != null) {
			Map<String, Object> m = err((Integer) fail[0], (String) fail[1]);
			if (path.equals("/topic/like")) {
				m.put("status", fail[0]);
				m.put("content", Json.obj("floor", r.i("floor")));
			}
			return m;
		}
		if (path.startsWith("/files/")) {
			return files.get(path.substring("/files/".length()));
		}
		switch (path) {
		case "/_backend/ping":
			return ok(null);
		case "/_backend/reset":
			reset();
			return ok(null);
		case "/_backend/fail":
			failNext(r.p("path"), r.i("ret"), r.p("msg"));
			return ok(null);
		case "/android_collapse.php":
		case "/android_traffic_analysis.php":
			reports.add(new String[] { path, r.p("data") });
			return ok(null);
		case "/user/member/anonymousreg_v3":
			return anonymousRegister(r);
		case "/user/member/login":
			return login(r);
		case "/user/member/authlogin":
			return qqLogin(r);
		case "/user/member/loginout":
			return logout(r);
		case "/user/profile/detail":
		case "/user/profile/detail_v2":
			return profile(r);
		case "/user/profile/edit_v2":
			return editProfile(r);
		case "/prism/upgps":
			return location(r);
		case "/preload/vcv2":
			return version(r);
		case "/activity/checkin":
			return checkin(r);
		case "/category/getdiscuz_v3":
			return board(r);
		case "/invitaion/get_tie_item":
			return topic(r);
		case "/invitaion/add":
			return addTopic(r);
		case "/invitaion/sumbit_vote":
			return vote(r);
		case "/invitaion/jubao":
			return abuse(r);
		case "/topic/like":
			return like(r);
		case "/user/favorite/add_topic":
			return favorite(r);
		case "/openapi/getTopicUrl":
			return shareUrl(r);
		case "/openapi/topic":
			return topicPage(r);
		case "/chatroom/getmsg":
			return chatMessages(r);
		case "/chatroom/sendmsg":
			return sendChat(r);
		case "/chatroom/setonline":
			return online(r);
		case "/user/friend/addfollow":
		case "/user/friend/cancelfollow":
			return follow(r, path.endsWith("/addfollow"));
		case "/user/friend/follows_dynamic_list":
			return followList(r);
		case "/user/friend/get_follows_dynamic":
			return followFeed(r);
		case "/uploads/topic":
			return uploadTopic(r);
		case "/uploads/face":
			return uploadFace(r);
		case "/uploads/chatroom":
		case "/uploads/ablum":
			return uploadImage(r);
		default:
			return null;
		}
	}

	// ---------------------------------------------------------------- users

	/** The caller: by its access_token cookie (or the app's "Set-Cookie" one, or a token param), else the last sign-in. */
	private User me(Request r) {
		String token = r.cookies.get("access_token");
		if (token == null) {
			token = r.cookies.get("Set-Cookie");
		}
		if (token == null && r.params.containsKey("token")) {
			token = r.p("token");
		}
		if (token == null) {
			return current;
		}
		for (User u : users.values()) {
			if (token.equals(u.token)) {
				return u;
			}
		}
		return null;
	}

	private User newUser(int uid, int regType) {
		User u = new User();
		u.uid = uid > 0 ? uid : ++nextUid;
		nextUid = Math.max(nextUid, u.uid);
		u.regType = regType;
		u.regtime = now();
		u.token = UUID.randomUUID().toString().replace("-", "");
		users.put(u.uid, u);
		return u;
	}

	private Map<String, Object> signIn(Request r, User u) {
		current = u;
		r.setCookie = u.token;
		if (boards.containsKey(r.i("discuz_id"))) {
			u.joined.add(r.i("discuz_id"));
		}
		return ok(Json.obj("uid", u.uid, "gender", u.gender, "nickname", u.nickname, "face", u.face, "loginType",
				u.regType, "token", u.token));
	}

	private Map<String, Object> anonymousRegister(Request r) {
		User u = null;
		if (r.i("uid") > 0) {
			u = users.get(r.i("uid"));
		}
		for (Iterator<User> it = users.values().iterator(); u == null && it.hasNext();) {
			User o = it.next();
			if (o.regType == 1 && o.alias.length() > 0 && o.alias.equals(r.p("alias"))) {
				u = o;
			}
		}
		if (u == null) {
			u = newUser(0, 1);
			u.nickname = "游客" + u.uid;
			u.alias = r.p("alias");
		}
		if (r.p("nickname").length() > 0) {
			u.nickname = r.p("nickname");
			u.gender = r.i("gender");
		}
		if (r.p("lat").length() > 0) {
			u.lat = r.p("lat");
			u.lng = r.p("lng");
		}
		return signIn(r, u);
	}

	private Map<String, Object> login(Request r) {
		for (User u : users.values()) {
			if (u.username.length() > 0 && u.username.equals(r.p("username")) && u.password.length() > 0
					&& u.password.equals(r.p("password"))) {
				return signIn(r, u);
			}
		}
		return err(3, "用户名或密码错误");
	}

	private Map<String, Object> qqLogin(Request r) {
		if (r.p("openid").length() == 0) {
			return err(1, "缺少openid");
		}
		User u = null;
		for (User o : users.values()) {
			if (r.p("openid").equals(o.openid)) {
				u = o;
			}
		}
		if (u == null) {
			User old = users.get(r.i("uid"));
			u = old != null && old.regType == 1 ? old : newUser(0, 2);
			u.regType = 2;
			u.openid = r.p("openid");
			u.nickname = r.p("nickname");
			u.qqName = r.p("nickname");
			u.gender = "女".equals(r.p("gender")) ? 0 : 1;
			u.face = r.p("head");
		}
		return signIn(r, u);
	}

	private Map<String, Object> logout(Request r) {
		User u = me(r);
		if (u != null) {
			u.token = UUID.randomUUID().toString().replace("-", "");
		}
		current = null;
		return ok(null);
	}

	private Map<String, Object> profile(Request r) {
		User me = me(r);
		User u = r.i("fuid") > 0 ? users.get(r.i("fuid")) : me;
		if (u == null) {
			return r.i("fuid") > 0 ? err(1, "用户不存在") : offline();
		}
		List<Object> games = new ArrayList<Object>();
		for (Integer id : u.joined) {
			Board b = boards.get(id);
			games.add(Json.obj("discuz_id", b.id, "discuz_name", b.name, "discuz_icon", b.icon));
		}
		List<Object> own = new ArrayList<Object>();
		for (Topic t : topicsBy(u)) {
			Post p = t.posts.get(0);
			own.add(Json.obj("topic_id", t.id, "title", t.title, "content", p.content, "pictrue", p.picture, "width",
					p.width, "height", p.height, "dateline", p.dateline, "discuz_id", t.board, "reply_num",
					t.posts.size() - 1, "level", level(u)));
		}
		long now = now();
		Map<String, Object> info = Json.obj("uid", u.uid, "username", u.username, "nickname", u.nickname,
				"signature", u.signature, "face", u.face, "skin", "", "gender", u.gender, "age", u.age, "astro", 0,
				"regtime", u.regtime, "fans_num", fans(u).size(), "follows_num", u.follows.size(), "discuz_num",
				u.joined.size(), "topic_num", topicsBy(u).size(), "game_num", u.joined.size(), "favorite_num",
				u.favorites.size(), "photo_num", 0, "level", level(u), "exp", exp(u, 0), "dailyExp",
				exp(u, now - 86400), "weekExp", exp(u, now - 7 * 86400), "reg_type", u.regType, "identity",
				String.valueOf(u.identity), "photo_list", new ArrayList<Object>());
		if (u.regType == 2) {
			info.put("qq_nickname", u.qqName);
		}
		return ok(Json.obj("isfollow", me != null && me.follows.containsKey(u.uid) ? 1 : 0, "isfans",
				me != null && u.follows.containsKey(me.uid) ? 1 : 0, "user_info", info, "game_list", games,
				"topic_list", own));
	}

	private Map<String, Object> editProfile(Request r) {
		User u = me(r);
		if (u == null) {
			return offline();
		}
		if (r.params.containsKey("nickname")) {
			u.nickname = r.p("nickname");
		}
		if (r.params.containsKey("gender")) {
			u.gender = r.i("gender");
		}
		if (r.params.containsKey("signature")) {
			u.signature = r.p("signature");
		}
		if (r.params.containsKey("age")) {
			u.age = r.i("age");
		}
		if (r.params.containsKey("identity")) {
			u.identity = r.i("identity");
		}
		if (r.files.containsKey("image")) {
			u.face = store(r, r.files.get("image"));
		}
		return ok(Json.obj("face", u.face));
	}

	private Map<String, Object> location(Request r) {
		User u = me(r);
		if (u == null) {
			return offline();
		}
		u.lat = r.p("lat");
		u.lng = r.p("lng");
		return ok(null);
	}

	private Map<String, Object> version(Request r) {
		String latest = s("app.version").length() > 0 ? s("app.version") : r.p("appver");
		return ok(Json.obj("version", Json.obj("version", latest, "wsnew", s("app.wsnew"), "url", s("app.url"))));
	}

	private Map<String, Object> checkin(Request r) {
		User u = me(r);
		if (u == null) {
			return offline();
		}
		long day = now() / 86400;
		if (u.checkinDay == day) {
			return err(3, "今天已经签到过了");
		}
		u.checkinDay = day;
		u.bonusExp += 5;
		return ok(Json.obj("score", 5));
	}

	private Set<Integer> fans(User u) {
		Set<Integer> out = new LinkedHashSet<Integer>();
		for (User o : users.values()) {
			if (o.follows.containsKey(u.uid)) {
				out.add(o.uid);
			}
		}
		return out;
	}

	/** 5 per topic, 2 per reply, 1 per chat message since the given time, plus check-in bonuses overall. */
	private int exp(User u, long since) {
		int e = since == 0 ? u.bonusExp : 0;
		for (Post p : posts.values()) {
			if (p.uid == u.uid && p.dateline >= since) {
				e += p.floor == 1 ? 5 : 2;
			}
		}
		for (ChatMsg m : chats) {
			if (m.uid == u.uid && m.dateline >= since) {
				e += 1;
			}
		}
		return e;
	}

	private int level(User u) {
		return 1 + exp(u, 0) / 100;
	}

	// ---------------------------------------------------------------- boards and topics

	private Topic newTopic(int id, int board, int uid, String title) {
		Topic t = new Topic();
		t.id = id > 0 ? id : ++nextTopic;
		nextTopic = Math.max(nextTopic, t.id);
		t.board = board;
		t.uid = uid;
		t.title = title;
		topics.put(t.id, t);
		return t;
	}

	private Post addPost(Topic t, int uid, String content, String picture, int width, int height, String audio,
			int audioLength, int quote, long dateline) {
		Post p = new Post();
		p.tie = ++nextTie;
		p.topic = t.id;
		p.uid = uid;
		p.floor = t.posts.size() + 1;
		p.content = content;
		p.picture = picture;
		p.width = width;
		p.height = height;
		p.audio = audio;
		p.audioLength = audioLength;
		p.quote = quote;
		p.dateline = dateline;
		t.posts.add(p);
		t.sort = ++nextSort;
		posts.put(p.tie, p);
		return p;
	}

	private List<Topic> topicsBy(User u) {
		List<Topic> out = new ArrayList<Topic>();
		for (Topic t : sorted(topics.values())) {
			if (t.uid == u.uid) {
				out.add(t);
			}
		}
		return out;
	}

	/** newest activity first (sort_id grows with every new topic or reply) */
	private static List<Topic> sorted(java.util.Collection<Topic> in) {
		List<Topic> out = new ArrayList<Topic>(in);
		Collections.sort(out, new Comparator<Topic>() {
			public int compare(Topic a, Topic b) {
				return b.sort - a.sort;
			}
		});
		return out;
	}

	private Map<String, Object> board(Request r) {
		Board b = boards.get(r.i("discuz_id"));
		if (b == null) {
			return err(1, "坛子不存在");
		}
		int label = r.i("labelid");
		int lastId = r.i("lastid");
		List<Object> list = new ArrayList<Object>();
		int total = 0;
		int replies = 0;
		for (Topic t : sorted(topics.values())) {
			if (t.board != b.id) {
				continue;
			}
			total++;
			replies += t.posts.size() - 1;
			if ((label > 0 && t.label != label) || (lastId > 0 && t.sort >= lastId) || list.size() >= PAGE) {
				continue;
			}
			list.add(topicItem(t));
		}
		if (list.isEmpty() && lastId > 0) {
			return err(4, "没有更多了");
		}
		int lastMsg = 0;
		int unread = 0;
		for (ChatMsg m : chats) {
			if (m.room == b.room) {
				lastMsg = m.id;
				if (m.id > r.i("msgid")) {
					unread++;
				}
			}
		}
		List<Object> labels = new ArrayList<Object>();
		for (Map.Entry<Integer, String> e : b.labels.entrySet()) {
			labels.add(Json.obj("id", e.getKey(), "name", e.getValue()));
		}
		return ok(Json.obj("discuz_id", b.id, "discuz_icon", b.icon, "reply_num", replies, "discuz_name", b.name,
				"topic_num", total, "discuz_mood", b.mood, "chatroom",
				Json.obj("chatroomid", b.room, "unread", unread, "msg_id", lastMsg), "discuz_ad",
				Json.obj("height", b.adHeight, "url", b.adUrl, "width", b.adWidth, "extend",
						Json.obj("ad_addr", b.adTopic)),
				"label", labels, "topic_list", list));
	}

	private Map<String, Object> topicItem(Topic t) {
		Post first = t.posts.get(0);
		Post last = t.posts.get(t.posts.size() - 1);
		User a = users.get(t.uid);
		return Json.obj("state", 0, "title", t.title, "last_reply_content", last == first ? "" : last.content,
				"last_reply_time", last.dateline, "like_num", first.likers.size(), "nickname", a.nickname, "face",
				a.face, "reply_num", t.posts.size() - 1, "uid", a.uid, "topic_id", t.id, "sort_id", t.sort,
				"topic_type", t.type, "gender", a.gender, "jinhua", t.jinhua, "ispic",
				first.picture.length() > 0 ? 1 : 0, "is_audio", first.audio.length() > 0 ? 1 : 0, "is_top", t.top,
				"age", a.age, "read_num", t.reads, "is_award", 0, "is_vote", t.votes.isEmpty() ? 0 : 1, "width",
				first.width, "height", first.height, "content", first.content, "picture", first.picture);
	}

	private Map<String, Object> topic(Request r) {
		Topic t = topics.get(r.i("topic_id"));
		if (t == null) {
			return err(11, "该帖子已被删除");
		}
		int floorId = r.i("floorid");
		boolean pull = r.i("flag") == 1;
		if (floorId == 0) {
			t.reads++;
		}
		List<Object> list = new ArrayList<Object>();
		for (Post p : t.posts) {
			if ((r.i("only") == 1 && p.uid != t.uid) || (pull ? p.floor < floorId : p.floor <= floorId)
					|| list.size() >= PAGE) {
				continue;
			}
			User a = users.get(p.uid);
			Map<String, Object> sub = Json.obj();
			Post q = posts.get(p.quote);
			if (q != null) {
				User qa = users.get(q.uid);
				sub = Json.obj("nickname", qa.nickname, "user_id", qa.uid, "tie_id", q.tie, "floor", q.floor,
						"content", q.content, "gender", qa.gender);
			}
			List<Object> vote = new ArrayList<Object>();
			if (p.floor == 1) {
				for (Map.Entry<String, String> e : t.votes.entrySet()) {
					vote.add(Json.obj("name", e.getValue(), "option", e.getKey(), "num", count(t.voters, e.getKey())));
				}
			}
			list.add(Json.obj("state", 0, "content", p.content, "discuz_id", t.board, "face", a.face, "floor",
					p.floor, "gender", a.gender, "tie_id", p.tie, "nickname", a.nickname, "picture", p.picture,
					"rank", level(a), "user_id", a.uid, "width", p.width, "height", p.height, "platform",
					p.platform, "dateline", p.dateline, "audio", p.audio, "audio_length", p.audioLength, "zans",
					p.likers.size(), "is_sub", sub, "vote", vote));
		}
		if (list.isEmpty() && floorId > 0 && !pull) {
			return err(4, "没有更多了");
		}
		Map<String, Object> m = ok(Json.obj("title", t.title, "topic_type", t.type, "reply_counts",
				t.posts.size() - 1, "list", list));
		m.put("timestamp", now());
		return m;
	}

	private static int count(Map<Integer, String> voters, String option) {
		int n = 0;
		for (String o : voters.values()) {
			if (o.equals(option)) {
				n++;
			}
		}
		return n;
	}

	private Map<String, Object> addTopic(Request r) {
		User u = me(r);
		if (u == null) {
			return offline();
		}
		Board b = boards.get(r.i("discuz_id"));
		if (b == null) {
			return err(1, "坛子不存在");
		}
		if (r.p("title").trim().length() == 0 || (r.p("content").trim().length() == 0 && r.p("image").length() == 0)) {
			return err(1, "标题或内容为空");
		}
		Upload audio = files.get(r.p("audio").replaceFirst("^.*/files/", ""));
		Topic t = newTopic(0, b.id, u.uid, r.p("title"));
		addPost(t, u.uid, r.p("content"), r.p("image"), r.i("width"), r.i("height"), r.p("audio"),
				audio == null ? 0 : audio.audioLength, 0, now());
		u.joined.add(b.id);
		return ok(Json.obj("discuz_id", b.id, "topic_id", t.id));
	}

	private Map<String, Object> vote(Request r) {
		User u = me(r);
		Topic t = topics.get(r.i("topic_id"));
		if (u == null) {
			return offline();
		}
		if (t == null || !t.votes.containsKey(r.p("option"))) {
			return err(1, "没有这个投票项");
		}
		if (t.voters.containsKey(u.uid)) {
			return err(5, "已经投过票了");
		}
		t.voters.put(u.uid, r.p("option"));
		return ok(null);
	}

	private Map<String, Object> abuse(Request r) {
		if (!topics.containsKey(r.i("topic_id"))) {
			return err(11, "该帖子已被删除");
		}
		User u = me(r);
		reports.add(new String[] { "abuse", r.i("discuz_id") + "/" + r.i("topic_id") + " by " + (u == null ? 0 : u.uid) });
		return ok(null);
	}

	/** answers {status, msg, content:{floor}}: the app reads "status", not "ret", here */
	private Map<String, Object> like(Request r) {
		User u = me(r);
		Post p = posts.get(r.i("floor"));
		Map<String, Object> m = u == null ? offline() : p == null || p.topic != r.i("topic_id") ? err(1, "帖子不存在")
				: !p.likers.add(u.uid) ? err(3, "已经赞过了") : ok(null);
		return Json.obj("status", m.get("ret"), "msg", m.get("msg"), "content", Json.obj("floor", r.i("floor")));
	}

	private Map<String, Object> favorite(Request r) {
		User u = me(r);
		if (u == null) {
			return offline();
		}
		if (!topics.containsKey(r.i("topic_id"))) {
			return err(11, "该帖子已被删除");
		}
		return u.favorites.add(r.i("topic_id")) ? ok(null) : err(5, "已经收藏过了");
	}

	private Map<String, Object> shareUrl(Request r) {
		Topic t = topics.get(r.i("topic_id"));
		if (t == null) {
			Map<String, Object> m = err(11, "该帖子已被删除");
			m.put("result", Json.obj());
			return m;
		}
		return ok(Json.obj("topic_url", "http://" + r.host + "/openapi/topic?topic_id=" + t.id, "topic_pic",
				t.posts.get(0).picture));
	}

	private Object topicPage(Request r) {
		Topic t = topics.get(r.i("topic_id"));
		if (t == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder("<!DOCTYPE html><meta charset=\"utf-8\"><h1>").append(html(t.title))
				.append("</h1>");
		for (Post p : t.posts) {
			sb.append("<p><b>").append(html(users.get(p.uid).nickname)).append("</b>: ").append(html(p.content));
			if (p.picture.length() > 0) {
				sb.append("<br><img src=\"").append(html(p.picture)).append("\">");
			}
			sb.append("</p>");
		}
		return sb.toString();
	}

	private static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// ---------------------------------------------------------------- chat rooms

	private Board roomBoard(int room) {
		for (Board b : boards.values()) {
			if (b.room == room) {
				return b;
			}
		}
		return null;
	}

	private Map<String, Object> chatMessages(Request r) {
		int room = r.i("roomid");
		if (roomBoard(room) == null) {
			return err(1, "聊天室不存在");
		}
		// reading the room counts as being in it, until the app says it went offline
		if (me(r) != null) {
			roomBoard(room).online.add(me(r).uid);
		}
		int limit = r.i("limit") > 0 ? Math.min(r.i("limit"), 50) : PAGE;
		boolean older = r.i("flag") == 1;
		List<ChatMsg> picked = new ArrayList<ChatMsg>();
		for (ChatMsg m : chats) {
			if (m.room == room && (!older || m.id < r.i("lastid"))) {
				picked.add(m);
			}
		}
		if (picked.isEmpty() && older) {
			return err(4, "没有更多了");
		}
		List<Object> out = new ArrayList<Object>();
		for (ChatMsg m : picked.subList(Math.max(0, picked.size() - limit), picked.size())) {
			User a = users.get(m.uid);
			out.add(Json.obj("lastid", m.id, "uid", a.uid, "gender", a.gender, "nickname", a.nickname, "face",
					a.face, "content", m.content, "picture", m.picture, "width", m.width, "height", m.height, "audio",
					m.audio, "dateline", m.dateline, "type", m.type));
		}
		return ok(out);
	}

	private Map<String, Object> sendChat(Request r) {
		User u = me(r);
		if (u == null) {
			return offline();
		}
		if (roomBoard(r.i("roomid")) == null) {
			return err(1, "聊天室不存在");
		}
		ChatMsg m = new ChatMsg();
		m.picture = r.p("image");
		m.content = m.picture.length() > 0 ? "" : r.p("content");
		if (m.picture.length() == 0 && m.content.trim().length() == 0) {
			return err(1, "内容为空");
		}
		m.id = ++nextChat;
		m.room = r.i("roomid");
		m.uid = u.uid;
		m.type = m.picture.length() > 0 ? 2 : 1;
		m.width = r.i("width");
		m.height = r.i("height");
		m.dateline = now();
		chats.add(m);
		return ok(Json.obj("lastid", m.id, "dateline", m.dateline, "picture", m.picture));
	}

	private Map<String, Object> online(Request r) {
		Board b = roomBoard(r.i("roomid"));
		User u = me(r);
		if (b == null) {
			return err(1, "聊天室不存在");
		}
		if (u != null) {
			if (r.i("online") < 0) {
				b.online.remove(u.uid);
			} else {
				b.online.add(u.uid);
			}
		}
		return ok(Json.obj("online", b.online.size()));
	}

	// ---------------------------------------------------------------- follows

	private Map<String, Object> follow(Request r, boolean add) {
		User u = me(r);
		if (u == null) {
			return offline();
		}
		int fuid = r.i("fuid");
		if (!users.containsKey(fuid) || fuid == u.uid) {
			return err(1, "用户不存在");
		}
		if (add) {
			if (!u.follows.containsKey(fuid)) {
				u.follows.put(fuid, now());
			}
		} else {
			u.follows.remove(fuid);
		}
		return ok(null);
	}

	/** the users I follow, each with the time of their latest post (or of the follow) */
	private Map<String, Object> followList(Request r) {
		User u = me(r);
		if (u == null) {
			return offline();
		}
		List<Object> out = new ArrayList<Object>();
		for (Map.Entry<Integer, Long> e : u.follows.entrySet()) {
			long latest = e.getValue();
			for (Post p : posts.values()) {
				if (p.uid == e.getKey()) {
					latest = Math.max(latest, p.dateline);
				}
			}
			out.add(Json.obj("uid", e.getKey(), "dateline", latest));
		}
		return ok(out);
	}

	/** the topics and replies of the given users ("12|7|"), newest first */
	private Map<String, Object> followFeed(Request r) {
		if (me(r) == null) {
			return offline();
		}
		Set<Integer> uids = new HashSet<Integer>();
		for (String s : r.p("uids").split("\\|")) {
			if (s.trim().matches("\\d+")) {
				uids.add(Integer.valueOf(s.trim()));
			}
		}
		List<Post> picked = new ArrayList<Post>();
		for (Post p : posts.values()) {
			if (uids.contains(p.uid)) {
				picked.add(p);
			}
		}
		Collections.reverse(picked);
		List<Object> out = new ArrayList<Object>();
		for (Post p : picked.subList(0, Math.min(picked.size(), 30))) {
			Topic t = topics.get(p.topic);
			User a = users.get(p.uid);
			Post first = t.posts.get(0);
			Map<String, Object> item = Json.obj("mtype", 1, "uid", a.uid, "nickname", a.nickname, "face", a.face,
					"topic_id", t.id, "title", t.title, "content", first.content, "pic", p.picture, "width", p.width,
					"height", p.height, "dateline", p.dateline, "discuz_id", t.board, "discuz_name",
					boards.get(t.board).name, "replay_count", t.posts.size() - 1, "floor", p.floor, "gender",
					a.gender, "level", level(a), "score", exp(a, 0));
			if (p.floor > 1) {
				item.put("reply", Json.obj("uid", a.uid, "dateline", p.dateline, "content", p.content, "pic",
						p.picture));
			}
			out.add(item);
		}
		return ok(out);
	}

	// ---------------------------------------------------------------- uploads

	private String store(Request r, Upload up) {
		String name = (++nextFile) + up.ext;
		files.put(name, up);
		return "http://" + r.host + "/files/" + name;
	}

	private Map<String, Object> uploadImage(Request r) {
		Upload up = r.files.get("image");
		if (me(r) == null) {
			return offline();
		}
		if (up == null) {
			return err(1, "没有上传文件");
		}
		return ok(Json.obj("image", store(r, up), "width", up.width, "height", up.height));
	}

	private Map<String, Object> uploadTopic(Request r) {
		Upload image = r.files.get("imgfile");
		Upload audio = r.files.get("audio");
		if (me(r) == null) {
			return offline();
		}
		if (image == null && audio == null) {
			return err(1, "没有上传文件");
		}
		if (audio != null) {
			audio.audioLength = r.i("audio_length");
		}
		return ok(Json.obj("audio", audio == null ? "" : store(r, audio), "image", image == null ? "" : store(r, image),
				"height", image == null ? 0 : image.height, "width", image == null ? 0 : image.width));
	}

	private Map<String, Object> uploadFace(Request r) {
		User u = me(r);
		if (u == null) {
			return offline();
		}
		if (!r.files.containsKey("image")) {
			return err(1, "没有上传文件");
		}
		u.face = store(r, r.files.get("image"));
		return ok(Json.obj("face", u.face));
	}

	// ---------------------------------------------------------------- helpers

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	private static Map<String, Object> ok(Object result) {
		Map<String, Object> m = Json.obj("ret", 0, "msg", "ok");
		if (result != null) {
			m.put("result", result);
		}
		return m;
	}

	private static Map<String, Object> err(int ret, String msg) {
		return Json.obj("ret", ret, "msg", msg);
	}

	private static Map<String, Object> offline() {
		return err(2, "登录已失效,请重新登录");
	}

	private static String enc(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	static final class User {
		int uid, gender = 1, age, regType, identity = -1, bonusExp;
		long regtime, checkinDay;
		String token, alias = "", username = "", password = "", openid = "", qqName = "";
		String nickname = "", face = "", signature = "", lat = "", lng = "";
		final Map<Integer, Long> follows = new LinkedHashMap<Integer, Long>();
		final Set<Integer> favorites = new LinkedHashSet<Integer>();
		final Set<Integer> joined = new LinkedHashSet<Integer>();
	}

	static final class Board {
		int id, room, adWidth, adHeight, adTopic;
		String name, icon, mood, adUrl;
		final Map<Integer, String> labels = new LinkedHashMap<Integer, String>();
		final Set<Integer> online = new LinkedHashSet<Integer>();
	}

	static final class Topic {
		int id, board, uid, label, type, top, jinhua, reads, sort;
		String title;
		final List<Post> posts = new ArrayList<Post>();
		/** vote option -> its name, and each voter's option */
		final Map<String, String> votes = new LinkedHashMap<String, String>();
		final Map<Integer, String> voters = new HashMap<Integer, String>();
	}

	static final class Post {
		int tie, topic, uid, floor, width, height, audioLength, platform, quote;
		String content, picture, audio;
		long dateline;
		final Set<Integer> likers = new HashSet<Integer>();
	}

	static final class ChatMsg {
		int id, room, uid, type, width, height;
		String content, picture, audio = "";
		long dateline;
	}

	// ---------------------------------------------------------------- room chat (issue 5)

	/** The users in a room now (in-process only): those who read it and did not leave. */
	public synchronized Set<Integer> roomOnline(int room) {
		if (remote) {
			throw new IllegalStateException("the room's users are read in-process only");
		}
		return new HashSet<Integer>(roomBoard(room).online);
	}
}
