/*
 * Full-screen activity that shows a live chart and a three-digit reading with a status label while
 * a device link streams data. onCreate gives mHandler to myApp.myBlueTooth, clears the shared
 * buffer, writes the start command and starts ParseDataService on that buffer; once layout is done
 * it builds the chart view sized to its container. mHandler, which is also passed to the service,
 * switches on msg.what: 1 adds one sample to the chart, 0 updates the digits and 4 stores a file
 * name. Leaving by button or back key writes a stop command, stops the service and returns to
 * FunctionSel.
 */
package elrevan.Health365Mobile;

import android.app.Activity;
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
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class EcgMonitor extends Activity{
	LinearLayout ll_axis;
	DrawAxis myDraw;
	ImageView iv_hundred,iv_ten,iv_one;
	TextView tv_show;
	char[] flag;
	/**
	 * Digit images indexed 0 to 9: b_num for readings shown as normal, y_num for readings past an
	 * enabled limit.
	 */
	int[] b_num = {
			R.drawable.g0, R.drawable.g1, R.drawable.g2, R.drawable.g3, R.drawable.g4,
			R.drawable.g5, R.drawable.g6, R.drawable.g7, R.drawable.g8, R.drawable.g9 };
	int[] y_num = {
			R.drawable.c0, R.drawable.c1, R.drawable.c2, R.drawable.c3, R.drawable.c4,
			R.drawable.c5, R.drawable.c6, R.drawable.c7, R.drawable.c8, R.drawable.c9 };
	/**
	 * Held only between onResume and onPause, and null whenever no lock is held.
	 */
	PowerManager.WakeLock wakeLock = null;
	Button bt_login,bt_return;
	/**
	 * Written once in onCreate, and only if the link is connected at that moment.
	 */
	String command="AT+SMRS=1\r\nAT+SMST\r\n";
	int nLead;
	String filename="";
	private ParseDataService mParseService=null;
	public List<Float> ecg_listData = null;
	MyApplication myApp;
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Undoes the keep-screen-on flag added in onCreate.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// requestFeature must come before setContentView, or Android throws.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);//去掉窗口的标题栏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.wave_landscape);
		
		myApp = (MyApplication) this.getApplication();
		myApp.activity = this;
		// Set before the buffer is cleared and the start command is written, so the handler is in
		// place when data starts.
		myApp.myBlueTooth.SetHandler(mHandler);
		ecg_listData = new ArrayList<Float>();
		bt_login = (Button) findViewById(R.id.button1);
		bt_return = (Button) findViewById(R.id.button2);
		iv_hundred=(ImageView)findViewById(R.id.imageView1);
		iv_ten=(ImageView)findViewById(R.id.imageView2);
		iv_one=(ImageView)findViewById(R.id.imageView3);
		tv_show=(TextView)findViewById(R.id.textView2);
		bt_return.setOnClickListener(return_OnClickListener);

        ll_axis=(LinearLayout)findViewById(R.id.linearLayout3);
        // Posting waits for layout, because getHeight and getWidth return 0 before it. myDraw
        // stays null until this runs, and message 1 draws nothing until then.
        ll_axis.post(new Runnable() {
            
            @Override
            public void run() {
                int layout_height = ll_axis.getHeight();
                int layout_width = ll_axis.getWidth();
                CommFunction.SaveLog("EcgMonitor  myDraw  开始画图 ",11);
                
                myDraw=new DrawAxis(EcgMonitor.this);
                // Height picks the lower bound: 480 and up gives -1.5, 300 to 479 gives 0.5, 250
                // and below gives 1.5, and 251 to 299 falls to the last branch with 1.0.
                myDraw.SetPixel(layout_width,layout_height);
                // 根据布局的宽高来设置Y值的范围
                if(layout_height>=480)
                    myDraw.SetYRange(-1.5f, 2f);
                else if(layout_height>=300)
                    myDraw.SetYRange(0.5f, 2f);
                else if(layout_height<=250)
                    myDraw.SetYRange(1.5f, 2f);
                else
                    myDraw.SetYRange(1f, 2f);
                
                // 初始化坐标轴（在对第一个数据进行绘制之前进行初始化）
                myDraw.Draw_InitialAxis();
                
                // 添加到线性布局中
                ll_axis.addView(myDraw);
                CommFunction.SaveLog("EcgMonitor  myDraw  完成画图 ",11);
            }
        });
		
		Intent indent=getIntent();
		// nLead defaults to 0 and flag is null when the intent lacks these extras; both go
		// straight to Begin_DynaECG.
		nLead=indent.getIntExtra("NUM", 0);
		flag=indent.getCharArrayExtra("FLAG");
		// Cleared before the start command is written, so the parser begins on an empty buffer.
		myApp.bt_buffer.clear();//清空缓存中的数据
		
		if(myApp.myBlueTooth!=null&&myApp.myBlueTooth.isConnected() == true){	
			myApp.myBlueTooth.write(command.getBytes());
		}
		//初始化心电数据解析服务
		mParseService=new ParseDataService(mHandler, myApp.bt_buffer, 200,"");
        CommFunction.SaveLog("EcgMonitor 创建解析数据的线程  2",11);
		if(mParseService!=null)
		    mParseService.Begin_DynaECG(nLead, flag, myApp.equipmentid);
		
		bt_login.setText("");
		tv_show.setText("");
	}
	
	//退出按钮按键函数
	private View.OnClickListener return_OnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Same exit sequence as the back key in onKeyDown, so a change to one must be copied
			// to the other. The stop command is written only while still connected, and before the
			// handler is cleared.
			if(myApp.myBlueTooth!=null&&myApp.myBlueTooth.isConnected() == true){	
				myApp.myBlueTooth.write("AT+SMSP\r\n".getBytes());		
				myApp.myBlueTooth.SetHandler(null);
			}
			if (mParseService!=null)
				mParseService.stop();
			Intent intent=new Intent();
			intent.setClass(EcgMonitor.this, FunctionSel.class);
			startActivity(intent);
			EcgMonitor.this.finish();
		}	
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK)
		{
			if(myApp.myBlueTooth!=null&&myApp.myBlueTooth.isConnected() == true){	
				myApp.myBlueTooth.write("AT+SMSP\r\n".getBytes());		
				myApp.myBlueTooth.SetHandler(null);
			}
			if (mParseService!=null)
				mParseService.stop();
			Intent intent=new Intent();
			intent.setClass(EcgMonitor.this, FunctionSel.class);
			startActivity(intent);
			EcgMonitor.this.finish();
			// Returning true consumes the back key, so the default handling does not also run;
			// other keys fall through to super.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void ShowEcgTitle(int tishi){
		CommFunction.SaveLog("EcgMonitor  ShowEcgTitle ",11);
		// Only three digit images exist, so values of 1000 or more leave the display unchanged.
		if(tishi>=1000)
			return;
		
		// Splits the value into hundreds, tens and ones: 347 gives 3, 4 and 7, and 72 gives 0, 7
		// and 2.
		int t_i3=tishi/100;
		int t_i2=(tishi-t_i3*100)/10;
		int t_i1=tishi-(t_i3*100+t_i2*10);
	
		// With neither limit enabled, every reading shows as normal. Otherwise a reading inside
		// ecg_min..ecg_max is normal, one past an enabled limit gets the other digit set plus a
		// high or low label, and one past a disabled limit reaches the final else and shows as
		// normal.
		if((myApp.ecg_maxflag==false)&&(myApp.ecg_minflag==false)){
			iv_hundred.setImageResource(b_num[t_i3]);
			iv_ten.setImageResource(b_num[t_i2]);
			iv_one.setImageResource(b_num[t_i1]);
			tv_show.setText("正常");
			tv_show.setTextColor(EcgMonitor.this.getResources().getColor(R.color.Black));
		}else{
			if(tishi<=myApp.ecg_max&&tishi>=myApp.ecg_min){
				iv_hundred.setImageResource(b_num[t_i3]);
				iv_ten.setImageResource(b_num[t_i2]);
				iv_one.setImageResource(b_num[t_i1]);
				tv_show.setText("正常");
				tv_show.setTextColor(EcgMonitor.this.getResources().getColor(R.color.Black));
			}else if(tishi>myApp.ecg_max&&myApp.ecg_maxflag==true){
				iv_hundred.setImageResource(y_num[t_i3]);
				iv_ten.setImageResource(y_num[t_i2]);
				iv_one.setImageResource(y_num[t_i1]);
				tv_show.setTextColor(EcgMonitor.this.getResources().getColor(R.color.Saffron));
				tv_show.setText("偏高");
			}else if(tishi<myApp.ecg_min&&myApp.ecg_minflag==true){
				iv_hundred.setImageResource(y_num[t_i3]);
				iv_ten.setImageResource(y_num[t_i2]);
				iv_one.setImageResource(y_num[t_i1]);
				tv_show.setTextColor(EcgMonitor.this.getResources().getColor(R.color.Saffron));
				tv_show.setText("偏低");
			}else{
				iv_hundred.setImageResource(b_num[t_i3]);
				iv_ten.setImageResource(b_num[t_i2]);
				iv_one.setImageResource(b_num[t_i1]);
				tv_show.setTextColor(EcgMonitor.this.getResources().getColor(R.color.Black));
				tv_show.setText("正常");
			}
		}
	}
	
	/**
	 *Handle函数
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// -1 and 6 only log and toast; any code without its own case toasts its obj as a
			// String followed by the code.
			switch (msg.what) {
			case -1:
				CommFunction.SaveLog("当前蓝牙已中断",11);
				Toast.makeText(EcgMonitor.this, "当前蓝牙已中断",Toast.LENGTH_LONG).show();
				break;
			case 6:
				CommFunction.SaveLog("当前设备已退出",11);
				Toast.makeText(EcgMonitor.this, "当前设备已退出",Toast.LENGTH_LONG).show();
				break;
			case 1: //通知画图
				CommFunction.SaveLog("EcgMonitor  画图",11);
				// msg.obj must be a Float for this message.
				float floatData = (Float) msg.obj;
                // Samples that arrive before the posted layout task builds myDraw are dropped.
                if (myDraw == null) break;
                myDraw.SetDataState();//判断点的数量
                myDraw.AddData(floatData);//添加心电数据点
                myDraw.updatePic();
				break;
			case 4:
				filename=(String)msg.obj;
				break;
			case 0:
				String result=(String) msg.obj;
				try {
					// Any exception from parsing or display is swallowed, so a result that is not
					// a whole number leaves the last reading on screen.
					int finalResult=Integer.parseInt(result);
					ShowEcgTitle(finalResult);
				} catch (Exception e) {
				
				}
				break;
			default:
				Toast.makeText(EcgMonitor.this, (String) msg.obj+msg.what, Toast.LENGTH_LONG).show();
				break;
			}
		}
	};
	
	@Override
	protected void onPause() {
		super.onPause();
		// Released here and acquired again in onResume, so the lock is held only while this
		// activity is in the foreground.
		if ((wakeLock != null) && (wakeLock.isHeld())) {
			wakeLock.release();
			wakeLock = null;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			// SCREEN_DIM_WAKE_LOCK keeps the screen on, possibly dimmed, and the class name tags
			// the lock.
			wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,
					this.getClass().getCanonicalName());
			wakeLock.acquire();
		}
	}
}
