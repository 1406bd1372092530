/*
 * Shows a live three-lead ECG trace and the heart rate, fed by the Bluetooth link and a
 * ParseDataService that both get mHandler. onCreate clears the shared myApp.bt_buffer, sends the
 * start command when connected, then starts the parser over that buffer. Handler messages carry a
 * disconnect (-1), a bpm string (0), a file name (4) or a batch of samples (7). The drawing view
 * is built only after layout. The return button and the back key both send the stop command,
 * detach the handler, stop the parser and go to FunctionSel.
 */
package elrevan.Health365Mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class EcgMonitor_3Lead extends Activity {
	MyApplication myApp;

	Button bt_login, bt_return;
	LinearLayout ll_axis;
	DrawAxis_3 myDraw;

	int nLead;
	/**
	 * Taken from the "FLAG" intent extra (null if absent) and passed with nLead to Begin_DynaECGn.
	 */
	char[] flag;
	/**
	 * 电源管理
	 */
	PowerManager.WakeLock wakeLock = null;
	ImageView iv_hundred, iv_ten, iv_one;
	TextView tv_show;

	/**
	 * Digit images indexed 0-9, used when the rate counts as in range; y_num holds the
	 * out-of-range digits.
	 */
	int[] b_num = {R.drawable.g0, R.drawable.g1, R.drawable.g2, R.drawable.g3,
			R.drawable.g4, R.drawable.g5, R.drawable.g6, R.drawable.g7,
			R.drawable.g8, R.drawable.g9};
	int[] y_num = {R.drawable.c0, R.drawable.c1, R.drawable.c2, R.drawable.c3,
			R.drawable.c4, R.drawable.c5, R.drawable.c6, R.drawable.c7,
			R.drawable.c8, R.drawable.c9};

	String command = "AT+SMRS=1\r\nAT+SMST\r\n";
	String filename = "";
	private ParseDataService mParseService = null;
	public List<Float> ecg_listData = null;

	// 消息接收
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case -1:
					new AlertDialog.Builder(EcgMonitor_3Lead.this)
							.setTitle("提示").setMessage("当前蓝牙已中断！")
							.setPositiveButton("确定", null).show();
					break;
				case 0:

					// 显示心率
					String result = (String) msg.obj;
					try {
						int bpm = Integer.parseInt(result);
						ShowEcgTitle(bpm);
					} catch (Exception e) {

					}

					break;
				case 4:

					filename = (String) msg.obj;
					break;
				case 7:
					// 绘图
					float value[] = (float[]) msg.obj;
					// Only the first arg1 entries of the array are read, so the array may be
					// longer than the batch.
					int iCount = msg.arg1;
					// myDraw is only assigned inside the ll_axis.post runnable in onCreate, after
					// the axis container has been laid out; nothing is drawn before that.
					if (myDraw == null) break;
					// The data state is set once per batch, then updatePic redraws once after all
					// samples are added rather than once per sample.
					myDraw.SetDataState();
					for (int i = 0; i < iCount; i++) {
						myDraw.AddData(value[i]);
					}
					myDraw.updatePic();
					break;
			}
		}
	};

	// 返回按钮
	private View.OnClickListener return_OnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// 断开连接
			if (myApp.myBlueTooth != null && myApp.myBlueTooth.isConnected()) {
				myApp.myBlueTooth.write("AT+SMSP\r\n".getBytes());
				myApp.myBlueTooth.SetHandler(null);
			}
			if (mParseService != null) {
				mParseService.stop();
			}
			Intent e = new Intent();
			e.setClass(EcgMonitor_3Lead.this, FunctionSel.class);
			startActivity(e);
			finish();
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Undoes the keep-screen-on flag that onCreate adds.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Android requires requestFeature before setContentView, so this order must stay.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.setContentView(R.layout.wave_portrait);

		myApp = (MyApplication) this.getApplication();
		myApp.activity = this;
		myApp.myBlueTooth.SetHandler(mHandler);

		bt_login = (Button) findViewById(R.id.button1);
		bt_return = (Button) findViewById(R.id.button2);

		iv_hundred = (ImageView) findViewById(R.id.imageView1);
		iv_ten = (ImageView) findViewById(R.id.imageView2);
		iv_one = (ImageView) findViewById(R.id.imageView3);
		tv_show = (TextView) findViewById(R.id.textView2);

		bt_return.setOnClickListener(return_OnClickListener);

		ll_axis = (LinearLayout) findViewById(R.id.linearLayout3);
		// Posted so it runs after the first layout pass; before that, getHeight and getWidth would
		// return zero and the axis would have no size.
		ll_axis.post(new Runnable() {
			public void run() {
				int Ymax = ll_axis.getHeight();
				int Xmax = ll_axis.getWidth();

				CommFunction.SaveLog("EcgMonitor_3lead   onCreate  画图 ",
						11);
				myDraw = new DrawAxis_3(EcgMonitor_3Lead.this);
				myDraw.SetPixel(Xmax, Ymax);
				myDraw.SetYRange(1.0f, 2.0f);
				myDraw.Draw_InitialAxis();
				ll_axis.addView(myDraw);
			}
		});

		Intent intent = getIntent();
		// Defaults to 0 when the extra is missing.
		nLead = intent.getIntExtra("NUM", 0);
		flag = intent.getCharArrayExtra("FLAG");

		// Emptied before the parser is created, so it starts from an empty buffer rather than
		// bytes left from an earlier session.
		myApp.bt_buffer.clear();

		// AT+SMRS=1 打开远程数据输出
		// 通知蓝牙心电数据传输服务接收数据
		if (myApp.myBlueTooth != null && myApp.myBlueTooth.isConnected()) {
			myApp.myBlueTooth.write(command.getBytes());
		}
		CommFunction.SaveLog("EcgMonitor_3lead 创建解析数据的线程"
						+ String.valueOf(mParseService),
				11);
		mParseService = new ParseDataService(mHandler, myApp.bt_buffer, 200,"");
		
		if (mParseService != null)
				mParseService.Begin_DynaECGn(3, nLead, flag, myApp.equipmentid);

		bt_login.setText("");
		tv_show.setText("");

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		// Does the same as the return button, and returns true so the default back handling does
		// not also run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			
			
			if (myApp.myBlueTooth != null && myApp.myBlueTooth.isConnected()) {
				myApp.myBlueTooth.write("AT+SMSP\r\n".getBytes());
				myApp.myBlueTooth.SetHandler(null);
			}
			if (mParseService != null) {
				mParseService.stop();
			}
			Intent e = new Intent();
			e.setClass(EcgMonitor_3Lead.this, FunctionSel.class);
			startActivity(e);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, msg);
	}

	/**
	 * Splits bpm into three digit images, e.g. 72 gives hundred 0, ten 7, one 2. Values of 1000 or
	 * more are ignored because only three digits fit. With no limit flag set, or bpm inside
	 * [ecg_min, ecg_max], normal digits and "正常" show. Otherwise the y_num digits show, and the
	 * text says high or low only if that side's flag is set. For example, with ecg_max 100 and
	 * ecg_maxflag true, bpm 120 shows "偏高". With only ecg_minflag set, the same 120 gets y_num
	 * digits but still "正常".
	 */
	private void ShowEcgTitle(int bpm) {
		if (bpm >= 1000) {
			return;
		}
		// 拆分百位、十位、个位
		int hundred = bpm / 100;
		int hundredValue = hundred * 100;
		int ten = (bpm - hundredValue) / 10;
		int one = bpm - (hundredValue + ten * 10);

		if (!myApp.ecg_maxflag && !myApp.ecg_minflag) {
			iv_hundred.setImageResource(b_num[hundred]);
			iv_ten.setImageResource(b_num[ten]);
			iv_one.setImageResource(b_num[one]);

			
			tv_show.setText("正常");
			tv_show.setTextColor(getResources().getColor(R.color.Black));
		} else if (bpm <= myApp.ecg_max && bpm >= myApp.ecg_min) {
			iv_hundred.setImageResource(b_num[hundred]);
			iv_ten.setImageResource(b_num[ten]);
			iv_one.setImageResource(b_num[one]);

			tv_show.setText("正常");
			tv_show.setTextColor(getResources().getColor(R.color.Black));
		} else {
			iv_hundred.setImageResource(y_num[hundred]);
			iv_ten.setImageResource(y_num[ten]);
			iv_one.setImageResource(y_num[one]);

			if (bpm > myApp.ecg_max && myApp.ecg_maxflag) {
				tv_show.setText("偏高");
				tv_show.setTextColor(getResources().getColor(R.color.Saffron));

			} else if (bpm < myApp.ecg_min && myApp.ecg_minflag) {
				tv_show.setText("偏低");
				tv_show.setTextColor(getResources().getColor(R.color.Saffron));

			} else {
				tv_show.setText("正常");
				tv_show.setTextColor(getResources().getColor(R.color.Black));
			}

		}
	}

	protected void onPause() {

		super.onPause();
		// Released on pause and nulled so onResume takes a new lock, holding it only while the
		// activity is in the foreground.
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
			wakeLock = null;
		}
	}

	protected void onResume() {

		super.onResume();
		if (wakeLock == null) {// 获取电源锁,保证后台绘图线程正常
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,
					this.getClass().getCanonicalName());
			wakeLock.acquire();
		}
	}

}
