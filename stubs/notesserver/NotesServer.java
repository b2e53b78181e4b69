package notesserver;

/*
 * A stand-in for the app's notes backend, written from the app's own callers (service/API.java
 * and the screens that read its answers). Data is kept in memory, optionally started from a seed
 * file (seed.json). Listens on 127.0.0.1 only.
 *
 * Every call is a multipart/form-data POST to /note/<name>; answers are JSON with key (0 = done,
 * 1 = refused or nothing), message, user, update, dataList. Uploaded pictures are served back
 * with GET /note/pic/<name>.
 *
 * Settings (system properties, read on each update check): notes.latestVersion (default 1),
 * notes.updateMust (default 0), notes.updateContent, notes.updateUrl.
 *
 * Run: java notesserver.NotesServer [port] [seed.json]
 */

import com.google.gson.*;
import com.sun.net.httpserver.*;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;

public class NotesServer {
	private static final int PAGE_SIZE = 12;
	private static final List<String> CALLS = Arrays.asList("login", "register", "AppServlet",
			"postList", "postDelete", "postAdd", "postEdit");

	static class User {
		int id;
		String username, password, imei;
	}

	static class Post {
		int id, sex, status, userid, ishid, contact;
		String content, number, reason, province, city, district;
		double longitude, latitude;
		long put_time;
		long ago; // seed only: minutes before start, used when put_time is 0
		transient String pic;
	}

	static class Seed {
		List<User> users;
		List<Post> posts;
	}

	static class Form {
		Map<String, String> values = new HashMap<String, String>();
		Map<String, String> fileNames = new HashMap<String, String>();
		Map<String, byte[]> files = new HashMap<String, byte[]>();
	}

	private static final Map<String, String> PIC_TYPES = Map.of("png", "image/png", "jpg", "image/jpeg",
			"jpeg", "image/jpeg", "gif", "image/gif", "webp", "image/webp");

	private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
	private final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	private final Map<Integer, Post> posts = new LinkedHashMap<Integer, Post>();
	private final Map<String, byte[]> pics = new HashMap<String, byte[]>();
	private int nextUserId = 1, nextPostId = 1, nextPicId = 1;
	private long lastTime;
	private HttpServer server;
	private ExecutorService executor;

	public static NotesServer start(int port, String seedPath) {
		NotesServer s = new NotesServer();
		try {
			if (seedPath != null) {
				s.loadSeed(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8));
			}
			s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		s.server.createContext("/", s::handle);
		s.executor = Executors.newCachedThreadPool();
		s.server.setExecutor(s.executor);
		s.server.start();
		return s;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public String getApiUrl() {
		return "http://127.0.0.1:" + getPort() + "/note/";
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		NotesServer s = start(port, args.length > 1 ? args[1] : null);
		System.out.println(s.getApiUrl());
	}

	private synchronized void loadSeed(String json) {
		Seed seed = gson.fromJson(json, Seed.class);
		long now = System.currentTimeMillis();
		for (User u : seed.users != null ? seed.users : new ArrayList<User>()) {
			if (u.id == 0) u.id = nextUserId;
			users.put(u.id, u);
			nextUserId = Math.max(nextUserId, u.id + 1);
		}
		for (Post p : seed.posts != null ? seed.posts : new ArrayList<Post>()) {
			if (p.id == 0) p.id = nextPostId;
			if (p.put_time == 0) p.put_time = now - p.ago * 60000L;
			posts.put(p.id, p);
			nextPostId = Math.max(nextPostId, p.id + 1);
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
		String call = path.startsWith("/note/") ? path.substring(6) : "";
		try {
			byte[] pic;
			synchronized (this) {
				pic = call.startsWith("pic/") && method.equals("GET") ? pics.get(call.substring(4)) : null;
			}
			if (pic != null) {
				send(ex, 200, PIC_TYPES.getOrDefault(ext(call), "application/octet-stream"), pic);
			} else if (!CALLS.contains(call)) {
				send(ex, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
			} else if (!method.equals("POST")) {
				send(ex, 405, "text/plain", "Method Not Allowed".getBytes(StandardCharsets.UTF_8));
			} else {
				send(ex, 200, "application/json; charset=UTF-8", gson.toJson(answer(call, ex)).getBytes(StandardCharsets.UTF_8));
			}
		} finally {
			ex.close();
		}
	}

	private JsonObject answer(String call, HttpExchange ex) throws IOException {
		Form form = readForm(ex);
		String host = ex.getRequestHeaders().getFirst("Host");
		try {
			synchronized (this) {
				return call(call, form, host != null ? "http://" + host + "/note/" : getApiUrl());
			}
		} catch (NumberFormatException e) {
			return answer(1, "参数错误");
		} catch (RuntimeException e) {
			e.printStackTrace();
			return answer(1, "服务器错误");
		}
	}

	private JsonObject call(String call, Form f, String base) {
		Map<String, String> v = f.values;
		if (call.equals("login")) {
			for (User u : users.values()) {
				if (u.username.equals(trim(v.get("username"))) && md5(u.password).equalsIgnoreCase(trim(v.get("password")))) {
					return answer(0, "登录成功", "user", u);
				}
			}
			return answer(1, "用户名或密码错误");
		} else if (call.equals("register")) {
			String name = trim(v.get("username")), password = v.get("password");
			if (name.isEmpty() || password == null || password.isEmpty()) return answer(1, "用户名和密码不能为空");
			for (User u : users.values()) {
				if (u.username.equals(name)) return answer(1, "用户名已存在");
			}
			User u = new User();
			u.id = nextUserId++;
			u.username = name;
			u.password = password;
			u.imei = v.get("imei");
			users.put(u.id, u);
			return answer(0, "注册成功", "user", u);
		} else if (call.equals("AppServlet")) {
			int latest = Integer.getInteger("notes.latestVersion", 1);
			if (latest <= Integer.parseInt(trim(v.get("version")))) return answer(1, "已是最新版本");
			Map<String, Object> up = new LinkedHashMap<String, Object>();
			up.put("version", latest);
			up.put("must", Integer.getInteger("notes.updateMust", 0));
			up.put("content", System.getProperty("notes.updateContent", "新版本 " + latest + " 已发布，修复了一些问题。"));
			up.put("url", System.getProperty("notes.updateUrl", "http://notes.example/download/notes.apk"));
			return answer(0, "发现新版本", "update", up);
		} else if (call.equals("postList")) {
			return postList(Integer.parseInt(trim(v.get("type"))), trim(v.get("value")), v.get("pageNo"), base);
		} else if (call.equals("postDelete")) {
			Post p = posts.get(Integer.parseInt(trim(v.get("id"))));
			if (p == null || p.userid != Integer.parseInt(trim(v.get("userId")))) return answer(1, "信息不存在或无权操作");
			p.ishid = p.ishid == 0 ? 1 : 0;
			return answer(0, p.ishid == 1 ? "已隐藏" : "已显示");
		} else if (call.equals("postAdd")) {
			if (!users.containsKey(Integer.parseInt(trim(v.get("userid"))))) return answer(1, "用户不存在，请重新登录");
			if (f.files.get("file") == null || f.files.get("file").length == 0) return answer(1, "请选择图片");
			if (trim(v.get("content")).isEmpty() || trim(v.get("number")).isEmpty()) return answer(1, "内容和联系方式不能为空");
			Post p = new Post();
			p.userid = Integer.parseInt(trim(v.get("userid")));
			fill(p, f);
			p.id = nextPostId++;
			posts.put(p.id, p);
			return answer(0, "发布成功，请等待审核");
		} else {
			Post p = posts.get(Integer.parseInt(trim(v.get("postid"))));
			if (p == null || p.userid != Integer.parseInt(trim(v.get("userid")))) return answer(1, "信息不存在或无权编辑");
			fill(p, f);
			p.reason = null;
			return answer(0, "修改成功，请等待审核");
		}
	}

	// Sets a post's fields from postAdd/postEdit; fields not sent are kept.
	private void fill(Post p, Form f) {
		Map<String, String> v = f.values;
		// numbers are parsed first, so a bad one changes nothing
		int sex = v.containsKey("sex") ? Integer.parseInt(trim(v.get("sex"))) : p.sex;
		int contact = v.containsKey("contact") ? Integer.parseInt(trim(v.get("contact"))) : p.contact;
		boolean at = v.containsKey("longitude") && v.containsKey("latitude");
		double lon = at ? Double.parseDouble(trim(v.get("longitude"))) : p.longitude;
		double lat = at ? Double.parseDouble(trim(v.get("latitude"))) : p.latitude;
		p.sex = sex;
		p.contact = contact;
		p.longitude = lon;
		p.latitude = lat;
		if (v.containsKey("content")) p.content = v.get("content");
		if (v.containsKey("number")) p.number = trim(v.get("number"));
		if (v.containsKey("province")) p.province = v.get("province");
		if (v.containsKey("city")) p.city = v.get("city");
		if (v.containsKey("district")) p.district = v.get("district");
		byte[] file = f.files.get("file");
		if (file != null && file.length > 0) {
			if (p.pic != null) pics.remove(p.pic);
			String ext = ext(f.fileNames.get("file"));
			p.pic = savePic(file, PIC_TYPES.containsKey(ext) ? ext : "png");
		}
		p.put_time = Math.max(System.currentTimeMillis(), lastTime + 1);
		lastTime = p.put_time;
		p.status = 0;
	}

	private JsonObject postList(int type, String value, String pageText, String base) {
		int page = pageText == null || trim(pageText).isEmpty() ? 1 : Math.max(1, Integer.parseInt(trim(pageText)));
		List<Post> found = new ArrayList<Post>();
		final Map<Post, Double> dist = new HashMap<Post, Double>();
		Comparator<Post> newest = Comparator.comparingLong((Post p) -> p.put_time).thenComparingInt(p -> p.id).reversed();
		if (type == 0 || type == 2 || type == 3) {
			long cursor = value.isEmpty() ? Long.MAX_VALUE : Long.parseLong(value);
			for (Post p : posts.values()) {
				if (isPublic(p) && p.put_time < cursor && (type == 0 || p.sex == (type == 2 ? 1 : 0))) found.add(p);
			}
			found.sort(newest);
			page = 1; // the time cursor does the paging
		} else if (type == 1) {
			String[] ll = value.split(",");
			if (ll.length != 2) return answer(1, "参数错误");
			double lon = Double.parseDouble(ll[0].trim()), lat = Double.parseDouble(ll[1].trim());
			for (Post p : posts.values()) {
				if (isPublic(p)) {
					found.add(p);
					dist.put(p, distance(lon, lat, p.longitude, p.latitude));
				}
			}
			found.sort(Comparator.comparingDouble((Post p) -> dist.get(p)).thenComparingInt(p -> p.id));
		} else if (type == 4 || type == 5) {
			int uid = Integer.parseInt(value);
			for (Post p : posts.values()) {
				if (p.userid == uid) found.add(p);
			}
			found.sort(newest);
		} else {
			return answer(1, "参数错误");
		}
		int from = (page - 1) * PAGE_SIZE;
		if (from >= found.size()) return answer(1, "没有更多信息了");
		JsonArray list = new JsonArray();
		for (Post p : found.subList(from, Math.min(found.size(), from + PAGE_SIZE))) {
			// id, sex, status, userid, ishid, contact, content, number, put_time and, when set,
			// reason, province, city, district, longitude, latitude
			JsonObject o = gson.toJsonTree(p).getAsJsonObject();
			o.remove("ago");
			o.addProperty("picurl", p.pic != null ? base + "pic/" + p.pic : ""); // seed posts have no picture
			if (dist.containsKey(p)) o.addProperty("distance", distanceText(dist.get(p)));
			list.add(o);
		}
		return answer(0, "", "dataList", list);
	}

	private static boolean isPublic(Post p) {
		return p.ishid == 0 && p.status != 2;
	}

	// Great-circle distance in metres (haversine).
	static double distance(double lon1, double lat1, double lon2, double lat2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	static String distanceText(double metres) {
		if (metres < 1000) return Math.round(metres) + "m";
		return String.format(Locale.US, "%.1fkm", metres / 1000);
	}

	private JsonObject answer(int key, String message) {
		return answer(key, message, null, null);
	}

	private JsonObject answer(int key, String message, String name, Object value) {
		JsonObject a = new JsonObject();
		a.addProperty("key", key);
		a.addProperty("message", message);
		if (name != null) a.add(name, gson.toJsonTree(value));
		return a;
	}

	private String savePic(byte[] data, String ext) {
		String name = (nextPicId++) + "." + ext;
		pics.put(name, data);
		return name;
	}

	private static String ext(String name) {
		int dot = name == null ? -1 : name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
	}

	private static String trim(String s) {
		return s == null ? "" : s.trim();
	}

	static String md5(String s) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		ex.getResponseBody().write(body);
	}

	// Reads a multipart/form-data body (all the app sends); anything else gives an empty form.
	private static Form readForm(HttpExchange ex) throws IOException {
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		Form f = new Form();
		Matcher m = Pattern.compile("(?i)^multipart/form-data;.*boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
		if (m.find()) parseMultipart(body, m.group(1), f);
		return f;
	}

	// The body is read as ISO-8859-1 text, one char a byte, so parts can be cut with indexOf.
	static void parseMultipart(byte[] bytes, String boundary, Form f) {
		String body = new String(bytes, StandardCharsets.ISO_8859_1), delim = "--" + boundary;
		Pattern namePat = Pattern.compile("(?i)[;\\s]name=\"([^\"]*)\""), filePat = Pattern.compile("(?i)filename=\"([^\"]*)\"");
		int pos = body.indexOf(delim);
		while (pos >= 0 && !body.startsWith("--", pos + delim.length())) {
			int start = pos + delim.length() + 2; // after the CRLF
			int next = body.indexOf("\r\n" + delim, start), headEnd = body.indexOf("\r\n\r\n", start);
			if (next < 0 || headEnd < 0 || headEnd + 4 > next) break;
			String head = new String(body.substring(start, headEnd).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
			byte[] data = body.substring(headEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1);
			Matcher nm = namePat.matcher(head), fm = filePat.matcher(head);
			if (nm.find() && fm.find()) {
				f.fileNames.put(nm.group(1), fm.group(1));
				f.files.put(nm.group(1), data);
			} else if (nm.find(0)) {
				f.values.put(nm.group(1), new String(data, StandardCharsets.UTF_8));
			}
			pos = next + 2;
		}
	}
}
