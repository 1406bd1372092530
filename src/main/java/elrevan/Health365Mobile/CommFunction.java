/*
 * Keeps the app's files under one folder on external storage and offers static helpers around it.
 * SaveUserConfig rewrites Config.ini one key at a time, and MyApplication reads that file back at
 * start. Login.ini is saved and read as four lines in a fixed order. A recording takes three calls
 * in order: CreateEcgFile writes a 512-byte header and returns the path, WriteFile appends sample
 * bytes, and WriteFileEnd patches the end time back into the header.
 */
package elrevan.Health365Mobile;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Shared helpers: the app folder on external storage, the user config and saved login files,
 * password encryption, logging and the ECG recording (.rcd) files.
 */
public class CommFunction {
	/**
	 * Computed once at class load; it ends with a slash, so file names are appended directly.
	 */
	public static String elrevanPath = Environment.getExternalStorageDirectory().getPath() + "/Health365/";

	/** .rcd header: equipment id at 0, lead count at 64, lead flags at 68, start and end time in seconds at 256 and 260 */
	static final int ECG_HEAD_SIZE = 512;

	// 替换或添加Config.ini中key=开头的一行，line为完整的一行
	public static void SaveUserConfig(String key, String line) throws Exception {
		File file = new File(elrevanPath + "Config.ini");
		StringBuilder sb = new StringBuilder();
		boolean found = false;
		// A missing file counts as empty, so the line is simply written as the file's only
		// content.
		if (file.exists()) {
			BufferedReader reader = new BufferedReader(new FileReader(file));
			String old;
			while ((old = reader.readLine()) != null) {
				// The match includes the '=', so ECGUP= does not replace an ECGUPFLAG= line; every
				// line that matches is replaced.
				if (old.startsWith(key + "=")) {
					sb.append(line);
					found = true;
				} else if (old.length() > 0) {
					sb.append(old).append("\r\n");
				}
			}
			reader.close();
		}
		// Only when no line matched is the new line added at the end.
		if (!found)
			sb.append(line);
		// Creates the folder on the first save, before FileWriter needs it.
		file.getParentFile().mkdirs();
		FileWriter writer = new FileWriter(file, false);
		writer.write(sb.toString());
		writer.close();
	}

	// 读取保存的登录信息，没有保存时返回null
	public static UserLoginInfo ReadUserLoginInfo(String path) {
		// Reads the four lines in the order SaveUserLoginInfo writes them: member code, password,
		// remember flag, auto flag.
		File file = new File(path + "Login.ini");
		if (!file.exists())
			return null;
		UserLoginInfo uli = new UserLoginInfo();
		try {
			BufferedReader reader = new BufferedReader(new FileReader(file));
			uli.membercode = reader.readLine();
			uli.psw = reader.readLine();
			// Boolean.parseBoolean gives false for a missing line or any text other than true,
			// ignoring case.
			uli.b_rem = Boolean.parseBoolean(reader.readLine());
			uli.b_auto = Boolean.parseBoolean(reader.readLine());
			reader.close();
		} catch (Exception e) {
			return null;
		}
		// An empty file gives a null first line, which is reported as nothing saved.
		return uli.membercode == null ? null : uli;
	}

	/**
	 * Overwrites the whole file with a newline after each value; a failure is only logged, never
	 * thrown.
	 */
	public static void SaveUserLoginInfo(String path, String membercode, String psw, boolean b_rem, boolean b_auto) {
		try {
			new File(path).mkdirs();
			FileWriter writer = new FileWriter(path + "Login.ini", false);
			writer.write(membercode + "\n" + psw + "\n" + b_rem + "\n" + b_auto + "\n");
			writer.close();
		} catch (Exception e) {
			SaveLog("保存登录信息失败：" + e.getMessage(), 1);
		}
	}

	// 密码以MD5十六进制串发送
	public static String EncryptPsw(String psw) {
		try {
			// Each of the 16 digest bytes becomes two lowercase hex digits with a leading zero, so
			// 0x0a gives 0a and the result has 32 characters.
			byte[] md5 = MessageDigest.getInstance("MD5").digest(psw.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : md5)
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) {
			return psw;
		}
	}

	// 在工作线程中运行job并等待其结束（主线程不允许联网），返回其结果或抛出其异常
	public static <T> T RunOffMainThread(Callable<T> job) throws Exception {
		FutureTask<T> task = new FutureTask<T>(job);
		Thread worker = new Thread(task);
		worker.start();
		// join makes the caller wait, so the task is done before get runs.
		worker.join();
		try {
			return task.get();
		} catch (ExecutionException e) {
			// Rethrows the job's own exception, such as an IOException, instead of the
			// ExecutionException wrapper; an Error stays wrapped.
			throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
		}
	}

	public static void SaveLog(String text, int kind) {
		// kind becomes part of the tag, so kind 11 logs under Health365-11.
		Log.i("Health365-" + kind, text);
	}

	// 新建心电记录文件，返回文件路径
	public static String CreateEcgFile(int nLead, char[] flags, String id) {
		// Name from the local time to the second; new recordings go to ecg/unsend.
		String name = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".rcd";
		File file = new File(elrevanPath + "ecg/unsend/" + name);
		file.getParentFile().mkdirs();
		// Zero-filled, little-endian header; the index-based puts below do not move the buffer
		// position.
		ByteBuffer head = ByteBuffer.allocate(ECG_HEAD_SIZE).order(ByteOrder.LITTLE_ENDIAN);
		if (id != null) {
			byte[] bid = id.getBytes();
			// The id is cut to 64 bytes so it cannot reach the lead count at offset 64; it uses
			// the platform charset.
			head.put(bid, 0, Math.min(bid.length, 64));
		}
		head.putInt(64, nLead);
		// At most 12 flags, one byte each at offsets 68 to 79; each char is narrowed to its low
		// byte.
		for (int i = 0; flags != null && i < flags.length && i < 12; i++)
			head.put(68 + i, (byte) flags[i]);
		// Start time in whole seconds since the epoch; the end-time slot at 260 stays zero until
		// WriteFileEnd.
		head.putInt(256, (int) (System.currentTimeMillis() / 1000));
		try {
			FileOutputStream out = new FileOutputStream(file);
			out.write(head.array());
			out.close();
		} catch (Exception e) {
			SaveLog("创建心电文件失败：" + e.getMessage(), 11);
		}
		return file.getPath();
	}

	// 在文件末尾追加len个字节
	public static void WriteFile(String path, byte[] buf, int len) {
		try {
			// Opens in append mode on each call, so data lands after the header and earlier
			// chunks; len must not exceed buf.length.
			FileOutputStream out = new FileOutputStream(path, true);
			out.write(buf, 0, len);
			out.close();
		} catch (Exception e) {
			SaveLog("写心电文件失败：" + e.getMessage(), 11);
		}
	}

	// 在文件头中写入结束时间
	public static void WriteFileEnd(String path) {
		try {
			RandomAccessFile file = new RandomAccessFile(path, "rw");
			// Overwrites only the 4 bytes at 260 and leaves the rest of the file alone; mode rw
			// creates the file if it is missing.
			file.seek(260);
			file.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
					.putInt((int) (System.currentTimeMillis() / 1000)).array());
			file.close();
		} catch (Exception e) {
			SaveLog("写心电文件结束时间失败：" + e.getMessage(), 11);
		}
	}

	// 心律类型编码转换为文字
	public static String TransformHRType(String code) {
		// Only code 1 has a name; null or any other code maps to the unknown rhythm text.
		if ("1".equals(code))
			return "窦性心律";
		return "未知心律";
	}
}
