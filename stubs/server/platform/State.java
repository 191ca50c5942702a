/*
 * Stand-in for the watch platform server, written for this project's tests and start:
 * the platform's in-memory state, seeded from a small JSON data file (stubs/server/data.json).
 * The real platform, which commands the watches, can't be had.
 */
package platform;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class State {
	/** One stored message of a watch ("app", "baby" voice; "appt", "babyt" text). */
	public static class Message {
		public String terminal, type, filename, time;
		public int msglen, readflag;

		public Message(String terminal, String type, String filename, String time, int msglen, int readflag) {
			this.terminal = terminal;
			this.type = type;
			this.filename = filename;
			this.time = time;
			this.msglen = msglen;
			this.readflag = readflag;
		}
	}

	public String master, password;
	public JsonArray terminals;
	public JsonObject terminalinfo;
	public String mask, gmask;
	/** The applied settings; a Login returns them. */
	public JsonObject configs;
	/** Settings received by Setting, applied by GetSetting (null = none pending). */
	public JsonObject pendingConfigs;
	/** push value received by ChangeTerminalMqtt, applied by GetTerminalMqttParameter. */
	public Integer pendingPush;
	public boolean pendingClearSteps;
	public List<Integer> steps = new ArrayList<>();
	public JsonArray gameRankings;
	public final List<Message> messages = new ArrayList<>();
	/** Stored voice files by file name. */
	public final Map<String, byte[]> files = new HashMap<>();
	public int setPushRefusals;
	public boolean watchOnline;
	/** The number of the last remote call (JT) asked for. */
	public String lastCallNumber;
	/** The MQTT topic stored by SetPush, and the uuid last handed out by GetMqttParameter. */
	public String pushTopic, uuid;

	static State load(File dataFile) throws IOException {
		JsonObject d = JsonParser.parseString(new String(Files.readAllBytes(dataFile.toPath()),
				StandardCharsets.UTF_8)).getAsJsonObject();
		State s = new State();
		s.master = d.getAsJsonObject("account").get("master").getAsString();
		s.password = d.getAsJsonObject("account").get("password").getAsString();
		s.terminals = d.getAsJsonArray("terminals");
		s.terminalinfo = d.getAsJsonObject("terminalinfo");
		s.mask = d.get("mask").getAsString();
		s.gmask = d.get("gmask").getAsString();
		s.configs = d.getAsJsonObject("configs");
		for (JsonElement e : d.getAsJsonArray("steps")) {
			s.steps.add(e.getAsInt());
		}
		s.gameRankings = d.getAsJsonArray("gameRankings");
		for (JsonElement e : d.getAsJsonArray("messages")) {
			JsonObject m = e.getAsJsonObject();
			Message msg = new Message(m.get("terminal").getAsString(), m.get("type").getAsString(),
					m.get("filename").getAsString(), m.get("time").getAsString(),
					m.has("msglen") ? m.get("msglen").getAsInt() : 0,
					m.has("readflag") ? m.get("readflag").getAsInt() : 0);
			s.messages.add(msg);
			// a seeded voice message gets a generated recording of its length
			if (msg.type.equals("baby") || msg.type.equals("app")) {
				s.files.put(msg.filename, silentAmr(msg.msglen));
			}
		}
		s.setPushRefusals = d.has("setPushRefusals") ? d.get("setPushRefusals").getAsInt() : 0;
		s.watchOnline = !d.has("watchOnline") || d.get("watchOnline").getAsBoolean();
		return s;
	}

	/** True when the account holds this watch number. */
	public boolean holds(String terminal) {
		for (JsonElement e : terminals) {
			JsonObject t = e.getAsJsonObject();
			if ("terminal".equals(t.get("description").getAsString())
					&& t.get("phonenum").getAsString().equals(terminal)) {
				return true;
			}
		}
		return false;
	}

	public Message findMessage(String filename) {
		for (Message m : messages) {
			if (m.filename.equals(filename)) {
				return m;
			}
		}
		return null;
	}

	/** An AMR-NB file ("#!AMR\n" then 50 frames of 12.2 kbit/s a second) holding silence. */
	static byte[] silentAmr(int seconds) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes("#!AMR\n".getBytes(StandardCharsets.US_ASCII));
		for (int i = 0; i < Math.max(1, seconds) * 50; i++) {
			out.write(0x3C);
			out.writeBytes(new byte[31]);
		}
		return out.toByteArray();
	}
}
