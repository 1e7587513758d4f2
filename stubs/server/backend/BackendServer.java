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
	private static final Object NO_ANSWER = new Object();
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
	private int nextUid, nextTopic, nextTie, nextSort, nextChat, nextFile, nextFollow;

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
		notices.clear(); // part 8
		nextNotice = 0;
	}

	/**
	 * The next request to path (e.g. "/chatroom/getmsg") answers {"ret":ret,"msg":msg}; a negative ret answers the
	 * HTTP status -ret with no body, as a broken server does; ret 0 closes the connection with no answer, as when the
	 * server can't be reached (async-http sends a GET again, and that one is answered).
	 */
	public void failNext(String path, int ret, String msg) {
		if (remote) {
			control("/_backend/fail?path=" + enc(path) + "&ret=" + ret + "&msg=" + enc(msg));
			return;
		}
		failures.put(normalize(path), new Object[] { ret, msg });
	}

	/** For tests: whether a failure set with failNext still waits for its request. */
	public boolean failing(String path) {
		if (remote) {
			return control("/_backend/failing?path=" + enc(path)).contains("true");
		}
		return failures.containsKey(normalize(path));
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

	/** Sends a control call to the stand-in that owns the ports (this copy or another) and returns its answer. */
	private String control(String pathAndQuery) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http://" + HOST + ":" + API_PORT + pathAndQuery)
					.openConnection();
			java.io.InputStream in = c.getInputStream();
			String answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			in.close();
			return answer;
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
				b.addLabel(label);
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
		if (answer == NO_ANSWER) {
			ex.close();
			return;
		}
		if (answer instanceof Upload && sendFile(ex, (Upload) answer)) {
			return;
		}
		byte[] body;
		String type = "application/json; charset=utf-8";
		int code = 200;
		if (answer instanceof Integer) {
			code = (Integer) answer;
			body = new byte[0];
		} else if (answer instanceof Upload) {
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
		if (fail != null && (Integer) fail[0] == 0) {
			return NO_ANSWER;
		}
		if (fail != null && (Integer) fail[0] < 0) {
			return -(Integer) fail[0];
		}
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
		case "/_backend/failing":
			return ok(Json.obj("failing", failing(r.p("path"))));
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
		case "/chatroom/members":
			return boardUsers(r, false);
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
		// part 4: boards and topics
		case "/_backend/topic":
			return ok(Json.obj("topic_id", seedTopic(r.i("board"), r.i("label"), r.p("title"), r.p("content"))));
		case "/_backend/reply":
			seedReply(r.i("topic"), r.i("uid"), r.p("content"), r.p("picture"));
			return ok(null);
		case "/_backend/vote":
			seedVote(r.i("topic"), r.p("option"), r.p("name"));
			return ok(null);
		case "/_backend/favorite":
			seedFavorite(r.i("uid"), r.i("topic"));
			return ok(null);
		case "/_backend/picture":
			return ok(Json.obj("url", seedPicture(r.i("width"), r.i("height"))));
		case "/_backend/advert":
			seedAdvert(r.i("board"), r.p("url"), r.i("width"), r.i("height"), r.i("topic"));
			return ok(null);
		case "/_backend/icon":
			seedIcon(r.i("board"), r.p("url"));
			return ok(null);
		case "/_backend/board":
			seedBoard(r.i("id"), r.p("name"), r.i("room"), r.p("labels").isEmpty() ? new String[0] : r.p("labels").split(","));
			return ok(null);
		case "/invitaion/get_discuz_lists":
			return boardList(r);
		case "/invitaion/get_square":
		case "/invitaion/mutiljoin":
			return square(r, path.endsWith("/mutiljoin"));
		case "/user/trace/discuz":
			return trace(r);
		case "/user/trace/delete_topic":
			return deleteTrace(r);
		case "/user/favorite/my":
			return myFavorites(r);
		// people: profiles, photo wall, follows, fans, the friends' feed, private letters
		case "/uploads/walls":
		case "/uploads/privatemsg":
			return uploadImage(r);
		case "/user/photo/walls":
			return setWall(r);
		case "/user/photo/upload":
			return addPhoto(r);
		case "/user/photo/delphotow":
			return deletePhotos(r);
		case "/user/friend/follow_list":
			return uidList(r, true);
		case "/user/friend/fans_list":
			return uidList(r, false);
		case "/user/geo/get_uid_info":
			return uidInfo(r);
		case "/user/friend/cancelfans":
			return removeFans(r);
		case "/user/msg/get_private_msg":
		case "/user/msg/get_private_msg_chunk":
			return letters(r, path.endsWith("_chunk"));
		case "/user/msg/send_private_msgv2":
			return sendLetter(r);
		// part 9: game guides, downloads, news, dietitians, secret board
		case "/_backend/throttle":
			fileRate = r.i("rate");
			return ok(null);
		case "/_backend/ranges":
			return rangesSince(r);
		case "/_backend/voice_topic":
			return voiceTopic(r);
		case "/_backend/guide":
			return addGuide(r);
		case "/invitaion/get_long_tie_cat":
			return guideCategories(r);
		case "/invitaion/get_long_tie_detail":
			return guideArticle(r);
		case "/_backend/news":
			return addNews(r);
		case "/news/lists":
			return newsList(r);
		case "/news/page":
			return newsPage(r);
		case "/_backend/dietitian":
			return addDietitian(r);
		case "/invitaion/get_dietitian_lists":
			return boardUsers(r, true);
		case "/category/getdiscuz_haha":
			return secrets(r);
		case "/invitaion/add_haha":
			return addSecret(r, me(r));
		case "/_backend/secret":
			return addSecret(r, users.get(1));
		case "/user/favorite/add_topic_haha":
			return favoriteSecret(r);
		case "/_backend/file":
			return ok(Json.obj("url", store(r, randomFile(r.p("name"), r.i("size")))));
		// part 8: push messages and notices
		case "/activitymsg/getamlist":
			return noticeList(r);
		case "/activitymsg/getam":
			return noticesById(r);
		// part 7: accounts (registering a name and password, password reminders, test accounts)
		case "/_backend/account":
			addAccount(r.p("username"), r.p("password"));
			return ok(null);
		case "/_backend/version":
			publishVersion(r.p("version"), r.p("wsnew"), r.p("url"));
			return ok(null);
		case "/user/member/bindid":
			return bindAccount(r);
		case "/user/member/forgotpass":
			return forgotPassword(r);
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
		User u = byName(r.p("username"));
		if (u != null && u.password.length() > 0 && u.password.equals(r.p("password"))) {
			return signIn(r, u);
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
		// a fuid asks for that user (0: a secret's teller, who has none); without one, the caller
		boolean asked = r.p("fuid").length() > 0;
		User u = asked ? users.get(r.i("fuid")) : me;
		if (u == null) {
			return asked ? err(1, "用户不存在") : offline();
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
				"signature", u.signature, "face", u.face, "skin", u.skin, "gender", u.gender, "age", u.age, "astro", 0,
				"regtime", u.regtime, "fans_num", fans(u).size(), "follows_num", u.follows.size(), "discuz_num",
				u.joined.size(), "topic_num", topicsBy(u).size(), "game_num", u.joined.size(), "favorite_num",
				u.favorites.size(), "photo_num", u.photos.size(), "level", level(u), "exp", exp(u, 0), "dailyExp",
				exp(u, now - 86400), "weekExp", exp(u, now - 7 * 86400), "reg_type", u.regType, "identity",
				String.valueOf(u.identity), "photo_list", photoList(u));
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

	/** the uids that follow a user, in the order they followed */
	private List<Integer> fans(final User u) {
		List<Integer> out = new ArrayList<Integer>();
		for (User o : users.values()) {
			if (o.follows.containsKey(u.uid)) {
				out.add(o.uid);
			}
		}
		Collections.sort(out, new Comparator<Integer>() {
			public int compare(Integer a, Integer b) {
				return Long.compare(users.get(a).follows.get(u.uid), users.get(b).follows.get(u.uid));
			}
		});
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
		p.floor = t.posts.isEmpty() ? 1 : t.posts.get(t.posts.size() - 1).floor + 1;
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
			if (t.uid == u.uid && !secrets.containsKey(t)) {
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
		// pinned topics head the first page (the app draws them as a strip without date) and no later one
		List<Topic> order = sorted(topics.values());
		Collections.sort(order, new Comparator<Topic>() {
			public int compare(Topic a, Topic b) {
				return b.top - a.top;
			}
		});
		for (Topic t : order) {
			if (t.board != b.id) {
				continue;
			}
			total++;
			replies += t.posts.size() - 1;
			if ((label > 0 && t.label != label) || (lastId > 0 && (t.top == 1 || t.sort >= lastId)) || list.size() >= PAGE) {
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
			Secret secret = p.uid == t.uid ? secrets.get(t) : null;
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
			list.add(Json.obj("state", 0, "content", p.content, "discuz_id", t.board, "face",
					secret != null ? secret.face : a.face, "floor", p.floor, "gender",
					secret != null ? secret.gender : a.gender, "tie_id", p.tie, "nickname",
					secret != null ? secret.nickname : a.nickname, "picture", p.picture, "rank", level(a), "user_id",
					secret != null ? 0 : a.uid, "width", p.width, "height", p.height, "platform",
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
		if (r.p("title").length() == 0 || (r.p("content").length() == 0 && r.p("image").length() == 0)) {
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
			Secret secret = p.uid == t.uid ? secrets.get(t) : null;// a secret's teller by the name it was told under
			sb.append("<p><b>").append(html(secret != null ? secret.nickname : users.get(p.uid).nickname))
					.append("</b>: ").append(html(p.content));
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
		if (m.picture.length() == 0 && m.content.length() == 0) {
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
		if (!add) {
			// one uid, or several as "a|b|"
			for (Integer id : ids(r.p("fuid"), "\\|")) {
				u.follows.remove(id);
			}
			return ok(null);
		}
		if (!users.containsKey(fuid) || fuid == u.uid) {
			return err(1, "用户不存在");
		}
		if (!u.follows.containsKey(fuid)) {
			u.follows.put(fuid, (long) ++nextFollow);
		}
		return ok(null);
	}

	/** the users I follow who have posted, each with the time of their latest post, the feed's order */
	private Map<String, Object> followList(Request r) {
		User u = me(r);
		if (u == null) {
			return offline();
		}
		Map<Integer, Post> latest = latestPosts(u.follows.keySet());
		List<Object> out = new ArrayList<Object>();
		for (Integer uid : u.follows.keySet()) {
			if (latest.containsKey(uid)) {
				out.add(Json.obj("uid", uid, "dateline", latest.get(uid).dateline));
			}
		}
		return ok(out);
	}

	/** each of these users' latest topic or reply, secrets left out */
	private Map<Integer, Post> latestPosts(Set<Integer> uids) {
		Map<Integer, Post> latest = new HashMap<Integer, Post>();
		for (Post p : posts.values()) {
			if (uids.contains(p.uid) && !secrets.containsKey(topics.get(p.topic))
					&& (!latest.containsKey(p.uid) || latest.get(p.uid).dateline <= p.dateline)) {
				latest.put(p.uid, p);
			}
		}
		return latest;
	}

	/**
	 * the latest topic or reply of each of the given users ("12|7|"), newest first and, at the same time, in the
	 * order asked: the app pages on from the last row's user in its own list
	 */
	private Map<String, Object> followFeed(Request r) {
		if (me(r) == null) {
			return offline();
		}
		final List<Integer> uids = new ArrayList<Integer>();
		for (String s : r.p("uids").split("\\|")) {
			if (s.trim().matches("\\d+")) {
				uids.add(Integer.valueOf(s.trim()));
			}
		}
		List<Post> picked = new ArrayList<Post>(latestPosts(new HashSet<Integer>(uids)).values());
		Collections.sort(picked, new Comparator<Post>() {
			public int compare(Post a, Post b) {
				int c = Long.compare(b.dateline, a.dateline);
				return c != 0 ? c : uids.indexOf(a.uid) - uids.indexOf(b.uid);
			}
		});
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
		final Map<Integer, Long> follows = new LinkedHashMap<Integer, Long>(); // by the order they were made
		final Set<Integer> favorites = new LinkedHashSet<Integer>();
		final Set<Integer> joined = new LinkedHashSet<Integer>();
		// people: the photo wall, the profile's wall picture and the private conversations by peer
		final List<Photo> photos = new ArrayList<Photo>();
		String skin = "";
		final Map<Integer, Talk> talks = new HashMap<Integer, Talk>();
	}

	static final class Board {
		int id, room, adWidth, adHeight, adTopic;
		String name, icon, mood, adUrl;
		final Map<Integer, String> labels = new LinkedHashMap<Integer, String>();
		final Set<Integer> online = new LinkedHashSet<Integer>();

		/** a label as the seed names it, "id:name" */
		void addLabel(String label) {
			String[] kv = label.split(":", 2);
			labels.put(Integer.valueOf(kv[0].trim()), kv[1].trim());
		}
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

	// ---------------------------------------------------------------- room chat

	/** The users in a room now (in-process only): those who read it and did not leave. */
	public synchronized Set<Integer> roomOnline(int room) {
		if (remote) {
			throw new IllegalStateException("the room's users are read in-process only");
		}
		return new HashSet<Integer>(roomBoard(room).online);
	}

	// ---------------------------------------------------------------- part 4: boards and topics

	/**
	 * For tests: a topic by the board's moderator (seed user 1) under the given label (0 = none), as the seed's
	 * topics are made; returns its id.
	 */
	public synchronized int seedTopic(int board, int label, String title, String content) {
		if (remote) {
			String answer = control("/_backend/topic?board=" + board + "&label=" + label + "&title="
					+ enc(title) + "&content=" + enc(content));
			return Integer.parseInt(answer.replaceAll("(?s).*\"topic_id\":(\\d+).*", "$1"));
		}
		Topic t = newTopic(0, board, 1, title);
		t.label = label;
		addPost(t, 1, content, "", 0, 0, "", 0, 0, now());
		return t.id;
	}

	/** For tests: a reply floor on the topic by the given user (one not yet known is made, named "玩家<uid>"). */
	public synchronized void seedReply(int topic, int uid, String content, String picture) {
		if (remote) {
			control("/_backend/reply?topic=" + topic + "&uid=" + uid + "&content=" + enc(content) + "&picture="
					+ enc(picture));
			return;
		}
		if (!users.containsKey(uid)) {
			newUser(uid, 1).nickname = "玩家" + uid;
		}
		Upload up = files.get(picture.replaceFirst("^.*/files/", ""));
		addPost(topics.get(topic), uid, content, picture, up == null ? 0 : up.width, up == null ? 0 : up.height, "",
				0, 0, now());
	}

	/** For tests: a vote option on the topic. */
	public synchronized void seedVote(int topic, String option, String name) {
		if (remote) {
			control("/_backend/vote?topic=" + topic + "&option=" + enc(option) + "&name=" + enc(name));
			return;
		}
		topics.get(topic).votes.put(option, name);
	}

	/** For tests: another board, with its chat room, no advert and these labels ("id:name", as the seed gives them). */
	public synchronized void seedBoard(int id, String name, int room, String... labels) {
		if (remote) {
			control("/_backend/board?id=" + id + "&name=" + enc(name) + "&room=" + room + "&labels="
					+ enc(String.join(",", labels)));
			return;
		}
		Board b = new Board();
		b.id = id;
		b.name = name;
		b.icon = "";
		b.mood = "";
		b.adUrl = "";
		b.room = room;
		for (String label : labels) {
			b.addLabel(label);
		}
		boards.put(id, b);
	}

	/** For tests: a PNG picture of that size among the uploaded files, as an upload stores it; returns its URL. */
	public synchronized String seedPicture(int width, int height) {
		if (remote) {
			String answer = control("/_backend/picture?width=" + width + "&height=" + height);
			return answer.replaceAll("(?s).*\"url\":\"([^\"]*)\".*", "$1").replace("\\/", "/");
		}
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		try {
			javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(width, height,
					java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		String name = (++nextFile) + ".png";
		files.put(name, new Upload(name, "image/png", png.toByteArray()));
		return "http://p.forum-app.example:" + API_PORT + "/files/" + name;
	}

	/** For tests: the board's advert strip: its picture and the topic it opens. */
	public synchronized void seedAdvert(int board, String url, int width, int height, int topic) {
		if (remote) {
			control("/_backend/advert?board=" + board + "&url=" + enc(url) + "&width=" + width + "&height="
					+ height + "&topic=" + topic);
			return;
		}
		Board b = boards.get(board);
		b.adUrl = url;
		b.adWidth = width;
		b.adHeight = height;
		b.adTopic = topic;
	}

	/** For tests: the board's icon, a picture's URL. */
	public synchronized void seedIcon(int board, String url) {
		if (remote) {
			control("/_backend/icon?board=" + board + "&url=" + enc(url));
			return;
		}
		boards.get(board).icon = url;
	}

	/** For tests: the user adds the topic to their favourites. */
	public synchronized void seedFavorite(int uid, int topic) {
		if (remote) {
			control("/_backend/favorite?uid=" + uid + "&topic=" + topic);
			return;
		}
		users.get(uid).favorites.add(topic);
	}

	/**
	 * The topics a user (fuid, else the caller) took part in, newest first: one entry per topic for the user's latest
	 * floor there (type 1 = posted it, 2 = replied), lastid = that floor's tie id; flag=1 pages on below lastid.
	 */
	private Map<String, Object> trace(Request r) {
		User u = r.i("fuid") > 0 ? users.get(r.i("fuid")) : me(r);
		if (u == null) {
			return r.i("fuid") > 0 ? err(1, "用户不存在") : offline();
		}
		Map<Integer, Post> latest = new LinkedHashMap<Integer, Post>();
		List<Post> all = new ArrayList<Post>(posts.values());
		Collections.reverse(all);
		for (Post p : all) {
			if (p.uid == u.uid && topics.containsKey(p.topic) && !secrets.containsKey(topics.get(p.topic))
					&& !latest.containsKey(p.topic)) {
				latest.put(p.topic, p);
			}
		}
		boolean more = r.i("flag") == 1 && r.i("lastid") > 0;
		List<Object> out = new ArrayList<Object>();
		for (Post p : latest.values()) {
			if ((more && p.tie >= r.i("lastid")) || out.size() >= PAGE) {
				continue;
			}
			Topic t = topics.get(p.topic);
			Board b = boards.get(t.board);
			out.add(Json.obj("lastid", p.tie, "discuz_id", b.id, "discuz_name", b.name, "discuz_icon", b.icon, "type",
					t.uid == u.uid ? 1 : 2, "title", t.title, "extras", t.posts.size() - 1, "dateline", p.dateline,
					"topic_id", t.id));
		}
		if (out.isEmpty() && more) {
			return err(4, "没有更多了");
		}
		return ok(out);
	}

	/**
	 * Removes entries of the caller's topic list, given by their lastid ("5|9|"): a topic the caller started goes with
	 * all its floors; in another topic, the caller's floors go.
	 */
	private Map<String, Object> deleteTrace(Request r) {
		User u = me(r);
		if (u == null) {
			return offline();
		}
		for (String id : r.p("id").split("\\|")) {
			Post p = id.isEmpty() ? null : posts.get(Integer.parseInt(id));
			if (p == null || p.uid != u.uid || !topics.containsKey(p.topic)) {
				continue;
			}
			Topic t = topics.get(p.topic);
			for (Post q : new ArrayList<Post>(t.posts)) {
				if (t.uid == u.uid || q.uid == u.uid) {
					t.posts.remove(q);
					posts.remove(q.tie);
				}
			}
			if (t.uid == u.uid) {
				topics.remove(t.id);
			}
		}
		return ok(null);
	}

	/** The caller's favourite topics, newest first; lastid = the favourite's place in order, flag=1 pages on below it. */
	private Map<String, Object> myFavorites(Request r) {
		User u = me(r);
		if (u == null) {
			return offline();
		}
		List<Integer> ids = new ArrayList<Integer>(u.favorites);
		boolean more = r.i("flag") == 1 && r.i("lastid") > 0;
		List<Object> out = new ArrayList<Object>();
		for (int i = ids.size(); i >= 1 && out.size() < PAGE; i--) {
			Topic t = topics.get(ids.get(i - 1));
			if (t == null || secrets.containsKey(t) || (more && i >= r.i("lastid"))) {
				continue;
			}
			Board b = boards.get(t.board);
			User a = users.get(t.uid);
			out.add(Json.obj("lastid", i, "discuz_id", b.id, "discuz_name", b.name, "discuz_icon", b.icon, "type",
					t.type, "title", t.title, "dateline", t.posts.get(0).dateline, "topic_id", t.id, "uid", a.uid,
					"nickname", a.nickname));
		}
		if (out.isEmpty() && more) {
			return err(4, "没有更多了");
		}
		return ok(out);
	}

	/** Every board, with its topic count in "users_count", the field the board lists show as 帖子数. */
	private Map<String, Object> boardList(Request r) {
		List<Object> out = new ArrayList<Object>();
		for (Board b : boards.values()) {
			int count = 0;
			for (Topic t : topics.values()) {
				if (t.board == b.id) {
					count++;
				}
			}
			out.add(Json.obj("discuz_icon", b.icon, "discuz_id", b.id, "discuz_name", b.name, "users_count", count));
		}
		return ok(out);
	}

	/**
	 * The board square: every board (or, for mutiljoin, the boards of discuzids "28_31_", which the caller joins)
	 * with its topic count, latest topic and up to five members' faces; no categories or adverts are kept.
	 */
	private Map<String, Object> square(Request r, boolean join) {
		Set<Integer> picked = new LinkedHashSet<Integer>();
		for (String id : r.p("discuzids").split("_")) {
			if (id.trim().matches("\\d+")) {
				picked.add(Integer.valueOf(id.trim()));
			}
		}
		User u = me(r);
		List<Object> out = new ArrayList<Object>();
		for (Board b : boards.values()) {
			if (join && !picked.contains(b.id)) {
				continue;
			}
			if (join && u != null) {
				u.joined.add(b.id);
			}
			int count = 0;
			String latest = "";
			for (Topic t : sorted(topics.values())) {
				if (t.board == b.id) {
					latest = count == 0 ? t.title : latest;
					count++;
				}
			}
			List<Object> faces = new ArrayList<Object>();
			for (User m : users.values()) {
				if (m.joined.contains(b.id) && faces.size() < 5) {
					faces.add(Json.obj("user_id", m.uid, "face", m.face));
				}
			}
			out.add(Json.obj("discuz_icon", b.icon, "discuz_id", b.id, "discuz_name", b.name, "tie_counts", count,
					"last_topic_content", latest, "face_lists", faces));
		}
		return ok(Json.obj("categories", new ArrayList<Object>(), "discuz_ad", new ArrayList<Object>(),
				"discuz_lists", out));
	}

	// ---------------------------------------------------------------- people

	private static List<Integer> ids(String raw, String sep) {
		List<Integer> out = new ArrayList<Integer>();
		for (String s : raw.split(sep)) {
			if (s.trim().matches("\\d+")) {
				out.add(Integer.valueOf(s.trim()));
			}
		}
		return out;
	}

	private List<Object> photoList(User u) {
		List<Object> out = new ArrayList<Object>();
		for (Photo p : u.photos) {
			out.add(Json.obj("id", p.id, "url", p.url, "width", p.width, "height", p.height));
		}
		return out;
	}

	/** the uploaded picture becomes the caller's profile wall */
	private Map<String, Object> setWall(Request r) {
		User u = me(r);
		if (u == null) {
			return offline();
		}
		if (r.p("image").length() == 0) {
			return err(1, "没有图片");
		}
		u.skin = r.p("image");
		return ok(Json.obj("skin", u.skin, "skin_width", r.i("width"), "skin_height", r.i("height")));
	}

	/** an uploaded picture is added to the caller's photo wall */
	private Map<String, Object> addPhoto(Request r) {
		User u = me(r);
		if (u == null) {
			return offline();
		}
		if (r.p("image").length() == 0) {
			return err(1, "没有图片");
		}
		int id = 0;
		for (User o : users.values()) {
			for (Photo p : o.photos) {
				id = Math.max(id, p.id);
			}
		}
		Photo p = new Photo();
		p.id = id + 1;
		p.url = r.p("image");
		p.width = r.i("width");
		p.height = r.i("height");
		u.photos.add(p);
		return ok(Json.obj("url", p.url, "id", p.id));
	}

	/** deletes the caller's photos named as "id|id|" */
	private Map<String, Object> deletePhotos(Request r) {
		User u = me(r);
		if (u == null) {
			return offline();
		}
		List<Integer> ids = ids(r.p("id"), "\\|");
		int before = u.photos.size();
		for (Iterator<Photo> it = u.photos.iterator(); it.hasNext();) {
			if (ids.contains(it.next().id)) {
				it.remove();
			}
		}
		return before == u.photos.size() ? err(1, "图片不存在") : ok(null);
	}

	/** the uids a user follows, or its fans, newest first */
	private Map<String, Object> uidList(Request r, boolean follows) {
		User caller = me(r);
		User u = r.i("fuid") > 0 ? users.get(r.i("fuid")) : caller;
		if (u == null) {
			return caller == null ? offline() : err(1, "用户不存在");
		}
		List<Integer> out = new ArrayList<Integer>(follows ? u.follows.keySet() : fans(u));
		Collections.reverse(out);
		return ok(out);
	}

	/** the cards of the users named as "a,b," */
	private Map<String, Object> uidInfo(Request r) {
		List<Object> data = new ArrayList<Object>();
		for (Integer id : ids(r.p("uids"), ",")) {
			User u = users.get(id);
			if (u != null) {
				data.add(Json.obj("uid", u.uid, "gender", u.gender, "nickname", u.nickname, "face", u.face,
						"signature", u.signature, "fans_num", fans(u).size(), "follows_num", u.follows.size(), "level",
						level(u), "astro", 0));
			}
		}
		return data.isEmpty() ? err(4, "没有更多了") : ok(Json.obj("data", data));
	}

	/** the users named as "a|b|" stop following the caller */
	private Map<String, Object> removeFans(Request r) {
		User u = me(r);
		if (u == null) {
			return offline();
		}
		for (Integer id : ids(r.p("fuid"), "\\|")) {
			User fan = users.get(id);
			if (fan != null) {
				fan.follows.remove(u.uid);
			}
		}
		return ok(null);
	}

	private Map<String, Object> letterItem(Talk t, Letter l) {
		return Json.obj("msgid", l.msgid, "pmid", t.pmid, "uid", l.uid, "fuid", l.fuid, "content", l.content,
				"dateline", l.dateline, "picture", l.picture, "picture_thumb", l.picture, "width", l.width, "height",
				l.height, "front_id", l.frontId);
	}

	private Talk talk(User u, int pmid) {
		for (Talk t : u.talks.values()) {
			if (t.pmid == pmid) {
				return t;
			}
		}
		return null;
	}

	/**
	 * The caller's conversation pmid: its newest messages ("limit", oldest first), or with _chunk those
	 * between startid and endid (both excluded, the newest 50 of them).
	 */
	private Map<String, Object> letters(Request r, boolean chunk) {
		User u = me(r);
		if (u == null) {
			return offline();
		}
		Talk t = talk(u, r.i("pmid"));
		if (t == null) {
			return err(1, "会话不存在");
		}
		List<Letter> picked = new ArrayList<Letter>();
		for (Letter l : t.letters) {
			if (!chunk || (l.msgid > r.i("startid") && l.msgid < r.i("endid"))) {
				picked.add(l);
			}
		}
		int limit = chunk ? 50 : r.i("limit") > 0 ? Math.min(r.i("limit"), 50) : PAGE;
		List<Object> data = new ArrayList<Object>();
		for (Letter l : picked.subList(Math.max(0, picked.size() - limit), picked.size())) {
			data.add(letterItem(t, l));
		}
		return ok(Json.obj("data", data));
	}

	/** a letter (text, or a picture uploaded before) to fuid; answers the conversation's letters after startid */
	private Map<String, Object> sendLetter(Request r) {
		User u = me(r);
		if (u == null) {
			return offline();
		}
		User peer = users.get(r.i("fuid"));
		if (peer == null || peer == u) {
			return err(1, "用户不存在");
		}
		if (r.p("image").length() == 0 && r.p("content").length() == 0) {
			return err(1, "内容为空");
		}
		Letter l = letter(u, peer, r.p("content"), r.p("image"));
		l.width = r.i("width");
		l.height = r.i("height");
		Talk t = u.talks.get(peer.uid);
		List<Object> out = new ArrayList<Object>();
		for (Letter o : t.letters) {
			if (o.msgid > r.i("startid")) {
				out.add(letterItem(t, o));
			}
		}
		return ok(out.subList(Math.max(0, out.size() - 50), out.size()));
	}

	private Letter letter(User from, User to, String content, String picture) {
		Talk t = from.talks.get(to.uid);
		int msgid = 0;
		int pmid = 0;
		for (User o : users.values()) {
			for (Talk ot : o.talks.values()) {
				pmid = Math.max(pmid, ot.pmid);
				for (Letter ol : ot.letters) {
					msgid = Math.max(msgid, ol.msgid);
				}
			}
		}
		if (t == null) {
			t = new Talk();
			t.pmid = pmid + 1;
			from.talks.put(to.uid, t);
			to.talks.put(from.uid, t);
		}
		Letter l = new Letter();
		l.msgid = msgid + 1;
		l.frontId = t.letters.isEmpty() ? 0 : t.letters.get(t.letters.size() - 1).msgid;
		l.uid = from.uid;
		l.fuid = to.uid;
		l.content = picture.length() > 0 ? "" : content;
		l.picture = picture;
		l.dateline = now();
		t.letters.add(l);
		return l;
	}

	/** a letter from one user to another, as the other's app would send it (for tests); answers its pmid */
	public synchronized int sendLetter(int from, int to, String content) {
		letter(users.get(from), users.get(to), content, "");
		return users.get(from).talks.get(to).pmid;
	}

	/** the texts and pictures of the conversation between two users, oldest first (for tests) */
	public synchronized List<String> letters(int uid, int fuid) {
		List<String> out = new ArrayList<String>();
		Talk t = users.get(uid).talks.get(fuid);
		for (Letter l : t == null ? new ArrayList<Letter>() : t.letters) {
			out.add(l.picture.length() > 0 ? l.picture : l.content);
		}
		return out;
	}

	/** the urls on a user's photo wall, newest first (for tests) */
	public synchronized List<String> photos(int uid) {
		List<String> out = new ArrayList<String>();
		for (Photo p : users.get(uid).photos) {
			out.add(p.url);
		}
		return out;
	}

	/** a new user of another device, with a nickname (for tests); answers its uid */
	public synchronized int addUser(String nickname) {
		User u = newUser(0, 0);
		u.nickname = nickname;
		return u.uid;
	}

	/** a photo on the user's wall, as the user's app would have added it (for tests) */
	public synchronized void addPhoto(int uid, String url) {
		Photo p = new Photo();
		p.id = users.get(uid).photos.size() + 1000 * uid;
		p.url = url;
		users.get(uid).photos.add(p);
	}

	/** uid follows fuid, as its newest follow, or no longer follows (for tests) */
	public synchronized void setFollow(int uid, int fuid, boolean on) {
		if (on) {
			users.get(uid).follows.put(fuid, (long) ++nextFollow);
		} else {
			users.get(uid).follows.remove(fuid);
		}
	}

	/** a topic by uid on the first board, as uid's app would have posted it secondsAgo (for tests) */
	public synchronized int addTopic(int uid, String title, String content, int secondsAgo) {
		return addTopic(uid, title, content, secondsAgo, "");
	}

	/** For tests: the same, its first post with a picture among the uploads (its URL). */
	public synchronized int addTopic(int uid, String title, String content, int secondsAgo, String picture) {
		Topic t = newTopic(0, boards.keySet().iterator().next(), uid, title);
		Upload up = files.get(picture.replaceFirst("^.*/files/", ""));
		addPost(t, uid, content, picture, up == null ? 0 : up.width, up == null ? 0 : up.height, "", 0, 0,
				now() - secondsAgo);
		return t.id;
	}

	static final class Photo {
		int id, width, height;
		String url;
	}

	/** a private conversation between two users */
	static final class Talk {
		int pmid;
		final List<Letter> letters = new ArrayList<Letter>();
	}

	static final class Letter {
		int msgid, frontId, uid, fuid, width, height;
		String content, picture;
		long dateline;
	}

	/** the face of the user (for tests) */
	public synchronized String face(int uid) {
		return users.get(uid).face;
	}

	/** whether uid follows fuid (for tests) */
	public synchronized boolean follows(int uid, int fuid) {
		return users.get(uid).follows.containsKey(fuid);
	}

	// ---------------------------------------------------------------- part 9: downloads, guides, news, dietitians, secret board

	/** bytes per second at which files are sent (0: at once), and the Range headers of the file requests */
	private volatile int fileRate;
	private final List<String> ranges = new ArrayList<String>();

	/** Lets files come slowly (bytes a second; 0 for at once), so a download can be caught running. */
	public void throttleFiles(int bytesPerSecond) {
		control("/_backend/throttle?rate=" + bytesPerSecond);
	}

	/** The Range headers of the file requests since the last asking ("" for a whole file), oldest first. */
	public String rangesServed() {
		return control("/_backend/ranges");
	}

	/**
	 * A topic on board 28 by its moderator whose first post carries a voice file of size bytes, as one posted with
	 * a recording; answers {"result":{"topic_id":…,"audio":url}}.
	 */
	public String addVoiceTopic(String title, int size) {
		return control("/_backend/voice_topic?title=" + enc(title) + "&size=" + size);
	}

	private Map<String, Object> rangesSince(Request r) {
		List<Object> out = new ArrayList<Object>(ranges);
		ranges.clear();
		return ok(out);
	}

	/** A file of size bytes the server serves, e.g. a published update package; answers {"result":{"url":…}}. */
	public String addFile(String name, int size) {
		return control("/_backend/file?name=" + enc(name) + "&size=" + size);
	}

	private static Upload randomFile(String name, int size) {
		byte[] data = new byte[size];
		new java.util.Random(size).nextBytes(data);
		return new Upload(name, null, data);
	}

	private Map<String, Object> voiceTopic(Request r) {
		Upload audio = randomFile("voice.amr", r.i("size"));
		audio.audioLength = 1 + audio.data.length / 4000;
		Topic t = newTopic(0, 28, 1, r.p("title"));
		String url = store(r, audio);
		addPost(t, 1, r.p("title"), "", 0, 0, url, audio.audioLength, 0, now());
		return ok(Json.obj("topic_id", t.id, "audio", url));
	}

	/** Sends a file whole or the part a Range header asks for (206), at fileRate; false leaves it to serve(). */
	private boolean sendFile(HttpExchange ex, Upload up) throws IOException {
		String range = ex.getRequestHeaders().getFirst("Range");
		synchronized (this) {
			ranges.add(range == null ? "" : range);
		}
		if (range == null && fileRate <= 0) {
			return false;
		}
		int from = 0;
		int to = up.data.length - 1;
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range == null ? "" : range);
		if (m.matches()) {
			from = Integer.parseInt(m.group(1));
			if (m.group(2).length() > 0) {
				to = Math.min(to, Integer.parseInt(m.group(2)));
			}
		}
		ex.getResponseHeaders().set("Content-Type", up.type);
		if (from > to) {
			ex.getResponseHeaders().set("Content-Range", "bytes */" + up.data.length);
			ex.sendResponseHeaders(416, -1);
			ex.close();
			return true;
		}
		if (m.matches()) {
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + up.data.length);
		}
		ex.sendResponseHeaders(m.matches() ? 206 : 200, to - from + 1);
		try {
			for (int at = from; at <= to;) {
				int rate = fileRate;
				int n = Math.min(to + 1 - at, rate > 0 ? Math.max(1, rate / 20) : to + 1 - at);
				ex.getResponseBody().write(up.data, at, n);
				ex.getResponseBody().flush();
				at += n;
				if (rate > 0) {
					Thread.sleep(50);
				}
			}
		} catch (IOException e) {
			// the client stopped reading (a paused download)
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			ex.close();
		}
		return true;
	}

	/** each board's game guide: its categories by name, in the order added; a reset makes new boards without any */
	private final Map<Board, Map<String, GuideCategory>> guides = new java.util.WeakHashMap<Board, Map<String, GuideCategory>>();
	private final Map<Integer, Guide> guideArticles = new HashMap<Integer, Guide>();

	static final class GuideCategory {
		String name;
		int sort;
		final List<Guide> articles = new ArrayList<Guide>();
	}

	static final class Guide {
		int tie, board;
		String title, digest, content, icon = "";
		long dateline;
	}

	/**
	 * Adds an article to a category of the board's game guide (the category is made with the given sort order the
	 * first time); answers {"result":{"tie_id":…}}.
	 */
	public String addGuide(int board, String category, int sort, String title, String content) {
		return control("/_backend/guide?discuz_id=" + board + "&cat=" + enc(category) + "&sort=" + sort + "&title="
				+ enc(title) + "&content=" + enc(content));
	}

	private Map<String, Object> addGuide(Request r) {
		Board b = boards.get(r.i("discuz_id"));
		if (b == null) {
			return err(1, "坛子不存在");
		}
		Map<String, GuideCategory> cats = guides.get(b);
		if (cats == null) {
			cats = new LinkedHashMap<String, GuideCategory>();
			guides.put(b, cats);
		}
		GuideCategory c = cats.get(r.p("cat"));
		if (c == null) {
			c = new GuideCategory();
			c.name = r.p("cat");
			c.sort = r.i("sort");
			cats.put(c.name, c);
		}
		Guide g = new Guide();
		// guide articles are long topics: their ids come from the same sequence as the posts'
		g.tie = ++nextTie;
		g.board = b.id;
		g.title = r.p("title");
		g.content = r.p("content");
		String text = g.content.replaceAll("<[^>]*>", "");
		g.digest = text.length() > 40 ? text.substring(0, 40) : text;
		g.dateline = now();
		c.articles.add(g);
		guideArticles.put(g.tie, g);
		return ok(Json.obj("tie_id", g.tie));
	}

	/** {result:{<key>:{cat_name, discuz_id, sort, sub_cat:[{title, dateline, icon, tie_id, discuz_id, digest}]}}} */
	private Map<String, Object> guideCategories(Request r) {
		Board b = boards.get(r.i("discuz_id"));
		if (b == null) {
			return err(1, "坛子不存在");
		}
		Map<String, Object> result = Json.obj();
		Map<String, GuideCategory> cats = guides.get(b);
		if (cats != null) {
			int n = 0;
			for (GuideCategory c : cats.values()) {
				List<Object> subs = new ArrayList<Object>();
				for (Guide g : c.articles) {
					subs.add(Json.obj("title", g.title, "dateline", String.valueOf(g.dateline), "icon", g.icon,
							"tie_id", g.tie, "discuz_id", g.board, "digest", g.digest));
				}
				result.put("cat_" + (++n), Json.obj("cat_name", c.name, "discuz_id", b.id, "sort", c.sort, "sub_cat",
						subs));
			}
		}
		return ok(result);
	}

	private Map<String, Object> guideArticle(Request r) {
		Guide g = guideArticles.get(r.i("tie_id"));
		if (g == null || !guides.containsKey(boards.get(g.board)) || g.board != r.i("discuz_id")) {
			return err(11, "该资料已被删除");
		}
		return ok(Json.obj("title", g.title, "content", g.content));
	}

	/** news categories by id (the recommended list is category 0) and the articles, oldest first */
	private final Map<Board, Map<Integer, String>> newsCategories = new java.util.WeakHashMap<Board, Map<Integer, String>>();
	private final Map<Board, List<News>> news = new java.util.WeakHashMap<Board, List<News>>();

	static final class News {
		int id, catid;
		String title, digest, thumb, author, source;
		long dateline;
	}

	/** The news live with the first board, so a reset (which makes new boards) drops them. */
	private List<News> news() {
		Board b = boards.values().iterator().next();
		if (!news.containsKey(b)) {
			news.put(b, new ArrayList<News>());
			newsCategories.put(b, new LinkedHashMap<Integer, String>());
		}
		return news.get(b);
	}

	/** Publishes a news article in a category (made the first time it is named); answers {"result":{"id":…}}. */
	public String addNews(int catid, String category, String title, String digest) {
		return control("/_backend/news?catid=" + catid + "&cat=" + enc(category) + "&title=" + enc(title) + "&digest="
				+ enc(digest));
	}

	private Map<String, Object> addNews(Request r) {
		List<News> all = news();
		newsCategories.get(boards.values().iterator().next()).put(r.i("catid"), r.p("cat"));
		News n = new News();
		// news ids share the sequence of the posts, so they grow with everything published
		n.id = ++nextTie;
		n.catid = r.i("catid");
		n.title = r.p("title");
		n.digest = r.p("digest");
		n.thumb = "";
		n.author = "编辑部";
		n.source = "专区";
		n.dateline = now();
		all.add(n);
		return ok(Json.obj("id", n.id));
	}

	private Map<String, Object> newsItem(Request r, News n) {
		return Json.obj("id", n.id, "news_id", n.id, "catid", n.catid, "title", n.title, "thumb", n.thumb, "dateline",
				n.dateline, "digest", n.digest, "author", n.author, "source", n.source, "url", "http://" + r.host
						+ "/index.php/news/page?id=" + n.id, "description", n.digest);
	}

	/**
	 * catid 0: the recommended rows, one per category, newest headline first: the category's newest article with
	 * up to three more of it under it, and the category labels; a refresh (flag 0) gets only rows newer than
	 * lastid. catid > 0: the category's articles, newest first, ten a page after lastid.
	 */
	private Map<String, Object> newsList(Request r) {
		List<News> all = news();
		int catid = r.i("catid");
		int lastId = r.i("lastid");
		List<Object> content = new ArrayList<Object>();
		Map<String, Object> result = Json.obj("page", r.i("page") + 1);
		if (catid == 0) {
			List<Object> cats = new ArrayList<Object>();
			cats.add(Json.obj("catid", 0, "name", "推荐"));
			List<News> heads = new ArrayList<News>();
			for (Map.Entry<Integer, String> c : newsCategories.get(boards.values().iterator().next()).entrySet()) {
				cats.add(Json.obj("catid", c.getKey(), "name", c.getValue()));
				List<News> of = newsOf(all, c.getKey(), 0);
				if (!of.isEmpty() && (r.i("flag") == 1 || of.get(0).id > lastId)) {
					heads.add(of.get(0));
				}
			}
			// newest first; what a refresh adds is sent oldest first, as the app puts each in front of the list
			final int order = lastId > 0 && r.i("flag") == 0 ? -1 : 1;
			Collections.sort(heads, new Comparator<News>() {
				public int compare(News a, News b) {
					return order * (b.id - a.id);
				}
			});
			for (News h : heads) {
				Map<String, Object> row = newsItem(r, h);
				row.put("image", h.thumb);
				row.put("mtype", 0);
				row.put("discuz_id", 0);
				row.put("extid", 0);
				List<Object> under = new ArrayList<Object>();
				for (News n : newsOf(all, h.catid, h.id)) {
					if (under.size() < 3) {
						under.add(newsItem(r, n));
					}
				}
				row.put("news_list", under);
				content.add(row);
			}
			result.put("cat", cats);
		} else {
			for (News n : newsOf(all, catid, lastId)) {
				if (content.size() < PAGE) {
					content.add(newsItem(r, n));
				}
			}
		}
		if (content.isEmpty() && (lastId > 0 || r.i("flag") == 0)) {
			return err(4, "没有更多了");
		}
		result.put("content", content);
		return ok(result);
	}

	/** the category's articles, newest first, older than before (0: all) */
	private static List<News> newsOf(List<News> all, int catid, int before) {
		List<News> out = new ArrayList<News>();
		for (int i = all.size() - 1; i >= 0; i--) {
			News n = all.get(i);
			if (n.catid == catid && (before == 0 || n.id < before)) {
				out.add(n);
			}
		}
		return out;
	}

	private Object newsPage(Request r) {
		for (News n : news()) {
			if (n.id == r.i("id")) {
				return "<!DOCTYPE html><meta charset=\"utf-8\"><h1>" + html(n.title) + "</h1><p>" + html(n.digest)
						+ "</p>";
			}
		}
		return null;
	}

	/** the users listed as dietitians, with their listing ids; a reset makes new users without any */
	private final Map<User, Integer> dietitians = new java.util.WeakHashMap<User, Integer>();

	/** A new user on board 28 listed as a dietitian; answers {"result":{"uid":…}}. */
	public String addDietitian(String nickname, int gender, int age, String signature) {
		return control("/_backend/dietitian?nickname=" + enc(nickname) + "&gender=" + gender + "&age=" + age
				+ "&signature=" + enc(signature));
	}

	private Map<String, Object> addDietitian(Request r) {
		User u = newUser(0, 0);
		u.nickname = r.p("nickname");
		u.gender = r.i("gender");
		u.age = r.i("age");
		u.signature = r.p("signature");
		u.joined.add(28);
		dietitians.put(u, dietitians.size() + 1);
		return ok(Json.obj("uid", u.uid));
	}

	/**
	 * the dietitians of the board (all of them for discuz_id 0), in the order listed; or, for the room's member list,
	 * the users who joined the board
	 */
	private Map<String, Object> boardUsers(Request r, boolean dietitiansOnly) {
		if (me(r) == null) {
			return offline();
		}
		int board = r.i("discuz_id");
		List<Object> out = new ArrayList<Object>();
		for (User u : users.values()) {
			Integer id = dietitiansOnly ? dietitians.get(u) : Integer.valueOf(u.uid);
			if (id != null && (board == 0 || u.joined.contains(board))) {
				out.add(Json.obj("id", id, "user_id", u.uid, "age", u.age, "gender", u.gender, "nickname", u.nickname,
						"face", u.face, "signature", u.signature, "discuz_id", board));
			}
		}
		return ok(out);
	}

	/**
	 * the anonymous face, name, gender and place of each secret (a topic on board 30), which its detail shows for the
	 * teller and which no board, profile, favourite or feed list holds; a reset drops them
	 */
	private final Map<Topic, Secret> secrets = new java.util.WeakHashMap<Topic, Secret>();

	static final class Secret {
		String nickname, face, location;
		int gender;
	}

	/** A secret: a topic of board 30 whose id is its first post's (the board's like call names the topic as floor). */
	/** A secret told by the board's moderator (uid 1) under the given name; answers {"result":{"topic_id":…}}. */
	public String addSecret(String nickname, int gender, String content) {
		return control("/_backend/secret?nickname=" + enc(nickname) + "&title=" + enc(nickname) + "&gender=" + gender
				+ "&face=ic_launcher&location=" + enc(" 来自火星") + "&content=" + enc(content));
	}

	private Map<String, Object> addSecret(Request r, User u) {
		if (u == null) {
			return offline();
		}
		if (r.p("content").trim().length() == 0 || r.p("nickname").trim().length() == 0) {
			return err(1, "昵称或内容为空");
		}
		while (topics.containsKey(nextTie + 1) || posts.containsKey(nextTie + 1)) {
			nextTie++;
		}
		Topic t = newTopic(nextTie + 1, 30, u.uid, r.p("title"));
		Upload audio = files.get(r.p("audio").replaceFirst("^.*/files/", ""));
		addPost(t, u.uid, r.p("content"), r.p("image"), r.i("width"), r.i("height"), r.p("audio"),
				audio == null ? 0 : audio.audioLength, 0, now());
		Secret s = new Secret();
		s.nickname = r.p("nickname");
		s.face = r.p("face");
		s.gender = r.i("gender");
		s.location = r.p("location");
		secrets.put(t, s);
		return ok(Json.obj("topic_id", t.id));
	}

	private int favorites(int topic) {
		int n = 0;
		for (User u : users.values()) {
			if (u.favorites.contains(topic)) {
				n++;
			}
		}
		return n;
	}

	/** the secrets, newest first or (hot=1) most liked first, ten after the row whose sort_id is lastid */
	private Map<String, Object> secrets(Request r) {
		if (me(r) == null) {
			return offline();
		}
		List<Topic> rows = new ArrayList<Topic>();
		for (Topic t : sorted(topics.values())) {
			if (secrets.containsKey(t) && (r.i("labelid") == 0 || t.label == r.i("labelid"))) {
				rows.add(t);
			}
		}
		if (r.i("hot") == 1) {
			Collections.sort(rows, new Comparator<Topic>() {
				public int compare(Topic a, Topic b) {
					return b.posts.get(0).likers.size() - a.posts.get(0).likers.size();
				}
			});
		}
		int from = 0;
		for (int i = 0; r.i("lastid") > 0 && i < rows.size(); i++) {
			if (rows.get(i).sort == r.i("lastid")) {
				from = i + 1;
			}
		}
		List<Object> list = new ArrayList<Object>();
		for (int i = from; i < rows.size() && list.size() < PAGE; i++) {
			Topic t = rows.get(i);
			Secret s = secrets.get(t);
			Post first = t.posts.get(0);
			Post last = t.posts.get(t.posts.size() - 1);
			list.add(Json.obj("state", 0, "title", t.title, "content", first.content, "last_reply_content",
					last == first ? "" : last.content, "last_reply_time", last.dateline, "zan_num",
					first.likers.size(), "like_num", favorites(t.id), "nickname", s.nickname, "face", s.face,
					"reply_num", t.posts.size() - 1, "read_num", t.reads, "topic_id", t.id, "sort_id", t.sort,
					"topic_type", t.type, "gender", s.gender, "jinhua", t.jinhua, "ispic",
					first.picture.length() > 0 ? 1 : 0, "is_audio", first.audio.length() > 0 ? 1 : 0, "is_top", t.top,
					"age", 0, "is_award", 0, "is_vote", 0, "pic", first.picture, "location", s.location, "width",
					first.width, "height", first.height, "viptype", 0));
		}
		if (list.isEmpty() && r.i("lastid") > 0) {
			return err(4, "没有更多了");
		}
		return ok(Json.obj("label", new ArrayList<Object>(), "topic_list", list));
	}

	/** answers {ret, msg, result:{topic_id}}: the app reads the topic back whatever the outcome */
	private Map<String, Object> favoriteSecret(Request r) {
		User u = me(r);
		Topic t = topics.get(r.i("topic_id"));
		Map<String, Object> m = u == null ? offline() : t == null || !secrets.containsKey(t) ? err(11, "该秘密已被删除")
				: !u.favorites.add(t.id) ? err(5, "已经收藏过了") : ok(null);
		m.put("result", Json.obj("topic_id", r.i("topic_id")));
		return m;
	}

	/** A control call to the stand-in that owns the port (this one or another copy); answers its body. */
	// ---------------------------------------------------------------- part 8: push messages and notices

	/** the notices the server holds for its users (uid 0: for every user), in the order they were made */
	private final List<Notice> notices = new ArrayList<Notice>();
	private int nextNotice;

	static final class Notice {
		int id, uid, mtype;
		String title, content, pic, linkdata;
		long dateline;
	}

	/**
	 * Another member (made here if the nickname is new) says content in the chat room; returns the custom message
	 * the push service relays to the room's members (push type 40).
	 */
	public synchronized String roomMessage(int room, String nickname, String content) {
		if (remote) {
			throw new IllegalStateException("the stand-in runs in another class loader");
		}
		User u = null;
		for (User o : users.values()) {
			if (nickname.equals(o.nickname)) {
				u = o;
			}
		}
		if (u == null) {
			u = newUser(0, 1);
			u.nickname = nickname;
		}
		ChatMsg m = new ChatMsg();
		m.id = ++nextChat;
		m.room = room;
		m.uid = u.uid;
		m.type = 1;
		m.content = content;
		m.picture = "";
		m.dateline = now();
		chats.add(m);
		return Json.write(Json.obj("r", room, "i", m.id, "u", u.uid, "g", u.gender, "n", u.nickname, "f", u.face,
				"c", content, "p", "", "w", 0, "h", 0, "a", "", "d", m.dateline, "t", m.type));
	}

	/**
	 * The server makes a notice for user uid (0: everyone): mtype 1 plain text, 2 a news page ({"url"}), 3 a topic
	 * ({"discuz_id","topic_id"}); dated secondsAgo before now. Returns its id.
	 */
	public synchronized int notice(int uid, int mtype, String title, String content, String linkdata, long secondsAgo) {
		if (remote) {
			throw new IllegalStateException("the stand-in runs in another class loader");
		}
		Notice n = new Notice();
		n.id = ++nextNotice;
		n.uid = uid;
		n.mtype = mtype;
		n.title = title;
		n.content = content;
		n.pic = "";
		n.linkdata = linkdata;
		n.dateline = now() - secondsAgo;
		notices.add(n);
		return n.id;
	}

	private Map<String, Object> noticeJson(Notice n) {
		return Json.obj("id", n.id, "mtype", n.mtype, "title", n.title, "content", n.content, "pic", n.pic, "linkdata",
				n.linkdata, "dateline", n.dateline);
	}

	/** The caller's notices, newest first, PAGE at a time: id 0 the newest, else those older than notice id. */
	private Map<String, Object> noticeList(Request r) {
		User u = me(r);
		if (u == null) {
			return offline();
		}
		List<Object> out = new ArrayList<Object>();
		for (int i = notices.size() - 1; i >= 0 && out.size() < PAGE; i--) {
			Notice n = notices.get(i);
			if ((n.uid == 0 || n.uid == u.uid) && (r.i("id") <= 0 || n.id < r.i("id"))) {
				out.add(noticeJson(n));
			}
		}
		return ok(out);
	}

	/** The caller's notices of the ids listed (separated by "," or "|"). */
	private Map<String, Object> noticesById(Request r) {
		User u = me(r);
		if (u == null) {
			return offline();
		}
		Set<String> ids = new HashSet<String>();
		Collections.addAll(ids, r.p("ids").split("[,|]"));
		List<Object> out = new ArrayList<Object>();
		for (int i = notices.size() - 1; i >= 0; i--) {
			Notice n = notices.get(i);
			if ((n.uid == 0 || n.uid == u.uid) && ids.contains(String.valueOf(n.id))) {
				out.add(noticeJson(n));
			}
		}
		return ok(out);
	}

	// ---------------------------------------------------------------- part 7: accounts

	/** An account that signs in with this name and password hash (as the app sends it: md5 of the typed password). */
	public void addAccount(String username, String passwordHash) {
		if (remote) {
			control("/_backend/account?username=" + enc(username) + "&password=" + enc(passwordHash));
			return;
		}
		synchronized (this) {
			User u = newUser(0, 0);
			u.username = username;
			u.password = passwordHash;
			u.nickname = username.replaceFirst("@.*$", "");
		}
	}

	private User byName(String username) {
		for (User u : users.values()) {
			if (u.username.length() > 0 && u.username.equalsIgnoreCase(username.trim())) {
				return u;
			}
		}
		return null;
	}

	/** Publishes a newer app version for the update check (/preload/vcv2), until the next reset. */
	public void publishVersion(String version, String wsnew, String url) {
		if (remote) {
			control("/_backend/version?version=" + enc(version) + "&wsnew=" + enc(wsnew) + "&url=" + enc(url));
			return;
		}
		synchronized (this) {
			seed.setProperty("app.version", version);
			seed.setProperty("app.wsnew", wsnew);
			seed.setProperty("app.url", url);
		}
	}

	/** Gives the calling (anonymous) user a name and password: it becomes an account (reg_type 0). */
	private Map<String, Object> bindAccount(Request r) {
		User u = me(r);
		if (u == null) {
			return offline();
		}
		if (r.p("username").trim().length() == 0 || r.p("password").length() == 0) {
			return err(1, "用户名或密码为空");
		}
		User other = byName(r.p("username"));
		if (other != null && other != u) {
			return err(6, "该邮箱已被注册");
		}
		u.username = r.p("username").trim();
		u.password = r.p("password");
		u.regType = 0;
		return ok(null);
	}

	/** A reset mail goes out only for a registered name; the mails sent are kept with the reports. */
	private Map<String, Object> forgotPassword(Request r) {
		User u = byName(r.p("username"));
		if (u == null || u.password.length() == 0) {
			return err(5, "该邮箱还没有注册");
		}
		reports.add(new String[] { "forgotpass", u.username });
		return ok(null);
	}
}
