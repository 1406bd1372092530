/*
 * STAND-IN for the health server and the update server, which can't be had here. Written from
 * the app's callers (WebService, TcpService, FunctionSel): HTTP JSON API on 9090 under /api/,
 * binary file service on TCP 9091, update files on 9089 under /update/android_mobile/. State is
 * in memory; reports and their page images come from a data folder (reports.json + image files).
 * Started in-process by the tests and the start command, or on its own through main().
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.json.JSONArray;
import org.json.JSONObject;

public class HealthServer {
	public static final int BLOCK_SIZE = 4096;
	/** A slow link: how long each uploaded block takes. */
	public volatile int blockDelayMs = 0;
	/** Delay before each update-server answer (a slow network), in ms. */
	public volatile int updateDelayMs = 0;

	public static class User {
		public String lc, un, ic, pw, ph, ec, ut = "0";
	}

	public static class Upload {
		public String ds, lc, dn;
		public int size;
		public JSONObject params;
		public byte[] data;
		public boolean[] held;

		public boolean complete() {
			for (boolean b : held)
				if (!b)
					return false;
			return true;
		}
	}

	public final Map<String, User> users = new HashMap<>();
	public final Map<String, String> tokens = new HashMap<>();
	public final Map<String, Upload> uploads = new HashMap<>();
	final List<JSONObject> reports = new ArrayList<>();
	final File dataDir, updateDir;
	private int nextCode = 10001;
	private HttpServer api, update;
	private ServerSocket files;
	private Thread filesThread;

	public HealthServer(File dataDir, File updateDir) throws Exception {
		this.dataDir = dataDir;
		this.updateDir = updateDir;
		File list = dataDir == null ? null : new File(dataDir, "reports.json");
		if (list != null && list.exists()) {
			JSONArray a = new JSONArray(new String(Files.readAllBytes(list.toPath()), "UTF-8"));
			for (int i = 0; i < a.length(); i++)
				reports.add(a.getJSONObject(i));
		}
	}

	public HealthServer start() throws IOException {
		InetAddress lo = InetAddress.getLoopbackAddress();
		api = HttpServer.create(new InetSocketAddress(lo, 9090), 0);
		api.createContext("/api/", this::handleApi);
		api.start();
		update = HttpServer.create(new InetSocketAddress(lo, 9089), 0);
		update.createContext("/update/android_mobile/", this::handleUpdate);
		update.start();
		files = new ServerSocket(9091, 50, lo);
		filesThread = new Thread(this::acceptFiles, "standin-files");
		filesThread.setDaemon(true);
		filesThread.start();
		return this;
	}

	public void stop() throws IOException {
		api.stop(0);
		update.stop(0);
		files.close();
		try {
			filesThread.join(); // port 9091 is free for the next start() only after this
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public static void main(String[] args) throws Exception {
		new HealthServer(new File(args[0]), new File(args[1])).start();
		System.out.println("Health server stand-in on 127.0.0.1:9089, 9090, 9091");
	}

	static String sha224(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-224").digest(s.getBytes("UTF-8")))
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// ---------------- update server ----------------
	private void handleUpdate(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring("/update/android_mobile/".length());
		File f = new File(updateDir, name);
		try {
			Thread.sleep(updateDelayMs);
		} catch (InterruptedException e) {
		}
		if (name.contains("/") || !f.isFile()) {
			ex.sendResponseHeaders(404, -1);
		} else {
			byte[] body = Files.readAllBytes(f.toPath());
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
		}
		ex.close();
	}

	// ---------------- HTTP API ----------------
	private void handleApi(HttpExchange ex) throws IOException {
		Map<String, String> q = new HashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		if (raw != null)
			for (String kv : raw.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0)
					q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
			}
		JSONObject r;
		try {
			synchronized (this) {
				r = api(ex.getRequestURI().getPath().substring("/api/".length()), q);
			}
		} catch (Exception e) {
			r = new JSONObject();
			try {
				r.put("en", 99).put("msg", "参数错误：" + e);
			} catch (Exception ignored) {
			}
		}
		byte[] body = r.toString().getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(200, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	static JSONObject error(int en, String msg) throws Exception {
		return new JSONObject().put("en", en).put("msg", msg);
	}

	static JSONObject ok() throws Exception {
		return error(0, "");
	}

	/** Registers a user; the password is given as the app sends it (CommFunction.EncryptPsw). */
	public synchronized String register(String un, String ic, String pw, String ph) {
		User u = new User();
		u.lc = String.valueOf(nextCode++);
		u.un = un;
		u.ic = ic;
		u.pw = pw;
		u.ph = ph;
		users.put(u.lc, u);
		return u.lc;
	}

	private JSONObject api(String cmd, Map<String, String> q) throws Exception {
		if (cmd.equals("userregister")) {
			for (User u : users.values())
				if (u.ic.equals(q.get("ic")))
					return error(2, "该身份证号码已注册");
			return ok().put("lc", register(q.get("un"), q.get("ic"), q.get("pw"), q.get("ph")));
		}
		if (cmd.equals("userlogin")) {
			User u = users.get(q.get("lc"));
			if (u == null || !u.pw.equals(q.get("pw")))
				return error(3, "会员编号或密码错误");
			String tk = sha224(u.lc + System.nanoTime());
			tokens.put(tk, u.lc);
			return ok().put("tk", tk);
		}
		User u = users.get(tokens.get(q.get("tk")));
		if (u == null)
			return error(4, "请先登录");
		switch (cmd) {
		case "userquery":
			return ok().put("un", u.un).put("ph", u.ph).put("ic", u.ic).put("ut", u.ut)
					.put("bd", u.ic.substring(6, 10) + "-" + u.ic.substring(10, 12) + "-" + u.ic.substring(12, 14))
					.put("ug", (u.ic.charAt(16) - '0') % 2 == 1 ? 1 : 2).put("ec", u.ec == null ? JSONObject.NULL : u.ec);
		case "usermodify":
			if (q.containsKey("ec")) {
				if (u.ec != null)
					return error(5, "已绑定设备，不能重复绑定");
				u.ec = q.get("ec");
			}
			if (q.containsKey("un"))
				u.un = q.get("un");
			if (q.containsKey("ph"))
				u.ph = q.get("ph");
			return ok();
		case "passwordmodify":
			if (!u.pw.equals(q.get("pw")))
				return error(6, "原密码错误");
			u.pw = q.get("npw");
			return ok();
		case "datahashidnew": {
			// the same user's file of the same name and size goes on where it stopped
			String ds = sha224(u.lc + q.get("dn") + q.get("ds"));
			Upload up = uploads.get(ds);
			if (up == null) {
				up = new Upload();
				up.ds = ds;
				up.lc = u.lc;
				up.dn = q.get("dn");
				up.size = Integer.parseInt(q.get("ds"));
				up.data = new byte[up.size];
				up.held = new boolean[(up.size + BLOCK_SIZE - 1) / BLOCK_SIZE];
				uploads.put(up.ds, up);
			}
			up.params = new JSONObject(q);
			return ok().put("ds", up.ds);
		}
		case "reportlistquery": {
			String rs = q.get("rs");
			boolean read = rs.charAt(0) == '1', unread = rs.charAt(1) == '1';
			String st = q.get("st");
			List<JSONObject> mine = new ArrayList<>();
			for (JSONObject r : reportsOf(u.ic))
				if ((r.getInt("rs") == 6 ? read : unread) && (st == null || r.getString("dst").compareTo(st) >= 0))
					mine.add(r);
			int pg = Integer.parseInt(q.get("pg")), ppg = Integer.parseInt(q.get("ppg"));
			JSONArray vl = new JSONArray();
			for (int i = pg * ppg; i < Math.min(mine.size(), (pg + 1) * ppg); i++) {
				JSONObject r = mine.get(i);
				vl.put(new JSONObject().put("rs", r.getInt("rs")).put("dn", r.get("dn")).put("dt", r.get("dt"))
						.put("dst", r.get("dst")).put("dct", r.get("dct")).put("rt", r.get("rt")).put("ds", r.get("ds")));
			}
			return ok().put("cu", mine.size()).put("vl", vl);
		}
		case "reportquery":
			for (JSONObject r : reports)
				if (r.getString("ds").equals(q.get("ds")) && r.getString("ic").equals(u.ic)) {
					r.put("rs", 6);
					JSONObject v = new JSONObject(r.toString());
					v.remove("pages");
					return ok().put("vl", new JSONArray().put(v));
				}
			return error(7, "报告不存在");
		default:
			return error(1, "未知的接口：" + cmd);
		}
	}

	/** The reports of the user with this ID card, in the data folder's order. */
	public synchronized List<JSONObject> reportsOf(String ic) throws Exception {
		List<JSONObject> mine = new ArrayList<>();
		for (JSONObject r : reports)
			if (r.getString("ic").equals(ic))
				mine.add(r);
		return mine;
	}

	// ---------------- TCP file service ----------------
	private void acceptFiles() {
		while (!files.isClosed()) {
			try {
				final Socket s = files.accept();
				new Thread(() -> serveFiles(s), "standin-file-conn").start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serveFiles(Socket s) {
		try (Socket sock = s) {
			DataInputStream in = new DataInputStream(sock.getInputStream());
			OutputStream out = sock.getOutputStream();
			byte[] head = new byte[64];
			while (true) {
				in.readFully(head);
				ByteBuffer h = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
				byte[] zbody = new byte[h.getInt(60)];
				in.readFully(zbody);
				ByteBuffer body = ByteBuffer.wrap(inflate(zbody)).order(ByteOrder.LITTLE_ENDIAN);
				String token = new String(head, 0, 56, "ISO-8859-1");
				byte[] answer;
				synchronized (this) {
					answer = head[56] == 1 ? download(body) : upload(token, body);
				}
				ByteBuffer r = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
				r.put(head, 0, 57);
				byte[] z = answer == null ? deflate(new byte[0]) : deflate(answer);
				r.put(57, (byte) (answer == null ? -1 : 1));
				r.putInt(60, z.length);
				out.write(r.array());
				out.write(z);
				out.flush();
			}
		} catch (Exception e) {
			// connection closed by the app
		}
	}

	/** Report file of a data hash: [int n][n x (int pos, int len)][page bytes]. */
	byte[] reportFile(String ds) throws Exception {
		for (JSONObject r : reports)
			if (r.getString("ds").equals(ds)) {
				JSONArray pages = r.getJSONArray("pages");
				int n = pages.length();
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				ByteBuffer table = ByteBuffer.allocate(4 + 8 * n).order(ByteOrder.LITTLE_ENDIAN);
				table.putInt(n);
				for (int i = 0; i < n; i++) {
					byte[] page = Files.readAllBytes(new File(dataDir, pages.getString(i)).toPath());
					table.putInt(4 + 8 * n + data.size()).putInt(page.length);
					data.write(page);
				}
				return ByteBuffer.allocate(table.capacity() + data.size()).put(table.array()).put(data.toByteArray()).array();
			}
		return null;
	}

	private byte[] download(ByteBuffer body) throws Exception {
		String ds = new String(body.array(), 0, 56, "ISO-8859-1");
		int type = body.getInt(56), pos = body.getInt(60), size = body.getInt(64);
		byte[] file = type == 3 ? reportFile(ds) : null;
		if (file == null || pos < 0 || size < 0 || pos + size > file.length)
			return null;
		byte[] part = new byte[size];
		System.arraycopy(file, pos, part, 0, size);
		return part;
	}

	private byte[] upload(String token, ByteBuffer body) throws Exception {
		Upload up = uploads.get(new String(body.array(), 0, 56, "ISO-8859-1"));
		if (up == null || !up.lc.equals(tokens.get(token)))
			return null;
		int block = body.getInt(64);
		if (block > 0) {
			Thread.sleep(blockDelayMs);
			int off = (block - 1) * BLOCK_SIZE;
			int len = Math.min(BLOCK_SIZE, up.size - off);
			if (block > up.held.length || body.capacity() - 68 < len)
				return null;
			System.arraycopy(body.array(), 68, up.data, off, len);
			up.held[block - 1] = true;
		}
		byte[] bitmap = new byte[(up.held.length + 7) / 8];
		for (int i = 0; i < bitmap.length * 8; i++)
			if (i >= up.held.length || up.held[i])
				bitmap[i / 8] |= (byte) (0x80 >> (i % 8));
		return ByteBuffer.allocate(4 + bitmap.length).order(ByteOrder.LITTLE_ENDIAN).putInt(BLOCK_SIZE).put(bitmap).array();
	}

	static byte[] inflate(byte[] z) throws Exception {
		Inflater inf = new Inflater();
		inf.setInput(z);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		while (!inf.finished()) {
			int n = inf.inflate(buf);
			if (n == 0 && inf.needsInput())
				throw new IOException("truncated body");
			out.write(buf, 0, n);
		}
		inf.end();
		return out.toByteArray();
	}

	static byte[] deflate(byte[] data) {
		Deflater def = new Deflater();
		def.setInput(data);
		def.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		while (!def.finished())
			out.write(buf, 0, def.deflate(buf));
		def.end();
		return out.toByteArray();
	}
}
