/*
 * Turns packets taken from a shared list of byte arrays into readings sent as Handler messages.
 * Each Begin_ method cancels the running thread of its kind and starts a fresh worker. Each
 * worker's run() polls the head of the list and looks for text markers such as "+DCSN:", "**" and
 * "AT+..." lines. For the temperature and ECG streams it also reads n two-byte samples after an
 * "AT+DATA=<n>" line. The message what code tells the kind of result: 0 reading text, 1 and 7
 * scaled ECG points, 2 temperature value or point list, 3 error text, 4 file path, 5 setting
 * reply, 6 measurement end, 8 and 9 device number or timeout. The ECG threads also copy raw sample
 * bytes to a file and flush it in cancel(), which stop() calls for every running thread.
 */
package elrevan.Health365Mobile;

import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class ParseDataService {
	public final Handler mHandler;
	/**
	 * Size of each ECG thread's raw-byte buffer; when it fills, exactly this many bytes are
	 * written to the file before refilling.
	 */
	private int MAX_SAVE = 10000; // 接收数据缓存
	/**
	 * Holds one fifth of the width passed in, e.g. 1080 gives 216; run1 multiplies it by 20 to get
	 * how many samples it gathers before thinning them.
	 */
	public final int fullScreen; // 屏幕宽度
	/**
	 * Shared packet queue that every run() reads at index 0; removals lock on the list itself, and
	 * workers started together take packets from this same queue rather than each getting a copy.
	 */
	List<byte[]> bt_buffer;
	public DynamicECGDataThread dynamicEcgThread = null;// 单导联监控线程
	public DynamicECGDataNThread dynamicEcgNThread = null;// 三导联监控线程
	public DynamicTempDataThread dynamicTempThread = null;// 体温动态监控
	public RestingTempDataThread restingTempThread = null;// 静息体温连接线程
	public FastTempDataThread fastTempThread = null;// 快速体温
	public GetSettingValueThread getSettingValueThread = null;// 获取设置返回值
	public GetEquipmentidThread getEquipmentidThread = null; // 得到蓝牙编号
	MyApplication myApp = null;
	String equipmentid = "";

	public ParseDataService(Handler handler, List<byte[]> value, int screenWidth, String id) {
		mHandler = handler;
		bt_buffer = value;
		fullScreen = screenWidth / 5;
		equipmentid = id;
	}

	// 开始接收单导联心电数据
	public void Begin_DynaECG(int nLead, char[] nFlag, String strID) {
		CommFunction.SaveLog("ParseDataService  Begin_DynaECG", 11);
		// Cancelling first keeps one single-lead thread at a time; its cancel() also writes the
		// old thread's buffered bytes and ends its file before run() creates a new one.
		if (dynamicEcgThread != null) {
			dynamicEcgThread.cancel();
			dynamicEcgThread = null;
		}
		dynamicEcgThread = new DynamicECGDataThread(nLead, nFlag, strID);
		dynamicEcgThread.start();

	}

	// 开始接收三导联心电数据
	public void Begin_DynaECGn(int ch, int nLead, char[] nFlag, String strID) {
		CommFunction.SaveLog("ParseDataService  Begin_DynaECGn   3导联数据 ", 11);
		// Same replacement as for single lead; the old thread's file is flushed and ended by its
		// cancel().
		if (dynamicEcgNThread != null) {
			dynamicEcgNThread.cancel();
			dynamicEcgNThread = null;
		}
		dynamicEcgNThread = new DynamicECGDataNThread(ch, nLead, nFlag, strID);
		dynamicEcgNThread.start();
	}


	// 开始接收体温动态数据
	public void Begin_DynaTemp() {
		if (dynamicTempThread != null) {
			dynamicTempThread.cancel();
			dynamicTempThread = null;
		}
		CommFunction.SaveLog("ParseDataService  Begin_DynaTemp  体温动态监护 ", 11);
		dynamicTempThread = new DynamicTempDataThread();
		dynamicTempThread.start();
	}

	// 开始接收静息体温
	public void Begin_RestingTemp() {
		if (restingTempThread != null) {
			restingTempThread.cancel();
			restingTempThread = null;
		}
		CommFunction.SaveLog("ParseDataService  Begin_RestingTemp静息体温   ", 11);
		restingTempThread = new RestingTempDataThread();
		restingTempThread.start();
		restingTempThread.setName("RestingTemp");
	}

	// 开始接收快速体温
	public void Begin_FastTemp() {
		if (fastTempThread != null) {
			fastTempThread.cancel();
			fastTempThread = null;
		}
		CommFunction.SaveLog("ParseDataService  Begin_FastTemp快速测量体温   ", 11);
		fastTempThread = new FastTempDataThread();
		fastTempThread.start();
		fastTempThread.setName("FastTemp");
	}

	// 开始接收返回值
	public void Begin_GetValue() {
		CommFunction.SaveLog("ParseDataService  Begin_GetValue设置后的返回值   ", 11);
		if (getSettingValueThread != null) {
			getSettingValueThread.cancel();
			getSettingValueThread = null;
		}
		getSettingValueThread = new GetSettingValueThread();
		getSettingValueThread.start();
		getSettingValueThread.setName("GetReturnValue");
	}

	// 开始得到蓝牙的唯一编号
	public void Begin_GetEquipment() {
		CommFunction.SaveLog("ParseDataService  Begin_GetEquipment得到蓝牙编号   ", 11);
		if (getEquipmentidThread != null) {
			getEquipmentidThread.cancel();
			getEquipmentidThread = null;
		}
		getEquipmentidThread = new GetEquipmentidThread();
		getEquipmentidThread.start();
		getEquipmentidThread.setName("GetEquipment");
	}

	// 结束接收心电数据和温度数据
	public void stop() {
		// cancel() only sets each thread's stop flag, so a worker may finish the byte or packet in
		// hand after stop() returns; the ECG threads' file writes in cancel() run here, on the
		// caller's thread.
		CommFunction.SaveLog("ParseDataService  stop   ", 11);
		if (dynamicEcgThread != null) {
			dynamicEcgThread.cancel();
			dynamicEcgThread = null;
		}
		
		if (dynamicEcgNThread != null) {
			dynamicEcgNThread.cancel();
			dynamicEcgNThread = null;
		}
		
		if (dynamicTempThread != null) {
			dynamicTempThread.cancel();
			dynamicTempThread = null;
		}
		
		if (restingTempThread != null) {
			restingTempThread.cancel();
			restingTempThread = null;
		}
		
		if (fastTempThread != null) {
			fastTempThread.cancel();
			fastTempThread = null;
		}
		
		if (getSettingValueThread != null) {
			getSettingValueThread.cancel();
			getSettingValueThread = null;
		}
		if(getEquipmentidThread != null){
			getEquipmentidThread.cancel();
			getEquipmentidThread = null;
		}

	}

	// 单导联数据抽取
	private void ExtractPoint(List<Integer> dataList, int nr) {
		List<Float> dataValue = new ArrayList<Float>();
		if (dataList == null || dataList.size() == 0)
			return;
		// nr arrives as the sum of all samples, so ar is their mean; e.g. 4320 samples summing
		// 8,847,360 give ar 2048.
		int ar = nr / dataList.size();
		for (int k = 0; k < dataList.size() - 1; k++) {// 从原始数据每20个点抽取一个点
			// The inner loop advances k itself, so each pass of the outer loop covers a group of
			// up to 20 samples, keeping their sum, min and max.
			int nk = 1;
			int min = dataList.get(k);
			int max = dataList.get(k);
			nr = dataList.get(k);
			while (nk < 20 && k < dataList.size() - 2) {
				k++;
				nr += dataList.get(k);
				if (max < dataList.get(k))
					max = dataList.get(k);
				if (min > dataList.get(k))
					min = dataList.get(k);
				nk++;
			}
			// If the group mean falls below the overall mean the group's minimum is kept,
			// otherwise its maximum, so both troughs and peaks survive the thinning.
			nr /= 20;
			if (nr < ar)
				max = min;
			// Scales a 12-bit reading: 4095 gives 5.6 and 2048 gives about 2.8.
			dataValue.add(max / 4095.0f * 2800.0f / 500.0f);
		}
		mHandler.obtainMessage(2, 0, 0, dataValue).sendToTarget();
		return;
	}

	// test
	public void textSave(byte[] dData) {
		CommFunction.SaveLog("ParseDataService  textSave      ", 11);
		// Appends the raw bytes to a fixed file on external storage, creating the folder and file
		// when absent; any failure is only logged under tag "d".
		String strFilePath = "/sdcard/" + "sample" + ".data";
		try {
			File dirPath = new File("/sdcard/");
			if (!dirPath.exists())
				dirPath.mkdir();

			File file = new File(strFilePath);
			if (!file.exists())
				file.createNewFile();

			try (FileOutputStream ostream = new FileOutputStream(file, true)) {
				ostream.write(dData);
			}
		} catch (Exception e) {
			Log.d("d", e.toString());
		}
	}

	// 得到蓝牙编号线程体
	public class GetEquipmentidThread extends Thread {
		private boolean closeThread = false;

		/**
		 * Waits up to 2000 ms from start for a "+DCSN:" reply, then sends the text after it up to
		 * "\r\n" as what 8, or "ERROR" as what 9 on timeout. osbStr survives between packets, so
		 * marker and value may arrive split across packets; a zero byte ends the scan of the
		 * current packet.
		 */
		public void run() {
			long nTime = System.currentTimeMillis();
			int f = 0;
			String osbStr = "";
			while (closeThread != true) {
				if (System.currentTimeMillis() - nTime >= 2000) {

					closeThread = true;
					mHandler.obtainMessage(9, "ERROR").sendToTarget();
					return;
				}
				if (bt_buffer.size() != 0) {
					byte[] ds = bt_buffer.get(0);
					for (int i = 0; i < ds.length; i++) {
						if (ds[i] == (byte) 0x00) {
							break;
						}
						String str = new String(ds, i, 1);
						osbStr += str;
						if (osbStr.contains("+DCSN:"))// 蓝牙编号的返回
						{
							// Clearing the text at the marker leaves only what follows it, e.g.
							// "+DCSN:ABC\r\n" yields "ABC".
							osbStr = "";
							f = 1;
						}
						if (f == 1) {
							if (osbStr.contains("\r\n")) {
								mHandler.obtainMessage(8, osbStr.replace("\r\n", "")).sendToTarget();
								// Returning here leaves the current packet at the head of the
								// queue; a packet is removed only when its scan finishes without a
								// match.
								closeThread = true;
								return;
							}
						}
					}
					synchronized (bt_buffer) {
						bt_buffer.remove(0);
					}
				}
			}
		}

		public void cancel() {
			closeThread = true;
		}
	}

	// 设置后的成功失败返回值
	public class GetSettingValueThread extends Thread {
		private boolean closeThread = false;

		/**
		 * Same 2000 ms wait as the device-number thread, but the marker is "**" and both the reply
		 * and the "ERROR" timeout go out as what 5.
		 */
		public void run() {
			CommFunction.SaveLog("ParseDataService  GetSettingValueThread  设置结果的返回值 run      ", 11);
			long nTime = System.currentTimeMillis();
			int f = 0;
			String osbStr = "";
			while (closeThread != true) {
				if (System.currentTimeMillis() - nTime >= 2000) {

					closeThread = true;
					mHandler.obtainMessage(5, "ERROR").sendToTarget();
					CommFunction.SaveLog("ParseDataService  GetSettingValueThread  设置未返回状态     ", 1);
					return;
				}
				if (bt_buffer.size() != 0) {

					CommFunction.SaveLog("ParseDataService  GetSettingValueThread    " + bt_buffer.size(), 1);
					// Unlike the device-number thread, the packet is removed before scanning, so
					// it is consumed even when the reply is found in it.
					byte[] ds = bt_buffer.get(0);
					synchronized (bt_buffer) {
						bt_buffer.remove(0);
					}
					for (int i = 0; i < ds.length; i++) {
						if (ds[i] == (byte) 0x00) {
							break;
						}
						String str = new String(ds, i, 1);
						osbStr += str;
						if (osbStr.contains("**"))// 设置命令发送后的结果反馈
						{
							osbStr = "";
							f = 1;
						}
						if (f == 1) {
							if (osbStr.contains("\r\n")) {
								CommFunction.SaveLog("ParseDataService  GetSettingValueThread  设置成功    ", 1);
								mHandler.obtainMessage(5, osbStr.replace("\r\n", "")).sendToTarget();
								closeThread = true;
								return;
							}
						}
					}
				}
			}
			CommFunction.SaveLog("ParseDataService  GetSettingValueThread  设置结果的返回值  run结束      ", 11);
		}

		public void cancel() {

			closeThread = true;
		}
	}

	// 快速测量体温线程
	public class FastTempDataThread extends Thread {
		private boolean closeThread = false;

		public void run() {

			// Has no timeout: the loop runs until cancelled or until a complete "AT+RTSD=" value
			// has been sent as what 0. Whole packets are appended as text with zero characters
			// stripped, so the marker may span packets.
			String osbStr = "";
			while (closeThread != true) {

				if (bt_buffer.size() != 0) {
					byte[] ds = bt_buffer.get(0);
					String str = new String(ds);
					osbStr += str;
					osbStr = osbStr.replace("\0", "");

					int rtindex = osbStr.indexOf("AT+RTSD=");
					if (rtindex >= 0) {
						// Keeps the text from the marker up to two characters past the first ".".
						// For example, "AT+RTSD=36.52\r\n" sends "36.52".
						// The value is sent once its two decimals have come, maybe in a later packet.
						String msgStr = osbStr.substring(rtindex + 8);
						int endI = msgStr.indexOf(".");
						if (endI >= 0 && msgStr.length() >= endI + 3) {
							msgStr = msgStr.substring(0, endI + 3);
							mHandler.obtainMessage(0, 0, 0, msgStr).sendToTarget();
							closeThread = true;
						}
					}
					synchronized (bt_buffer) {
						bt_buffer.remove(0);
					}
				}
			}

		}

		public void cancel() {

			closeThread = true;
		}
	}

	// 静息体温线程
	public class RestingTempDataThread extends Thread {
		private boolean closeThread = false;

		public void run() {

			// Waits for "AT+SMEND=" and its status digit, then ends after acting on it: 0 sends
			// the "AT+RTSD=" value as what 0, 2, 3 and 4 send error text as what 3, and any other
			// digit ends with no message.
			String osbStr = "";
			while (closeThread != true) {

				if (bt_buffer.size() != 0) {

					byte[] ds = bt_buffer.get(0);
					String str = new String(ds);
					osbStr += str;
					osbStr = osbStr.replace("\0", "");
					int sdnum = osbStr.indexOf("AT+SMEND=");
					// the status digit may come in the next packet
					if (sdnum >= 0 && osbStr.length() > sdnum + 9) {
						sdnum += 9;
						String msgStr = osbStr.substring(sdnum, sdnum + 1);
						if (msgStr.equals("0"))// 测量正常结束＝0
						{
							// With status 0 but no "AT+RTSD=" in the gathered text, the thread
							// ends with no message and the current packet stays in the queue.
							int rtindex = osbStr.indexOf("AT+RTSD=");
							if (rtindex < 0) {
								closeThread = true;
								return;
							}
							osbStr = osbStr.substring(rtindex + 8);
							int endI = osbStr.indexOf(".");
							// Keeps two characters past the point, as the fast thread does, e.g.
							// "36.52\r\n" gives "36.52".
							msgStr = osbStr.substring(0, endI + 3);
							mHandler.obtainMessage(0, 0, 0, msgStr).sendToTarget();
						} else if (msgStr.equals("2"))// SD满
						{
							mHandler.obtainMessage(3, 0, 0, "SD卡已满，请清理后重测！").sendToTarget();
						} else if (msgStr.equals("3"))// 低电
						{
							mHandler.obtainMessage(3, 0, 0, "监护仪电量过低，请充电后重测！").sendToTarget();
						} else if (msgStr.equals("4"))// 异常
						{
							mHandler.obtainMessage(3, 0, 0, "SD卡异常，测量失败！").sendToTarget();
						}

						closeThread = true;
					}
					synchronized (bt_buffer) {
						bt_buffer.remove(0);
					}
				}
			}

		}

		public void cancel() {

			closeThread = true;
		}
	}

	// 动态体温线程
	public class DynamicTempDataThread extends Thread {
		private boolean closeThread = false;

		public void run() {
			// Reads byte by byte with a small state machine: osbStr null means no command is being
			// gathered, and cFlag 1 means binary samples are expected. "AT+DATA=<n>\r\n" switches
			// to n samples, and "AT+RTSD=...\r\n" sends the value with a temperature prefix as
			// what 0.
			CommFunction.SaveLog("ParseDataService  DynamicTempDataThread  run  1", 11);
			List<Float> dataValue = new ArrayList<Float>();
			String osbStr = null;
			int cFlag = 0;
			int im = 0;
			int lm = 0;
			int j = 0;
			int m = 0;
			while (closeThread != true) {
				if (bt_buffer.size() != 0) {
					byte[] ds = bt_buffer.get(0);
					for (int i = 0; i < ds.length; i++) {
						String str;
						try {
							str = new String(ds, i, 1);
						} catch (Exception e) {
							return;
						}
						// 数据区之外的结束符跳过
						if (str.equals("\0") && cFlag != 1) {
							continue;
						}

						if (str.equals("A") && osbStr == null && cFlag == 0) {
							String next;
							if (i + 1 < ds.length) {
								next = new String(ds, i + 1, 1);
							} else {
								next = "";// 最后一位
							}
							// An "A" starts a command only before "T", a zero byte, or at the
							// packet end; any other "A" is skipped.
							if (i + 1 == ds.length || next.equals("T") || next.equals("\0")) {
								osbStr = str;
							}
							continue;
						}

						if (osbStr != null && cFlag == 0) {
							osbStr += str;
						}
						// Text past 20 characters without a recognised ending is thrown away, so
						// stray bytes do not build up.
						if (osbStr != null && osbStr.length() > 20) {
							osbStr = null;
							continue;
						}
						if (osbStr != null && osbStr.contains("AT+DATA=") && osbStr.contains("\r\n")) {
							try {
								// If the count does not parse, m keeps its previous value while
								// data mode is still entered.
								m = Integer.parseInt(osbStr.replace("AT+DATA=", "").replace("\r\n", ""));
							} catch (Exception e) {
							}
							cFlag = 1;
							osbStr = null;
							continue;
						} else if (osbStr != null && osbStr.contains("AT+RTSD=") && osbStr.contains("\r\n")) {
							osbStr = osbStr.replace("AT+RTSD=", "").replace("\r\n", "");
							osbStr = "体温：" + osbStr;
							mHandler.obtainMessage(0, 0, 0, osbStr).sendToTarget();
							osbStr = null;
							continue;
						}
						if (cFlag == 1) {
							// Samples are two bytes, low byte first; e.g. 0x10 then 0x0E give 16 +
							// (14 << 8) = 3600, sent as 36.0 in what 2.
							if (j == 0) {
								im = ds[i];
								if (im < 0) {
									im += 256;
								}
								j++;
							} else {
								lm = ds[i];
								if (lm < 0) {
									lm += 256;
								} else {
									lm <<= 8;
								}
								im += lm;
								j = 0;
								float a1 = im / 100.0f;
								dataValue.add(a1);
								mHandler.obtainMessage(2, 0, 0, a1).sendToTarget();
							}
							// After m samples, e.g. 60 for "AT+DATA=60", the thread goes back to
							// reading commands.
							if (dataValue.size() == m) {
								cFlag = 0;
								dataValue.clear();
							}
						}
					}
					synchronized (bt_buffer) {// 清空缓存
						bt_buffer.remove(0);
					}
				} else {
					// Sleeps 10 ms between checks while the queue is empty.
					try {
						sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

		}

		public void cancel() {
			closeThread = true;
		}
	}

	// 读取蓝牙数据线程体
	public class DynamicECGDataThread extends Thread {
		private boolean closeThread = false;
		/**
		 * Raw sample bytes waiting to be written to path; save_num counts how many are filled.
		 */
		private byte[] save_buffer = new byte[MAX_SAVE];
		int save_num = 0;
		String path = "";
		
		int nLead;
		char[] nFlag;
		String strID;

		public DynamicECGDataThread(int nLead, char[] nFlag, String strID) {
			this.nLead = nLead;
			this.nFlag = nFlag;
			this.strID = strID;
		}

		// 方法取消
		public void run1() {
			// Alternate reader that does not remove packets: each pass rescans every packet in the
			// queue and gathers fullScreen * 20 samples with their sum. It then thins them through
			// ExtractPoint and clears the whole queue. In data mode, a zero byte followed by
			// another zero stops the scan of that packet. So does a zero that ends the packet
			// after a first sample byte.
			CommFunction.SaveLog("ParseDataService  run1  方法取消 ", 11);
			List<Integer> dataValue = new ArrayList<Integer>();
			int ar = fullScreen * 20;
			int nr = 0;
			String osbStr = null;
			int cFlag = 0;
			int im = 0;
			int lm = 0;
			int j = 0;
			int m = 0;
			int count = 0;// 本包已接收的数据个数
			while (closeThread != true) {
				for (int i = 0; i < bt_buffer.size(); i++) {
					byte[] ds = bt_buffer.get(i);
					for (int e = 0; e < ds.length; e++) {
						String str;
						try {
							str = new String(ds, e, 1);
						} catch (Exception ex) {
							return;
						}
						boolean q = str.equals("\0");
						if (q && cFlag != 1) {
							continue;
						}

						if (cFlag == 1 && q)// 拔下蓝牙
						{
							String next;
							if (e + 1 < ds.length) {
								next = new String(ds, e + 1, 1);
							} else {
								if (j == 1) {
									next = "\0";
								} else {
									next = "";// 最后一位
								}
							}
							if (next.equals("\0")) {
								break;
							}
						}

						// An "AT" in data mode abandons the sample block and starts a new command.
						if (cFlag == 1 && str.equals("A")) {
							String next;
							if (e + 1 < ds.length) {
								next = new String(ds, e + 1, 1);
							} else {
								next = "";// 最后一位
							}
							if (next.equals("T")) {
								osbStr = str;
								cFlag = 0;
								j = 0;
								continue;
							}
						}

						if (str.equals("A") && osbStr == null && cFlag == 0) {
							String next;
							if (e + 1 < ds.length) {
								next = new String(ds, e + 1, 1);
							} else {
								next = "";// 最后一位
							}
							if (e + 1 == ds.length || next.equals("T") || next.equals("\0")) {
								osbStr = str;
							}
							continue;
						}
						if (osbStr != null && cFlag == 0) {
							osbStr += str;
						}
						if (osbStr != null && osbStr.length() > 20) {
							osbStr = null;
							continue;
						}

						if (osbStr != null && osbStr.contains("AT+DATA=") && osbStr.contains("\r\n")) {
							try {
								m = Integer.parseInt(osbStr.replace("AT+DATA=", "").replace("\r\n", ""));
							} catch (Exception ex) {
							}
							cFlag = 1;
							osbStr = null;
							continue;
						} else if (osbStr != null && osbStr.contains("AT+RTSD=") && osbStr.contains("\r\n")) {
							osbStr = osbStr.replace("AT+RTSD=", "").replace("\r\n", "");
							osbStr = "心率：" + osbStr;
							mHandler.obtainMessage(0, 0, 0, osbStr).sendToTarget();
							osbStr = null;
							continue;
						}
						if (cFlag == 1) {
							if (j == 0) {
								im = ds[e];
								if (im < 0) {
									im += 256;
								}
								j++;
							} else {
								lm = ds[e];
								if (lm < 0) {
									lm += 256;
								} else {
									lm <<= 8;
								}
								im += lm;
								j = 0;
								nr += im;
								dataValue.add(im);
								count++;
							}
							if (count == m) {
								cFlag = 0;
								count = 0;
							}
							// With a 1080 width this is 4320 samples; after the queue is cleared
							// the packet loop finds no more entries.
							if (dataValue.size() == ar) {
								ExtractPoint(dataValue, nr);
								dataValue.clear();
								synchronized (bt_buffer) {
									bt_buffer.clear();
								}
								cFlag = 0;
								nr = 0;
								count = 0;
								break;
							}
						}
					}
				}
			}

		}

		/**
		 * Creates the ECG file and sends its path as what 4 before reading, then takes packets off
		 * the queue head under its lock, so this thread scans each packet once.
		 */
		public void run() {
			CommFunction.SaveLog("ParseDataService  DynamicECGDataThread  run ", 11);
			int ar = 0;
			int nr = 0;
			String osbStr = null;
			int cFlag = 0;
			int im = 0;
			int lm = 0;
			int j = 0;
			int m = 0;
			int count = 0;// 本包已接收的数据个数
			byte[] ds = new byte[1024];
			String str;
			boolean a = false;
			CommFunction.SaveLog("ParseDataService  DynamicECGDataThread run   3", 11);

			path = CommFunction.CreateEcgFile(nLead, nFlag, strID);
			mHandler.obtainMessage(4, path).sendToTarget();
			CommFunction.SaveLog("ParseDataService  DynamicECGDataThread run  4b", 11);

			while (closeThread != true) {
				if (bt_buffer.size() > 0) {
					CommFunction.SaveLog("ParseDataService  DynamicECGDataThread run  btfuffer" + bt_buffer.size(), 11);
				}
				synchronized (bt_buffer) {
					if (bt_buffer.size() != 0) {
						ds = bt_buffer.get(0);
						bt_buffer.remove(0);
						a = true;
					} else {
						a = false;
					}

				}
				if (a) {
					if (ds.length > 0) {
						CommFunction.SaveLog("ParseDataService  DynamicECGDataThread   buffer " + ds.length, 11);
					}
					for (int e = 0; e < ds.length; e++) {
						try {
							str = new String(ds, e, 1);
						} catch (Exception ex) {
							return;
						}
						// Outside data mode a zero byte ends this packet; in data mode it is a
						// sample byte like any other.
						if (cFlag == 0 && str.equals("\0")) {
							CommFunction.SaveLog("ParseDataService  DynamicECGDataThread run  0 ", 11);
							break;
						}
						if (cFlag == 1 && str.equals("A"))// 数据区中出现"AT"，重新开始接收命令
						{
							String next;
							if (e + 1 < ds.length) {
								next = new String(ds, e + 1, 1);
							} else {
								next = "";// 最后一位
							}
							if (next.equals("T")) {
								// Resetting j drops a half-read sample so the next block starts on
								// a low byte.
								cFlag = 0;
								j = 0;
								count = 0;
								osbStr = str;
								continue;
							}
						}

						if (str.equals("A") && osbStr == null && cFlag == 0)// 空格A标志
						{
							String next;
							if (e + 1 < ds.length) {
								next = new String(ds, e + 1, 1);
							} else {
								next = "";// 最后一位
							}
							// An "A" is taken as a command start only before "T", a zero byte, or
							// at the packet end; any other "A" is skipped.
							if (e + 1 == ds.length || next.equals("T") || next.equals("\0")) {
								osbStr = str;
							}
							continue;
						}
						if (osbStr != null && cFlag == 0) {
							osbStr += str;
						}
						if (osbStr != null && osbStr.length() > 20) {
							osbStr = null;
							continue;
						}
						if (osbStr != null) {
							if (osbStr.contains("AT+DATA=") && osbStr.contains("\r\n")) {
								try {
									m = Integer
											.parseInt(osbStr.replace("AT+DATA=", "").replace("\r\n", ""));// 总共需要接受的数据
								} catch (Exception ex) {
								}
								cFlag = 1;
								osbStr = null;
								continue;
							} else if (osbStr.contains("AT+RTSD=") && osbStr.contains("\r\n")) {
								osbStr = osbStr.replace("AT+RTSD=", "").replace("\r\n", "");
								mHandler.obtainMessage(0, 0, 0, osbStr).sendToTarget();
								osbStr = null;
								continue;
							} else if (osbStr.contains("AT+SMEND") && osbStr.contains("\r\n")) {
								osbStr = null;
								closeThread = true;
								mHandler.obtainMessage(6).sendToTarget();
								continue;
							} else if (osbStr.contains("\r\n")) {
								osbStr = null;
								continue;
							}
						}
						if (cFlag == 1)// 接收数据
						{
							// Every data byte is also copied raw; when the buffer is full its
							// MAX_SAVE bytes are written and the current byte starts a new buffer,
							// so no byte is skipped.
							if (save_num < MAX_SAVE) {
								save_buffer[save_num] = ds[e];
								save_num++;
							} else {
								CommFunction.SaveLog("ParseDataService  2DynamicECGDataThread  保存数据 ", 11);
								CommFunction.WriteFile(path, save_buffer, MAX_SAVE);// 保存文件
								save_buffer = null;
								save_buffer = new byte[MAX_SAVE];
								save_num = 0;
								save_buffer[save_num] = ds[e];
								save_num++;
							}
							// Same low-then-high byte order as the temperature thread.
							if (j == 0) {
								im = ds[e];
								if (im < 0) {
									im += 256;
								}
								j++;
							} else {
								lm = ds[e];
								if (lm < 0) {
									lm += 256;
								} else {
									lm <<= 8;
								}
								im += lm;
								// nr keeps the largest of each four samples and ar counts them;
								// neither resets between AT+DATA blocks. E.g. 2000, 2100, 2048,
								// 1900 send 2100 / 4095 * 2800 / 500 ≈ 2.87 as what 1.
								if (nr < im)
									nr = im;
								ar++;// 分频率
								count++;
								j = 0;
								if (ar == 4) {
									float f = ((float) nr) / 4095.0f * 2800.0f / 500.0f;
									mHandler.obtainMessage(1, 0, 0, f).sendToTarget();
									ar = 0;
									nr = 0;
								}
							}
							// count counts whole samples, so "AT+DATA=200" spans 400 data bytes.
							if (count == m) {
								cFlag = 0;
								count = 0;
							}
						}
					}
					CommFunction.SaveLog("ParseDataService  DynamicECGDataThread run  100b", 11);
				}

			}
		}

		/**
		 * Sets the stop flag and, on the caller's thread, writes the save_num bytes still
		 * buffered, then ends the file through WriteFileEnd.
		 */
		public void cancel() {
			closeThread = true;
			CommFunction.WriteFile(path, save_buffer, save_num);// 保存文件
			CommFunction.WriteFileEnd(path);// 保存文件结束
		}
	}

	// 读取三导蓝牙数据线程体
	public class DynamicECGDataNThread extends Thread {
		private boolean closeThread = false;
		private byte[] save_buffer = new byte[MAX_SAVE];
		int save_num = 0;
		String path = "";
		/**
		 * Number of interleaved channels; the constructor sets it from ch.
		 */
		int chc = 1;
		int nLead;
		char[] nFlag;
		String strID;

		public DynamicECGDataNThread(int ch, int nLead, char[] nFlag, String strID) {
			chc = ch;
			this.nLead = nLead;
			this.nFlag = nFlag;
			this.strID = strID;
		}

		public void run() {
			// Reads like the single-lead run(), but samples interleave across chc channels. It
			// reads the queue head without removing it first, then removes it after the scan if
			// the queue is not empty by then.
			CommFunction.SaveLog("ParseDataService 实时监控收到数据run", 11);
			String osbStr = null;
			int cFlag = 0;
			int im = 0;
			int lm = 0;
			int j = 0;// 当前数据为 2byte中的第1byte
			int m = 0;
			int count = 0;// 本包已接收的数据个数
			int p = 0;// 标志三导联的编号（顺序为1-2-3-1-2-3….）
			int chNum = 0;// 已接收的完整帧数
			// Per-channel running maximum since the last message, indexed by p.
			int[] nr1 = new int[chc];// 3导联的3通道数据存放值
			path = CommFunction.CreateEcgFile(nLead, nFlag, strID);
			mHandler.obtainMessage(4, path).sendToTarget();
			CommFunction.SaveLog("ParseDataService 实时监控收到数据run  2", 11);
			while (closeThread != true) {
				if (bt_buffer.size() != 0) {
					byte[] ds = bt_buffer.get(0);
					for (int e = 0; e < ds.length; e++) {
						String str;
						try {
							str = new String(ds, e, 1);
						} catch (Exception ex) {
							return;
						}
						// Outside data mode a zero byte ends this packet; in data mode it is a
						// sample byte like any other.
						if (cFlag == 0 && str.equals("\0")) {
							break;
						}
						if (cFlag == 1 && str.equals("A"))// 数据区中出现"AT"，重新开始接收命令
						{
							String next;
							if (e + 1 < ds.length) {
								next = new String(ds, e + 1, 1);
							} else {
								next = "";// 最后一位
							}
							if (next.equals("T")) {
								osbStr = str;
								cFlag = 0;
								j = 0;
								count = 0;
								continue;
							}
						}
						if (str.equals("A") && osbStr == null && cFlag == 0)// 空格A标志
						{
							String next;
							if (e + 1 < ds.length) {
								next = new String(ds, e + 1, 1);
							} else {
								next = "";// 最后一位
							}
							// Same start rule as the single-lead thread, written as a skip for any
							// other "A".
							if (e + 1 != ds.length && !next.equals("T") && !next.equals("\0")) {
								continue;
							}
							osbStr = str;
							continue;
						}

						if (osbStr != null && cFlag == 0) {
							osbStr += str;
						}
						if (osbStr != null && osbStr.length() > 20) {
							osbStr = null;
							continue;
						}
						if (osbStr != null) {
							if (osbStr.contains("AT+DATA=") && osbStr.contains("\r\n")) {
								try {
									m = Integer
											.parseInt(osbStr.replace("AT+DATA=", "").replace("\r\n", ""));// 总共需要接受的数据
								} catch (Exception ex) {
								}
								cFlag = 1;
								osbStr = null;
								continue;
							} else if (osbStr.contains("AT+RTSD=") && osbStr.contains("\r\n")) {
								osbStr = osbStr.replace("AT+RTSD=", "").replace("\r\n", "");
								mHandler.obtainMessage(0, 0, 0, osbStr).sendToTarget();
								osbStr = null;
								continue;
							} else if (osbStr.contains("AT+SMEND") && osbStr.contains("\r\n")) {// 数据已经全部到，关闭读数据线程
								closeThread = true;
								mHandler.obtainMessage(6).sendToTarget();
								osbStr = null;
								continue;
							} else if (osbStr.contains("\r\n")) {
								osbStr = null;
								continue;
							}
						}
						CommFunction.SaveLog("ParseDataService 实时监控收到数据run  b_data", 11);
						if (cFlag == 1)// 接收数据
						{
							if (save_num < MAX_SAVE) {
								save_buffer[save_num] = ds[e];
								save_num++;
							} else {
								CommFunction.SaveLog("ParseDataService  三导联   WriteFile  保存收到的心电数据", 11);
								CommFunction.WriteFile(path, save_buffer, MAX_SAVE);// 保存文件
								save_buffer = null;
								save_buffer = new byte[MAX_SAVE];
								save_num = 0;
								save_buffer[save_num] = ds[e];
								save_num++;
							}
							if (j == 0) {
								im = ds[e];
								if (im < 0) {
									im += 256;
								}
								j++;
							} else {
								lm = ds[e];
								if (lm < 0) {
									lm += 256;
								} else {
									lm <<= 8;
								}
								im += lm;
								// 设置每个通道的最大值
								if (nr1[p] < im) {
									nr1[p] = im;
								} else {
									im = nr1[p];
								}
								// p cycles through the channels; each full cycle is one frame
								// counted in chNum.
								p++;
								if (p >= chc) {// 设置3个通道数据
									chNum++;
									p = 0;
								}
								count++;
								j = 0;
								if (chNum == 4) {// 分频率
									// Every four frames sends each channel's maximum, scaled as in
									// the single-lead thread, as what 7 with chc in arg1, then
									// resets the maxima; e.g. with 3 channels one message covers
									// 12 samples.
									float[] a = new float[chc];
									for (int i = 0; i < chc; i++) {
										a[i] = ((float) nr1[i]) / 4095.0f * 2800.0f / 500.0f;
										nr1[i] = 0;
									}
									mHandler.obtainMessage(7, chc, 0, a).sendToTarget();
									chNum = 0;
								}
							}
							// count counts samples across all channels, so m is the total for
							// every channel together.
							if (count == m) {
								cFlag = 0;
								count = 0;
							}
						}
					}
					synchronized (bt_buffer) {
						if (bt_buffer.size() != 0) {
							bt_buffer.remove(0);
						}
					}
				}

			}
		}

		public void cancel() {
			// As in the single-lead thread, this writes the buffered bytes and ends the file on
			// the caller's thread.
			closeThread = true;
			CommFunction.WriteFile(path, save_buffer, save_num);// 保存文件
			CommFunction.WriteFileEnd(path);// 保存文件结束
		}
	}

}
