/*
 * Stand-in for the watch platform server, written for this project's tests and start.
 * The real platform commands the watches and can't be had; this one answers each JSON command
 * (the commands that utils/JsonUtils builds) from its input and its in-memory State, takes voice uploads at
 * /ngxupload, serves them at /ngxdownload, and pushes to the app through an embedded MQTT broker.
 * Loopback only.
 */
package platform;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.moquette.broker.Server;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each POST to / is parsed and answered by command while this object's lock is held, and any
 * pushes the command queued run only after the reply is sent. Login checks only user and password;
 * every other command needs the stored master number, and the watch commands also need a number
 * the account holds. Setting, ChangeTerminalMqtt and ClearGSensorInfo only store a pending change;
 * the matching Get command applies it, clears it and queues a push, and gives status 1 when
 * nothing is pending. Pushes go out only after start has run and SetPush has stored a topic.
 */
public class WatchPlatform {
	public static final int DEFAULT_HTTP_PORT = 18080;
	public static final int DEFAULT_MQTT_PORT = 11883;
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final String HOST = "127.0.0.1";
	private static final Pattern PART_NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");

	private final State state;
	private HttpServer http;
	private ExecutorService executor;
	private Server broker;
	private int mqttPort;
	private String base;
	private int fileSeq;
	private LocalDateTime lastTime = LocalDateTime.MIN;

	public WatchPlatform(File dataFile) throws IOException {
		state = State.load(dataFile);
	}

	/** The live state; read or change it under this object's lock. */
	public synchronized State state() {
		return state;
	}

	public synchronized void start(int httpPort, int mqttPort) throws IOException {
		Properties p = new Properties();
		p.setProperty("host", HOST);
		p.setProperty("port", String.valueOf(mqttPort));
		p.setProperty("websocket_port", "disabled");
		p.setProperty("allow_anonymous", "true");
		p.setProperty("persistence_enabled", "false");
		broker = new Server();
		broker.startServer(p);
		this.mqttPort = mqttPort;
		try {
			http = HttpServer.create(new InetSocketAddress(HOST, httpPort), 0);
		} catch (IOException e) {
			broker.stopServer();
			throw e;
		}
		base = "http://" + HOST + ":" + http.getAddress().getPort() + "/";
		http.createContext("/", this::handleJson);
		http.createContext("/ngxupload", this::handleUpload);
		http.createContext("/ngxdownload", this::handleDownload);
		executor = Executors.newCachedThreadPool();
		http.setExecutor(executor);
		http.start();
	}

	public synchronized void stop() {
		if (http != null) {
			http.stop(0);
			executor.shutdownNow();
			http = null;
		}
		if (broker != null) {
			broker.stopServer();
			broker = null;
		}
	}

	/** The http base the app is told to use for uploads ("http://127.0.0.1:port/"). */
	public synchronized String baseUrl() {
		return base;
	}

	/** A watch sends a message: it is stored unread and "RECORD" is pushed. */
	public State.Message watchSendsMessage(String terminal, String type, String textOrNull,
			byte[] voiceOrNull, int seconds) {
		State.Message m;
		synchronized (this) {
			if ("babyt".equals(type)) {
				m = addMessage(terminal, type, textOrNull == null ? "" : textOrNull, 0, 0);
			} else {
				String name = newFileName("baby", terminal, ".amr");
				state.files.put(name, voiceOrNull != null ? voiceOrNull : State.silentAmr(seconds));
				m = addMessage(terminal, "baby", name, seconds, 0);
			}
		}
		push(state.master, "RECORD", Map.of("baby_number", terminal));
		return m;
	}

	/** Publishes {"action": action, extras...} (QoS 0) to the master's topic stored by SetPush. */
	public synchronized boolean push(String masterNum, String action, Map<String, String> extras) {
		if (broker == null || state.pushTopic == null || !state.master.equals(masterNum)) {
			return false;
		}
		JsonObject o = new JsonObject();
		o.addProperty("action", action);
		if (extras != null) {
			extras.forEach(o::addProperty);
		}
		byte[] payload = o.toString().getBytes(StandardCharsets.UTF_8);
		broker.internalPublish(MqttMessageBuilders.publish().topicName(state.pushTopic).retained(false)
				.qos(MqttQoS.AT_MOST_ONCE).payload(Unpooled.copiedBuffer(payload)).build(), "platform");
		return true;
	}

	// ---- JSON commands ----

	private void handleJson(HttpExchange ex) throws IOException {
		List<Runnable> after = new ArrayList<>();
		JsonObject rsp;
		int code = 200;
		try {
			if (!"POST".equals(ex.getRequestMethod())) {
				send(ex, 405, "text/plain", new byte[0]);
				return;
			}
			JsonObject req = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(),
					StandardCharsets.UTF_8)).getAsJsonObject();
			rsp = command(req, after);
		} catch (RuntimeException e) {
			rsp = answer("", 1, "请求格式错误");
			code = 400;
		}
		send(ex, code, "application/json; charset=UTF-8", rsp.toString().getBytes(StandardCharsets.UTF_8));
		// pushes follow the answer
		after.forEach(Runnable::run);
	}

	private synchronized JsonObject command(JsonObject req, List<Runnable> after) {
		String cmd = str(req, "command");
		if (cmd.equals("Login")) {
			return login(req);
		}
		String master = str(req, "masterPhoneNum");
		String terminal = str(req, "terminalphonenum");
		if (!master.equals(state.master)) {
			return answer(cmd, 1, "用户不存在");
		}
		switch (cmd) {
		case "GetMqttParameter": {
			String uuid = str(req, "uuid");
			state.uuid = uuid.isEmpty() ? UUID.randomUUID().toString() : uuid;
			JsonObject r = answer(cmd, 0, null);
			r.addProperty("UUID", state.uuid);
			r.addProperty("ip", HOST);
			r.addProperty("port", mqttPort);
			r.addProperty("period", 1);
			return r;
		}
		case "SetPush": {
			String tag = str(req, "tag");
			if (state.setPushRefusals > 0) {
				state.setPushRefusals--;
				return answer(cmd, 1, "推送设置失败，请重试");
			}
			if (tag.isEmpty()) {
				return answer(cmd, 1, "缺少推送主题");
			}
			state.pushTopic = tag;
			return answer(cmd, 0, null);
		}
		case "ModifyPassword":
			if (!state.password.equals(str(req, "oldpassword"))) {
				return answer(cmd, 1, "原密码错误");
			}
			if (str(req, "newpassword").isEmpty()) {
				return answer(cmd, 1, "新密码不能为空");
			}
			state.password = str(req, "newpassword");
			return answer(cmd, 0, null);
		default:
			break;
		}
		// the rest command a watch: it must be one of the account's
		if (!state.holds(terminal)) {
			return answer(cmd, 1, "手表号码" + terminal + "已注销或未绑定");
		}
		switch (cmd) {
		case "GameRecord":
		case "GSensorInfo":
			return pending(cmd);
		case "GetGameRecord": {
			JsonObject r = answer(cmd, 0, null);
			r.add("gameRankings", state.gameRankings.deepCopy());
			return r;
		}
		case "GetGSensorInfo": {
			JsonObject r = answer(cmd, 0, null);
			JsonArray a = new JsonArray();
			state.steps.forEach(a::add);
			r.add("steps", a);
			return r;
		}
		case "ChangeTerminalMqtt":
			state.pendingPush = req.has("type") ? req.get("type").getAsInt() : 0;
			return pending(cmd);
		case "GetTerminalMqttParameter":
			if (state.pendingPush == null) {
				return answer(cmd, 1, "没有待执行的推送设置");
			}
			state.terminalinfo.addProperty("push", state.pendingPush);
			state.pendingPush = null;
			after.add(() -> push(state.master, "MQTT", Map.of()));
			return answer(cmd, 0, null);
		case "ClearGSensorInfo":
			state.pendingClearSteps = true;
			return pending(cmd);
		case "GetClearGSensorInfo":
			if (!state.pendingClearSteps) {
				return answer(cmd, 1, "没有待执行的清除命令");
			}
			state.pendingClearSteps = false;
			Collections.fill(state.steps, 0);
			after.add(() -> push(state.master, "clear_gsensor", Map.of()));
			return answer(cmd, 0, null);
		case "Setting":
			if (!req.has("configs") || !req.get("configs").isJsonObject()) {
				return answer(cmd, 1, "缺少设置内容");
			}
			state.pendingConfigs = req.getAsJsonObject("configs").deepCopy();
			return pending(cmd);
		case "GetSetting":
			if (state.pendingConfigs == null) {
				return answer(cmd, 1, "没有待执行的设置");
			}
			state.configs = state.pendingConfigs;
			state.pendingConfigs = null;
			after.add(() -> push(state.master, "setting", Map.of()));
			return answer(cmd, 0, null);
		case "GetPPTLists":
			return pptLists(cmd, terminal, req);
		case "MessageRecord": {
			String text = str(req, "content");
			if (text.isEmpty()) {
				return answer(cmd, 1, "内容不能为空");
			}
			addMessage(terminal, "appt", text, 0, 1);
			return answer(cmd, 0, null);
		}
		case "JT": {
			if (str(req, "number").isEmpty()) {
				return answer(cmd, 1, "缺少号码");
			}
			state.lastCallNumber = str(req, "number");
			String result = state.watchOnline ? "SUCCESS" : "ERROR";
			after.add(() -> push(state.master, "CALL", Map.of("result", result)));
			return answer(cmd, 0, null);
		}
		default:
			return answer(cmd, 1, "未知命令: " + cmd);
		}
	}

	private JsonObject login(JsonObject req) {
		if (!state.master.equals(str(req, "loginuser"))) {
			return answer("Login", 1, "用户不存在");
		}
		if (!state.password.equals(str(req, "loginpwd"))) {
			return answer("Login", 1, "密码错误");
		}
		JsonObject r = answer("Login", 0, null);
		r.add("terminalinfo", state.terminalinfo.deepCopy());
		r.addProperty("gmask", state.gmask);
		r.addProperty("mask", state.mask);
		r.add("terminals", state.terminals.deepCopy());
		JsonObject configs = state.configs.deepCopy();
		JsonObject ppt = new JsonObject();
		ppt.addProperty("url", base);
		configs.add("ppt", ppt);
		r.add("configs", configs);
		return r;
	}

	/** The (at most 10) newest messages older than "time", oldest first. */
	private JsonObject pptLists(String cmd, String terminal, JsonObject req) {
		String before = str(req, "time");
		boolean text = req.has("bSupportText") && !req.get("bSupportText").isJsonNull()
				&& Boolean.parseBoolean(req.get("bSupportText").getAsString());
		List<State.Message> found = new ArrayList<>();
		for (State.Message m : state.messages) {
			if (m.terminal.equals(terminal) && (before.isEmpty() || m.time.compareTo(before) < 0)
					&& (text || m.type.equals("app") || m.type.equals("baby"))) {
				found.add(m);
			}
		}
		found.sort((a, b) -> a.time.compareTo(b.time));
		JsonArray lists = new JsonArray();
		for (State.Message m : found.subList(Math.max(0, found.size() - 10), found.size())) {
			JsonObject o = new JsonObject();
			o.addProperty("filename", m.filename);
			o.addProperty("time", m.time);
			o.addProperty("type", m.type);
			// a text message's length is its character count (the app shows a text whose msglen is not 0)
			o.addProperty("msglen", m.type.endsWith("t") ? m.filename.length() : m.msglen);
			o.addProperty("readflag", m.readflag);
			if (state.files.containsKey(m.filename)) {
				o.addProperty("url", base + "ngxdownload?filename=" + m.filename);
			}
			lists.add(o);
		}
		JsonObject r = answer(cmd, 0, null);
		r.add("lists", lists);
		return r;
	}

	// ---- upload and download ----

	private void handleUpload(HttpExchange ex) throws IOException {
		JsonObject rsp;
		try {
			String ct = ex.getRequestHeaders().getFirst("Content-Type");
			Map<String, byte[]> parts = multipart(ct, ex.getRequestBody().readAllBytes());
			rsp = upload(parts);
		} catch (RuntimeException e) {
			rsp = answer("Upload", 1, "上传数据格式错误");
		}
		send(ex, 200, "application/json; charset=UTF-8", rsp.toString().getBytes(StandardCharsets.UTF_8));
	}

	private synchronized JsonObject upload(Map<String, byte[]> parts) {
		String terminal = field(parts, "terminal_num");
		byte[] file = parts.get("file1");
		if (!state.master.equals(field(parts, "master_num"))) {
			return answer("Upload", 1, "用户不存在");
		}
		if (!state.holds(terminal)) {
			return answer("Upload", 1, "手表号码" + terminal + "已注销");
		}
		if (file == null || file.length == 0) {
			return answer("Upload", 1, "没有收到文件");
		}
		if (!md5(file).equalsIgnoreCase(field(parts, "msg_md5"))) {
			return answer("Upload", 1, "文件校验失败，请重新上传");
		}
		if (!field(parts, "msg_size").isEmpty() && !field(parts, "msg_size").equals(String.valueOf(file.length))) {
			return answer("Upload", 1, "文件大小不符，请重新上传");
		}
		String type = field(parts, "type").isEmpty() ? "app" : field(parts, "type");
		String orig = field(parts, "filename");
		String name = newFileName(type, terminal, orig.contains(".") ? orig.substring(orig.lastIndexOf('.')) : ".amr");
		state.files.put(name, file);
		int len = field(parts, "msg_len").isEmpty() ? 0 : Integer.parseInt(field(parts, "msg_len"));
		addMessage(terminal, type, name, len, 1);
		JsonObject r = answer("Upload", 0, null);
		// an offline watch hears of the message by an SMS that the app relays
		r.addProperty("sendsms", state.watchOnline ? 0 : 1);
		if (!state.watchOnline) {
			r.addProperty("content", "您有一条新留言，请联网收听");
		}
		return r;
	}

	private void handleDownload(HttpExchange ex) throws IOException {
		String name = null;
		String q = ex.getRequestURI().getRawQuery();
		if (q != null) {
			for (String kv : q.split("&")) {
				if (kv.startsWith("filename=")) {
					name = URLDecoder.decode(kv.substring(9), StandardCharsets.UTF_8);
				}
			}
		}
		byte[] data;
		synchronized (this) {
			data = name == null ? null : state.files.get(name);
			State.Message m = data == null ? null : state.findMessage(name);
			if (m != null) {
				m.readflag = 1;
			}
		}
		if (data == null) {
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		} else {
			send(ex, 200, "application/octet-stream", data);
		}
	}

	/** multipart/form-data body -> part name -> bytes. */
	static Map<String, byte[]> multipart(String contentType, byte[] body) {
		String boundary = null;
		for (String p : contentType.split(";")) {
			p = p.trim();
			if (p.startsWith("boundary=")) {
				boundary = p.substring(9).replace("\"", "");
			}
		}
		if (boundary == null) {
			throw new IllegalArgumentException("no boundary");
		}
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		Map<String, byte[]> parts = new HashMap<>();
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break; // closing delimiter
			}
			start += 2; // CRLF after the delimiter
			int next = indexOf(body, delim, start);
			if (next < 0) {
				break;
			}
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			Matcher n = PART_NAME.matcher(head);
			if (n.find()) {
				String name = n.group(1);
				int from = headEnd + 4;
				int to = next - 2; // CRLF before the next delimiter
				byte[] value = new byte[Math.max(0, to - from)];
				System.arraycopy(body, from, value, 0, value.length);
				parts.put(name, value);
			}
			pos = next;
		}
		return parts;
	}

	// ---- helpers ----

	private static int indexOf(byte[] a, byte[] b, int from) {
		outer:
		for (int i = from; i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++) {
				if (a[i + j] != b[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private State.Message addMessage(String terminal, String type, String filename, int msglen, int readflag) {
		// times are unique and rising, so paging by time never skips or repeats a message
		LocalDateTime now = LocalDateTime.now().withNano(0);
		lastTime = now.isAfter(lastTime) ? now : lastTime.plusSeconds(1);
		State.Message m = new State.Message(terminal, type, filename, lastTime.format(TIME), msglen, readflag);
		state.messages.add(m);
		return m;
	}

	private String newFileName(String type, String terminal, String ext) {
		return type + "_" + terminal + "_" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))
				+ "_" + (++fileSeq) + ext;
	}

	private static JsonObject pending(String cmd) {
		JsonObject r = answer(cmd, 0, null);
		r.addProperty("period", 1);
		r.addProperty("sendsms", 0);
		return r;
	}

	private static JsonObject answer(String cmd, int status, String cause) {
		JsonObject r = new JsonObject();
		r.addProperty("command", cmd + "Rsp");
		r.addProperty("status", status);
		if (cause != null) {
			r.addProperty("cause", cause);
		}
		return r;
	}

	private static String str(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}

	private static String field(Map<String, byte[]> parts, String name) {
		byte[] v = parts.get(name);
		return v == null ? "" : new String(v, StandardCharsets.UTF_8).trim();
	}

	private static String md5(byte[] data) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
