/*
 * Holds app-wide state that screens reach through getApplication(): the login fields, the
 * WebService connection, the Bluetooth object with its receive list, and the heart-rate alarm
 * flags and limits. onCreate builds the WebService with a handler that shows a toast when the
 * network is missing. It then loads the alarm settings from Config.ini, which
 * CommFunction.SaveUserConfig writes.
 */
package elrevan.Health365Mobile;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Application object shared by all screens: the login state, the server connection, the
 * Bluetooth link with its receive buffer and the heart-rate alarm limits read from Config.ini.
 */
public class MyApplication extends Application {
	public Activity activity;
	public WebService netConnect;
	public MyBlueTooth myBlueTooth;
	// synchronized: the parse threads poll it from their own threads without a lock
	public List<byte[]> bt_buffer = Collections.synchronizedList(new ArrayList<byte[]>());

	public boolean b_login = false;
	public String s_CurUser = "";
	public int membercode = 0;
	public String type = "";
	public String ecg_equipmentid = "0";
	public String equipmentid = "";
	public ReportStruct rs;

	public boolean b_first = true;
	public boolean b_Fun2User = false;
	public boolean b_Time2BT = false;

	public boolean ecg_maxflag = true;
	public boolean ecg_minflag = true;
	/**
	 * Defaults used when Config.ini lacks these keys or cannot be read: upper limit 100, lower
	 * limit 60, both flags on.
	 */
	public int ecg_max = 100;
	public int ecg_min = 60;

	// 网络不可用时WebService发送消息0
	private final Handler netHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only what 0 is handled; the no-argument Handler binds to the main looper because the
			// application is created on the main thread.
			if (msg.what == 0)
				Toast.makeText(MyApplication.this, "网络未连接，请检查网络设置！", Toast.LENGTH_SHORT).show();
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before the config read, so a bad Config.ini cannot leave netConnect unset.
		netConnect = new WebService(netHandler, (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE));
		ReadUserConfig();
	}

	// 读取Config.ini中的告警设置
	private void ReadUserConfig() {
		File file = new File(CommFunction.elrevanPath + "Config.ini");
		if (!file.exists())
			return;
		try {
			BufferedReader reader = new BufferedReader(new FileReader(file));
			String line;
			while ((line = reader.readLine()) != null) {
				// Splits at the first '=' only, so a value may itself contain '='; lines without
				// '=' are skipped, and keys match case-sensitively.
				String[] kv = line.trim().split("=", 2);
				if (kv.length < 2)
					continue;
				if (kv[0].equals("ECGUPFLAG"))
					ecg_maxflag = Boolean.parseBoolean(kv[1]);
				else if (kv[0].equals("ECGDOWNFLAG"))
					ecg_minflag = Boolean.parseBoolean(kv[1]);
				else if (kv[0].equals("ECGUPVALUE"))
					ecg_max = Integer.parseInt(kv[1]);
				else if (kv[0].equals("ECGDOWNVALUE"))
					ecg_min = Integer.parseInt(kv[1]);
			}
			reader.close();
		} catch (Exception e) {
			CommFunction.SaveLog("读取配置文件失败：" + e.getMessage(), 1);
		}
	}
}
