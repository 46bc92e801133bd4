/*
 * A small replacement for the app's backend (/WeatherCrowd/...), Google's geocoder and the weather
 * warning service, kept in memory, for tests and local runs. Not the real services.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Answers every path on 127.0.0.1 for GET and POST (query string, urlencoded form or multipart).
 * Backend replies are HTTP 200 with {"result":0,"err":"","data":..} or {"result":1,"err":".."}.
 */
public class StubServer implements HttpHandler {
	private static final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
	private static final String[] WARNING_KEYS = { "areaAffected", "duration", "expectedResult",
			"currentWeather", "issueDate", "warningColor", "warningID", "warningLang", "warningMode",
			"warningType", "target_audience" };
	/** Backend calls that need a valid email and pwd. */
	private static final Set<String> SIGNED_IN = Set.of("profileUpdate", "profilePhoto", "profileQueryFacebook", "post",
			"delPostByOwner", "comment", "delComment", "like", "unlike", "flag", "addFollowing", "delFollowing", "delFollower",
			"getFavorite", "addFavorite", "delFavorite", "getNotice", "getPush", "setPush");
	/** The geocoder's places: name, formatted address, lat, lng. */
	private static final String[][] PLACES = {
			{ "Bandar Seri Begawan", "Bandar Seri Begawan, Brunei", "4.9031", "114.9398" },
			{ "Omar Ali Saifuddien Mosque", "Omar Ali Saifuddien Mosque, Bandar Seri Begawan, Brunei", "4.8903", "114.9397" },
			{ "Kampong Ayer", "Kampong Ayer, Bandar Seri Begawan, Brunei", "4.8867", "114.9428" },
			{ "Tasek Lama", "Tasek Lama Recreational Park, Bandar Seri Begawan, Brunei", "4.8966", "114.9460" },
			{ "Istana Nurul Iman", "Istana Nurul Iman, Bandar Seri Begawan, Brunei", "4.8853", "114.9153" },
			{ "Kiulap", "Kiulap, Bandar Seri Begawan, Brunei", "4.8933", "114.9264" },
			{ "Gadong", "Gadong, Bandar Seri Begawan, Brunei", "4.9050", "114.9167" },
			{ "Jame' Asr Hassanil Bolkiah Mosque", "Jame' Asr Hassanil Bolkiah Mosque, Kiarong, Brunei", "4.9230", "114.9275" },
			{ "Berakas", "Berakas, Brunei-Muara, Brunei", "4.9700", "114.9300" },
			{ "Brunei International Airport", "Brunei International Airport, Berakas, Brunei", "4.9442", "114.9283" },
			{ "Muara", "Muara, Brunei-Muara, Brunei", "5.0275", "115.0700" },
			{ "Sengkurong", "Sengkurong, Brunei-Muara, Brunei", "4.8917", "114.8500" },
			{ "Jerudong Park", "Jerudong Park, Jerudong, Brunei", "4.9458", "114.8347" },
			{ "Tutong", "Tutong, Tutong District, Brunei", "4.8028", "114.6492" },
			{ "Lumut", "Lumut, Belait District, Brunei", "4.6570", "114.4520" },
			{ "Seria", "Seria, Belait District, Brunei", "4.6064", "114.3236" },
			{ "Kuala Belait", "Kuala Belait, Belait District, Brunei", "4.5836", "114.2311" },
			{ "Bangar", "Bangar, Temburong District, Brunei", "4.7083", "115.0733" },
			{ "Ulu Temburong National Park", "Ulu Temburong National Park, Temburong District, Brunei", "4.5450", "115.1560" },
			{ "Limbang", "Limbang, Sarawak, Malaysia", "4.7500", "115.0000" },
			{ "Lawas", "Lawas, Sarawak, Malaysia", "4.8536", "115.4075" },
			{ "Miri", "Miri, Sarawak, Malaysia", "4.3995", "113.9914" },
			{ "Labuan", "Labuan, Federal Territory of Labuan, Malaysia", "5.2831", "115.2308" } };

	static class User {
		long id, createtime;
		String username, email, pwd, image = "", thumb = "", signature = "", facebook = "", twitter = "",
				deviceid = "", push = "1,1,1";
	}

	static class Post {
		long id, userid, dob;
		String placename = "", image = "", thumb = "";
		int weathertype, flags;
		float lat, lon;
	}

	/** A comment (text set) or a like (text null). */
	static class Reply {
		long id, postid, userid, dob;
		String text;
	}

	static class Notice {
		long id, owner, userid, postid, dob;
		int type;
		boolean delivered;
	}

	static class Fav {
		long id, owner;
		String placename;
		float lat, lon;
		int ison;
	}

	private HttpServer server;
	private ExecutorService pool;
	private long nextId = 1;
	private final List<User> users = new ArrayList<>();
	private final List<Post> posts = new ArrayList<>();
	private final List<Reply> comments = new ArrayList<>();
	private final List<Reply> likes = new ArrayList<>();
	/** Pairs {follower, followed}, oldest first. */
	private final List<long[]> follows = new ArrayList<>();
	private final List<Fav> favs = new ArrayList<>();
	private final List<Notice> notices = new ArrayList<>();
	private final Map<String, byte[]> images = new HashMap<>();
	private JsonObject warning;

	/** Starts a server on 127.0.0.1; port 0 picks a free port. */
	public static StubServer start(int port) throws IOException {
		StubServer s = new StubServer();
		s.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		s.pool = Executors.newCachedThreadPool();
		s.server.setExecutor(s.pool);
		s.server.createContext("/", s);
		s.server.start();
		return s;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + getPort();
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	/**
	 * Sets the warning served at /bdms/getwarning.php from a JSON object of its fields (areaAffected,
	 * duration "HH:mm:ss", issueDate "yyyy-MM-dd HH:mm:ss", warningColor, target_audience, ...);
	 * absent fields are sent as "". Null clears it, so warningOn turns false.
	 */
	public synchronized void setWarning(String json) {
		warning = json == null ? null : warningData(JsonParser.parseString(json).getAsJsonObject());
	}

	/** Every warning field as a string, "" where absent. */
	private static JsonObject warningData(JsonObject in) {
		JsonObject out = new JsonObject();
		for (String k : WARNING_KEYS)
			out.addProperty(k, in.has(k) && !in.get(k).isJsonNull() ? in.get(k).getAsString() : "");
		return out;
	}

	/**
	 * Loads {"users":[{id,username,email,pwd,signature,facebook}] (id optional: the official
	 * account's is 0), "follows":[[followerEmail, followedEmail]],
	 * "posts":[{email,weathertype,lat,lon,placename,minutesAgo}]}; dob = now - minutesAgo.
	 */
	public synchronized StubServer loadSeed(Path file) throws IOException {
		JsonObject seed = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
		for (JsonElement e : seed.getAsJsonArray("users")) {
			JsonObject o = e.getAsJsonObject();
			User u = addUser(o.get("username").getAsString(), o.get("email").getAsString(), o.get("pwd").getAsString());
			if (o.has("id"))
				u.id = o.get("id").getAsLong();
			if (o.has("signature"))
				u.signature = o.get("signature").getAsString();
			if (o.has("facebook"))
				u.facebook = o.get("facebook").getAsString();
		}
		if (seed.has("follows"))
			for (JsonElement e : seed.getAsJsonArray("follows"))
				follows.add(new long[] { byEmail(e.getAsJsonArray().get(0).getAsString()).id,
						byEmail(e.getAsJsonArray().get(1).getAsString()).id });
		for (JsonElement e : seed.getAsJsonArray("posts")) {
			JsonObject o = e.getAsJsonObject();
			Post q = addPost(byEmail(o.get("email").getAsString()), o.get("weathertype").getAsInt(),
					o.get("lat").getAsFloat(), o.get("lon").getAsFloat(), o.get("placename").getAsString(), null);
			q.dob = System.currentTimeMillis() - o.get("minutesAgo").getAsLong() * 60000;
		}
		return this;
	}

	/** Options: --port N (default 8080), --warning FILE.json, --seed FILE.json. */
	public static void main(String[] args) throws IOException {
		int port = 8080;
		String warningFile = null, seedFile = null;
		for (int i = 0; i < args.length; i += 2) {
			String value = i + 1 < args.length ? args[i + 1] : null;
			if (args[i].equals("--port") && value != null)
				port = Integer.parseInt(value);
			else if (args[i].equals("--warning") && value != null)
				warningFile = value;
			else if (args[i].equals("--seed") && value != null)
				seedFile = value;
			else {
				System.err.println("usage: StubServer [--port N] [--warning FILE.json] [--seed FILE.json]");
				System.exit(2);
			}
		}
		StubServer s = start(port);
		if (seedFile != null)
			s.loadSeed(Path.of(seedFile));
		if (warningFile != null)
			s.setWarning(Files.readString(Path.of(warningFile)));
		System.out.println("Stub server listening on " + s.getUrl());
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		int status = 200;
		String type = "application/json; charset=UTF-8";
		byte[] out;
		try {
			Map<String, String> p = new HashMap<>();
			parseForm(ex.getRequestURI().getRawQuery(), p);
			byte[] body = ex.getRequestBody().readAllBytes();
			String ct = ex.getRequestHeaders().getFirst("Content-Type");
			byte[] file = null;
			if (ct != null && ct.toLowerCase(Locale.ROOT).startsWith("multipart/"))
				file = Multipart.parse(body, ct, p);
			else
				parseForm(new String(body, StandardCharsets.ISO_8859_1), p);
			if (path.startsWith("/image/") || path.startsWith("/thumb/")) {
				synchronized (this) {
					out = images.get(path.substring(7));
				}
				// Not image/jpeg: on a desktop JVM URL.getContent() turns that into an image source, where
				// the app's image loader (AsyncImageLoader) expects the InputStream Android gives.
				type = out == null ? "text/plain" : "application/octet-stream";
				status = out == null ? 404 : 200;
				out = out == null ? "Not found".getBytes(StandardCharsets.UTF_8) : out;
			} else {
				Object reply;
				synchronized (this) {
					reply = route(path, p, file);
				}
				out = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
			}
		} catch (IllegalArgumentException e) {
			out = gson.toJson(fail(e.getMessage())).getBytes(StandardCharsets.UTF_8);
		} catch (Exception e) {
			out = gson.toJson(fail("Server error: " + e)).getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	private static void parseForm(String s, Map<String, String> p) {
		if (s == null || s.isEmpty())
			return;
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	private Object route(String path, Map<String, String> p, byte[] file) {
		// Only the address parameter is read, so a missing or wrong key, language or region
		// changes nothing here, whereas Google's Geocoding API refuses a request without a valid
		// key with status REQUEST_DENIED.
		if (path.equals("/maps/api/geocode/json"))
			return geocode(p.getOrDefault("address", ""));
		if (path.equals("/bdms/getwarning.php"))
			return map("success", true, "result", map("warningOn", warning != null,
					"data", warning != null ? warning : warningData(new JsonObject())));
		String name = path.substring(path.lastIndexOf('/') + 1);
		User me = auth(p);
		switch (name) {
		case "register":
			return register(p);
		case "login":
			if (me == null)
				return fail("Wrong email or password");
			if (p.get("deviceid") != null)
				me.deviceid = p.get("deviceid");
			return ok(userJson(me, me));
		case "forgetPassword":
			return byEmailOrNull(p.get("email")) != null ? ok(null) : fail("No account with this email");
		case "profilequery": {
			List<Object> found = new ArrayList<>();
			for (String id : p.getOrDefault("uids", "").split(","))
				users.stream().filter(u -> id.trim().equals("" + u.id)).forEach(u -> found.add(userJson(u, me)));
			return found.isEmpty() ? fail("User not found") : ok(found);
		}
		case "search": {
			String text = p.getOrDefault("search", "").trim().toLowerCase(Locale.ROOT);
			if (text.isEmpty())
				return fail("Enter a name to search");
			return ok(all(users.stream().filter(u -> u.username.toLowerCase(Locale.ROOT).contains(text)
					|| u.email.toLowerCase(Locale.ROOT).contains(text)).map(u -> userJson(u, me)).collect(Collectors.toList())));
		}
		case "getPostById":
			return ok(all(List.of(postJson(post(p, "postId")))));
		case "getUserPost": {
			long uid = user(p, "uid").id;
			return ok(page(p, postList(q -> q.userid == uid)));
		}
		case "getGalleryPost": {
			int weather = num(p.get("weather"), -1);
			boolean photos = "1".equals(p.get("filter")), following = "1".equals(p.get("following"));
			return ok(page(p, postList(q -> (!photos || !q.image.isEmpty()) && (weather < 0 || q.weathertype == weather)
					&& (!following || me != null && isFollowing(me.id, q.userid)))));
		}
		case "getPostMap": {
			float lat1 = flt(p, "toplat"), lat2 = flt(p, "bottomlat"), lon1 = flt(p, "toplon"), lon2 = flt(p, "bottomlon");
			long since = System.currentTimeMillis() - num(p.get("hour"), 6) * 3600000L;
			return ok(all(postList(q -> q.dob >= since && q.lat >= Math.min(lat1, lat2) && q.lat <= Math.max(lat1, lat2)
					&& q.lon >= Math.min(lon1, lon2) && q.lon <= Math.max(lon1, lon2))));
		}
		case "getComment": {
			long pid = post(p, "postId").id;
			return ok(page(p, replyList(comments, pid)));
		}
		case "getLike": {
			long pid = post(p, "postId").id;
			Map<String, Object> data = page(p, replyList(likes, pid));
			data.put("liked", me != null && findReply(likes, pid, me.id) != null ? 1 : 0);
			return ok(data);
		}
		case "getFollower": {
			long uid = user(p, "uid").id;
			return ok(page(p, followList(f -> f[1] == uid, 0, me)));
		}
		case "getFollowing": {
			long uid = user(p, "uid").id;
			return ok(page(p, followList(f -> f[0] == uid, 1, me)));
		}
		}
		if (!SIGNED_IN.contains(name))
			return fail("Unknown request: " + path);
		if (me == null)
			return fail("Wrong email or password");
		return routeSignedIn(name, p, file, me);
	}

	private Object routeSignedIn(String name, Map<String, String> p, byte[] file, User me) {
		switch (name) {
		case "profileUpdate":
			if (p.get("signature") != null)
				me.signature = p.get("signature");
			return ok(userJson(me, me));
		case "profilePhoto":
			if (file == null)
				return fail("No photo received");
			me.image = me.thumb = storeImage("u" + me.id + "_", file);
			return ok(userJson(me, me));
		case "profileQueryFacebook": {
			Set<String> ids = new HashSet<>(Arrays.asList(p.getOrDefault("query", "").split(",")));
			return ok(all(users.stream().filter(u -> !u.facebook.isEmpty() && ids.contains(u.facebook))
					.map(u -> userJson(u, me)).collect(Collectors.toList())));
		}
		case "post": {
			int type = num(p.get("weathertype"), -1);
			if (type < 0 || type > 7)
				return fail("Bad weathertype");
			return ok(postJson(addPost(me, type, flt(p, "lat"), flt(p, "lon"), p.getOrDefault("placename", ""), file)));
		}
		case "delPostByOwner": {
			Post q = post(p, "postId");
			if (q.userid != me.id)
				return fail("You can only delete your own posts");
			posts.remove(q);
			comments.removeIf(c -> c.postid == q.id);
			likes.removeIf(l -> l.postid == q.id);
			return ok(null);
		}
		case "comment": {
			Post q = post(p, "postId");
			String text = p.getOrDefault("commentContent", "").trim();
			if (text.isEmpty())
				return fail("Comment is empty");
			addReply(comments, q, me).text = text;
			notice(q.userid, me, 2, q.id);
			return ok(null);
		}
		case "delComment": {
			long id = lng(p, "commentId");
			Reply c = comments.stream().filter(r -> r.id == id).findFirst().orElse(null);
			if (c == null)
				return fail("Comment not found");
			if (c.userid != me.id && posts.stream().noneMatch(q -> q.id == c.postid && q.userid == me.id))
				return fail("You cannot delete this comment");
			comments.remove(c);
			return ok(null);
		}
		case "like": {
			Post q = post(p, "postId");
			if (findReply(likes, q.id, me.id) != null)
				return fail("You already like this post");
			addReply(likes, q, me);
			notice(q.userid, me, 0, q.id);
			return ok(null);
		}
		case "unlike": {
			Reply l = findReply(likes, post(p, "postId").id, me.id);
			if (l == null)
				return fail("You have not liked this post");
			likes.remove(l);
			return ok(null);
		}
		case "flag":
			post(p, "postId").flags++;
			return ok(null);
		case "addFollowing": {
			User u = user(p, "uid");
			if (u.id == me.id)
				return fail("You cannot follow yourself");
			if (isFollowing(me.id, u.id))
				return fail("You already follow " + u.username);
			follows.add(new long[] { me.id, u.id });
			notice(u.id, me, 1, 0);
			return ok(null);
		}
		case "delFollowing":
		case "delFollower": {
			long uid = lng(p, "uid");
			boolean mine = name.equals("delFollowing");
			return follows.removeIf(f -> f[0] == (mine ? me.id : uid) && f[1] == (mine ? uid : me.id)) ? ok(null)
					: fail(mine ? "You do not follow this user" : "This user does not follow you");
		}
		case "getFavorite":
			return ok(all(favs.stream().filter(f -> f.owner == me.id).map(f -> map("id", f.id, "placename", f.placename,
					"lat", f.lat, "lon", f.lon, "ison", f.ison)).collect(Collectors.toList())));
		case "addFavorite": {
			String place = p.getOrDefault("placename", "");
			float lat = flt(p, "lat"), lon = flt(p, "lon");
			Fav f = favs.stream().filter(x -> x.owner == me.id && x.placename.equals(place) && x.lat == lat && x.lon == lon)
					.findFirst().orElse(null);
			if (f == null) {
				f = new Fav();
				f.id = nextId++;
				f.owner = me.id;
				f.placename = place;
				f.lat = lat;
				f.lon = lon;
				favs.add(f);
			}
			f.ison = num(p.get("ison"), 1) == 0 ? 0 : 1;
			return ok(null);
		}
		case "delFavorite": {
			long id = lng(p, "favoriteId");
			return favs.removeIf(f -> f.id == id && f.owner == me.id) ? ok(null) : fail("Favourite not found");
		}
		case "getNotice": {
			Set<String> types = new HashSet<>(Arrays.asList(p.getOrDefault("type", "0,1,2").split(",")));
			List<Object> items = new ArrayList<>();
			for (int i = notices.size() - 1; i >= 0; i--) {
				Notice n = notices.get(i);
				if (n.owner == me.id && !n.delivered && types.contains("" + n.type)) {
					n.delivered = true;
					User u = byId(n.userid);
					items.add(map("id", n.id, "dob", n.dob, "type", n.type, "userid", u.id, "username", u.username,
							"userthumb", u.thumb, "postid", n.postid, "postthumb", posts.stream().filter(q -> q.id == n.postid)
									.map(q -> q.thumb).findFirst().orElse("")));
				}
			}
			return ok(all(items));
		}
		case "getPush":
			return ok(me.push);
		case "setPush": {
			String setting = p.getOrDefault("setting", "");
			if (!setting.matches("[01],[01],[01]"))
				return fail("Bad setting");
			me.push = setting;
			return ok(null);
		}
		}
		return fail("Unknown request: " + name);
	}

	private Object register(Map<String, String> p) {
		String username = p.getOrDefault("username", "").trim(), email = p.getOrDefault("email", "").trim(),
				pwd = p.getOrDefault("pwd", "");
		if (username.isEmpty() || email.isEmpty() || pwd.isEmpty())
			return fail("Username, email and password are required");
		User u = byEmailOrNull(email);
		if (u != null && !u.pwd.equals(pwd))
			return fail("This email is already registered");
		if (u == null)
			u = addUser(username, email, pwd);
		return ok(userJson(u, u));
	}

	private Object geocode(String address) {
		List<String> words = words(address);
		List<Object> results = new ArrayList<>();
		int named = 0; // places whose own name matches come first
		for (String[] place : PLACES) {
			List<String> have = words(place[0] + " " + place[1]), name = words(place[0]);
			// A place matches only from the fixed PLACES table, and only when every word of the
			// address is a prefix of some word of its name or formatted address; for example
			// "kuala bel" matches Kuala Belait. Google's geocoder resolves addresses worldwide.
			if (!words.isEmpty() && words.stream().allMatch(w -> have.stream().anyMatch(h -> h.startsWith(w)))) {
				List<Object> parts = new ArrayList<>();
				for (String part : place[1].split(", "))
					parts.add(map("long_name", part, "short_name", part));
				boolean byName = words.stream().allMatch(w -> name.stream().anyMatch(h -> h.startsWith(w)));
				// The geometry holds only location; Google's results also give location_type and
				// viewport there, plus place_id and types on each result.
				results.add(byName ? named++ : results.size(), map("formatted_address", place[1], "geometry", map("location",
						map("lat", Double.parseDouble(place[2]), "lng", Double.parseDouble(place[3]))),
						"address_components", parts));
			}
		}
		// The status is only ever OK or ZERO_RESULTS, and a request with no address gets
		// ZERO_RESULTS here; Google also answers with other statuses, such as INVALID_REQUEST when
		// the address is missing or OVER_QUERY_LIMIT.
		return map("status", results.isEmpty() ? "ZERO_RESULTS" : "OK", "results", results);
	}

	private static List<String> words(String s) {
		return Arrays.stream(s.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")).filter(w -> !w.isEmpty())
				.collect(Collectors.toList());
	}

	// ---- state helpers ----

	private User addUser(String username, String email, String pwd) {
		User u = new User();
		u.id = nextId++;
		u.username = username;
		u.email = email;
		u.pwd = pwd;
		u.createtime = System.currentTimeMillis();
		users.add(u);
		return u;
	}

	private Post addPost(User u, int type, float lat, float lon, String placename, byte[] photo) {
		Post q = new Post();
		q.id = nextId++;
		q.userid = u.id;
		q.weathertype = type;
		q.lat = lat;
		q.lon = lon;
		q.placename = placename;
		q.dob = System.currentTimeMillis();
		if (photo != null)
			q.image = q.thumb = storeImage("p" + q.id + "_", photo);
		posts.add(q);
		return q;
	}

	private Reply addReply(List<Reply> list, Post q, User me) {
		Reply r = new Reply();
		r.id = nextId++;
		r.postid = q.id;
		r.userid = me.id;
		r.dob = System.currentTimeMillis();
		list.add(r);
		return r;
	}

	private void notice(long owner, User from, int type, long postid) {
		if (owner == from.id)
			return;
		Notice n = new Notice();
		n.id = nextId++;
		n.owner = owner;
		n.userid = from.id;
		n.type = type;
		n.postid = postid;
		n.dob = System.currentTimeMillis();
		notices.add(n);
	}

	/** Stores the bytes under a new name, served by both /image/NAME and /thumb/NAME. */
	private String storeImage(String prefix, byte[] bytes) {
		String name = prefix + nextId++ + ".jpg";
		images.put(name, bytes);
		return name;
	}

	private User auth(Map<String, String> p) {
		User u = byEmailOrNull(p.get("email"));
		return u != null && u.pwd.equals(p.get("pwd")) ? u : null;
	}

	private User byEmailOrNull(String email) {
		return users.stream().filter(u -> u.email.equalsIgnoreCase(email == null ? "" : email.trim())).findFirst().orElse(null);
	}

	private User byEmail(String email) {
		User u = byEmailOrNull(email);
		if (u == null)
			throw new IllegalArgumentException("Unknown user " + email);
		return u;
	}

	private User byId(long id) {
		return users.stream().filter(u -> u.id == id).findFirst().orElseThrow(() -> new IllegalArgumentException("User not found"));
	}

	private User user(Map<String, String> p, String key) {
		return byId(lng(p, key));
	}

	private Post post(Map<String, String> p, String key) {
		long id = lng(p, key);
		return posts.stream().filter(q -> q.id == id).findFirst().orElseThrow(() -> new IllegalArgumentException("Post not found"));
	}

	private boolean isFollowing(long follower, long followed) {
		return follows.stream().anyMatch(f -> f[0] == follower && f[1] == followed);
	}

	private Reply findReply(List<Reply> list, long postid, long userid) {
		return list.stream().filter(r -> r.postid == postid && r.userid == userid).findFirst().orElse(null);
	}

	// ---- JSON shapes ----

	private Map<String, Object> userJson(User u, User me) {
		return map("id", u.id, "username", u.username, "email", u.email, "image", u.image, "thumb", u.thumb,
				"signature", u.signature, "followed", follows.stream().filter(f -> f[1] == u.id).count(),
				"following", follows.stream().filter(f -> f[0] == u.id).count(),
				"post", posts.stream().filter(q -> q.userid == u.id).count(), "createtime", "" + u.createtime,
				"facebook", u.facebook, "twitter", u.twitter, "isfollowing", me != null && isFollowing(me.id, u.id) ? 1 : 0,
				"postpush", u.push);
	}

	private Map<String, Object> postJson(Post q) {
		User u = byId(q.userid);
		List<Object> clt = replyList(comments, q.id);
		return map("id", q.id, "userid", q.userid, "username", u.username, "userthumb", u.thumb, "placename", q.placename,
				"image", q.image, "thumb", q.thumb, "weathertype", q.weathertype, "lat", q.lat, "lon", q.lon, "dob", "" + q.dob,
				"likes", likes.stream().filter(l -> l.postid == q.id).count(), "comments", clt.size(), "flags", q.flags,
				"areanum", 1, "clt", new ArrayList<>(clt.subList(0, Math.min(3, clt.size()))));
	}

	/** Posts matching the test, newest first. */
	private List<Object> postList(Predicate<Post> test) {
		return posts.stream().filter(test).sorted(Comparator.comparingLong((Post q) -> q.dob).thenComparingLong(q -> q.id).reversed())
				.map(this::postJson).collect(Collectors.toList());
	}

	/** A post's comments or likes, newest first. */
	private List<Object> replyList(List<Reply> list, long postid) {
		List<Object> out = new ArrayList<>();
		for (int i = list.size() - 1; i >= 0; i--) {
			Reply r = list.get(i);
			if (r.postid != postid)
				continue;
			User u = byId(r.userid);
			Map<String, Object> m = map("id", r.id, "postid", r.postid, "userid", u.id, "username", u.username,
					"thumb", u.thumb, "dob", "" + r.dob);
			if (r.text != null)
				m.put("comment", r.text);
			else
				m.put("postthumb", posts.stream().filter(q -> q.id == postid).findFirst().get().thumb);
			out.add(m);
		}
		return out;
	}

	/** Users on side `side` of the follow pairs that pass the test, newest follow first. */
	private List<Object> followList(Predicate<long[]> test, int side, User me) {
		List<Object> out = new ArrayList<>();
		for (int i = follows.size() - 1; i >= 0; i--)
			if (test.test(follows.get(i)))
				out.add(userJson(byId(follows.get(i)[side]), me));
		return out;
	}

	/** A page of items: page is 1-based and echoed; perPage or perpage, default 20. */
	private static Map<String, Object> page(Map<String, String> p, List<Object> items) {
		int page = Math.max(1, num(p.get("page"), 1));
		int per = num(p.containsKey("perPage") ? p.get("perPage") : p.get("perpage"), 20);
		per = per > 0 ? per : 20;
		int from = (int) Math.min(items.size(), (long) (page - 1) * per);
		return map("page", page, "perpage", per, "items", new ArrayList<>(items.subList(from, Math.min(items.size(), from + per))));
	}

	/** Every item on one page. */
	private static Map<String, Object> all(List<Object> items) {
		return map("page", 1, "perpage", items.size(), "items", items);
	}

	private static Map<String, Object> ok(Object data) {
		Map<String, Object> m = map("result", 0, "err", "");
		if (data != null)
			m.put("data", data);
		return m;
	}

	private static Map<String, Object> fail(String err) {
		return map("result", 1, "err", err == null ? "Error" : err);
	}

	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	private static int num(String s, int def) {
		try {
			return s == null || s.isBlank() ? def : Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private static long lng(Map<String, String> p, String key) {
		try {
			return Long.parseLong(p.getOrDefault(key, "").trim());
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Bad or missing " + key);
		}
	}

	private static float flt(Map<String, String> p, String key) {
		try {
			return Float.parseFloat(p.getOrDefault(key, "").trim());
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Bad or missing " + key);
		}
	}

	/** The device id the user's last login sent, or null for an unknown email. */
	public synchronized String deviceIdOf(String email) {
		User u = byEmailOrNull(email);
		return u == null ? null : u.deviceid;
	}
}
