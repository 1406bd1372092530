/*
 * Lets the user set heart-rate alarm limits and sync the device clock, on two tabs. The check
 * boxes turn the matching limit fields on or off. The save button checks the input, writes four
 * key lines through CommFunction.SaveUserConfig and copies the same values into the shared
 * MyApplication fields, which onCreate reads back to fill the form. The time button sends an
 * AT+CCLK command over myApp.myBlueTooth when it is connected. Otherwise it goes through
 * OpenBTDevice, which asks the system to enable Bluetooth or opens BTChoice. The back key and the
 * return button both go to FunctionSel and close this screen.
 */
package elrevan.Health365Mobile;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

public class Setting extends Activity {
	/**
	 * Shared application object holding the limits, the Bluetooth link and the login state; it is
	 * assigned in onCreate, and every listener relies on that having run.
	 */
	MyApplication myApp;
	private TabHost mTabHost;
	private TabWidget mTabWidget;
	//定义控件
	public CheckBox cb_ecgup;
	public CheckBox cb_ecgdown;
	public EditText et_ecgup;
	public EditText et_ecgdown;
	public Button bt_ecg;
	public Button bt_time;
	public Button bt_return;
	public Button bt_login;
	public Button bt_resume;
	public String path = "/mnt/sdcard/Health365/Config.ini"; //用户配置文件所在路径
	/**
	 * Request code passed to startActivityForResult and matched again in onActivityResult.
	 */
	static final int REQUEST_ENABLE_BT = 0;
	
	//选项卡切换动态设置背景色
	private TabHost.OnTabChangeListener tab_OnTabChangeListener = new TabHost.OnTabChangeListener() {
		
		@Override
		public void onTabChanged(String tabId) {
			// Repaints every tab indicator so only the current one uses tab_choice; onCreate does
			// the same painting once for the starting tab.
			int num = mTabWidget.getChildCount();
			for(int i=0;i<num;i++)
			{
				if(mTabHost.getCurrentTab()==i)                             //如果当前获得焦点的标签是遍历到的标签
	            {
					mTabWidget.getChildAt(i).setBackgroundResource(R.drawable.tab_choice);
	            }
				else
				{
					 mTabWidget.getChildAt(i).setBackgroundResource(R.drawable.tab_unchoice);
				}
			}
		}
	};
	
	// 定义复选框单击监听器，如果复选框未选中，对应的编辑框不接受输入，否则，编辑框可接受输入
	public CompoundButton.OnCheckedChangeListener ecgCB_OnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// One listener serves both check boxes, so it re-evaluates both fields whatever box
			// changed.
			if(cb_ecgup.isChecked())
			{
				et_ecgup.setEnabled(true);
				et_ecgup.setBackgroundResource(R.drawable.ecg_input);
			}
			else
			{
				et_ecgup.setEnabled(false);
				et_ecgup.setBackgroundResource(R.drawable.ecg_uninput);
			}
			if(cb_ecgdown.isChecked())
			{
				et_ecgdown.setEnabled(true);
				et_ecgdown.setBackgroundResource(R.drawable.ecg_input);
			}
			else
			{
				et_ecgdown.setEnabled(false);
				et_ecgdown.setBackgroundResource(R.drawable.ecg_uninput);
			}
		}
	};
	
	//定义心率按键单击事件监听器，单击按键后，用户配置数据写入配置文件
	private View.OnClickListener ecg_OnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// A checked box with an empty field is rejected first, so the parseFloat calls below
			// never see empty text for a checked box.
			if((cb_ecgdown.isChecked() && et_ecgdown.getText().toString().length() == 0) || (cb_ecgup.isChecked() 
					&& et_ecgup.getText().toString().length() == 0))
			{
				Toast.makeText(getApplicationContext(), "请输入具体数值！", Toast.LENGTH_SHORT).show();
			}
			else
			{
				// The order is compared only when both limits are on; for example up 100 and down
				// 60 passes, while up 60 and down 60 is rejected because of <=.
				if(cb_ecgup.isChecked() && cb_ecgdown.isChecked() && 
						Float.parseFloat(et_ecgup.getText().toString())<= Float.parseFloat(et_ecgdown.getText().toString()))
				{
					Toast.makeText(getApplicationContext(), "心率上限应大于心率下限！", Toast.LENGTH_SHORT).show();
				}
				else
				{
					try
					{
						String sData = "";
						// Each key is written by its own call with the full line and a CRLF
						// ending; the myApp fields are updated alongside so running code sees the
						// new limits without re-reading the file.
						CommFunction.SaveUserConfig("ECGUPFLAG", cb_ecgup.isChecked() ? "ECGUPFLAG=true\r\n" : "ECGUPFLAG=false\r\n");
						myApp.ecg_maxflag = cb_ecgup.isChecked();
						// An empty field is stored as 0; for example an unchecked box with no text
						// saves ECGUPVALUE=0 and sets ecg_max to 0.
						sData = et_ecgup.getText().toString().length() > 0 ? "ECGUPVALUE=" + et_ecgup.getText().toString() + "\r\n" : "ECGUPVALUE=0\r\n";
						if(et_ecgup.getText().toString().length() > 0)
						{
							myApp.ecg_max = Integer.parseInt(et_ecgup.getText().toString());
						}
						else
						{
							myApp.ecg_max = 0;
						}
						CommFunction.SaveUserConfig("ECGUPVALUE", sData);
						CommFunction.SaveUserConfig("ECGDOWNFLAG", cb_ecgdown.isChecked() ? "ECGDOWNFLAG=true\r\n" : "ECGDOWNFLAG=false\r\n");
						myApp.ecg_minflag = cb_ecgdown.isChecked();
						sData = et_ecgdown.getText().toString().length() > 0 ? "ECGDOWNVALUE=" + et_ecgdown.getText().toString() + "\r\n" : "ECGDOWNVALUE=0\r\n";
						if(et_ecgdown.getText().toString().length() > 0)
						{
							myApp.ecg_min = Integer.parseInt(et_ecgdown.getText().toString());
						}
						else
						{
							myApp.ecg_min = 0;
						}
						CommFunction.SaveUserConfig("ECGDOWNVALUE", sData);
						Toast.makeText(getApplicationContext(), "保存成功！", Toast.LENGTH_SHORT).show();
					}
					catch(Exception e)
					{
						// Any exception in the block, including a number parse failure, ends up
						// here; calls that already ran earlier in the block are not undone.
						Toast.makeText(getApplicationContext(), "保存失败，错误信息："+e.getMessage().toString(), Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	};
	
	//定义校时按键单击事件监听器，蓝牙已连接时发送当前时间，否则打开蓝牙设备
	private View.OnClickListener time_OnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The command is built from the system time at the moment of the click and ends with
			// CRLF.
			String sTmp = "AT+CCLK=" + DateFormat.format("yyyy-MM-dd kk:mm:ss", System.currentTimeMillis()).toString() + "\r\n";
			// The time is sent only over an existing, connected link; otherwise the user is sent
			// to connect a device, and nothing is sent on that path.
			if(myApp.myBlueTooth != null)
			{
				if(myApp.myBlueTooth.isConnected())
				{
					myApp.myBlueTooth.write(sTmp.getBytes());
					Toast.makeText(getApplicationContext(), "设置成功！", Toast.LENGTH_SHORT).show();
					return;
				}
			}
			OpenBTDevice();
		}
	};
	
	//定义返回按键单击事件监听器，单击后返回FunctionSel组件
	private View.OnClickListener return_OnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Same as the back key: FunctionSel is started and this activity is finished, so it
			// does not stay on the back stack.
			Intent newIntent = new Intent();
			newIntent.setClass(Setting.this, FunctionSel.class);
			startActivity(newIntent);
			finish();
		}
	};
	
	//定义恢复默认按键单击事件监听器，用户配置数据恢复成默认值
	private View.OnClickListener resume_OnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			try
			{
				// Defaults are 60 for the lower limit and 100 for the upper limit; setChecked
				// fires the check box listener, which re-enables the fields.
				cb_ecgdown.setChecked(true);
				cb_ecgup.setChecked(true);
				et_ecgdown.setText("60");
				et_ecgup.setText("100");
				myApp.ecg_maxflag = true;
				myApp.ecg_minflag = true;
				myApp.ecg_max = 100;
				myApp.ecg_min = 60;
				CommFunction.SaveUserConfig("ECGUPFLAG", "ECGUPFLAG=true\r\n");
				CommFunction.SaveUserConfig("ECGUPVALUE", "ECGUPVALUE=100\r\n");
				CommFunction.SaveUserConfig("ECGDOWNFLAG", "ECGDOWNFLAG=true\r\n");
				CommFunction.SaveUserConfig("ECGDOWNVALUE", "ECGDOWNVALUE=60\r\n");
				Toast.makeText(getApplicationContext(), "保存成功！", Toast.LENGTH_SHORT).show();
			}
			catch(Exception e)
			{
				Toast.makeText(getApplicationContext(), "保存失败，错误信息："+e.getMessage().toString(), Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	//定义登录按键单击事件监听器，按键显示用户的注册名称，如果尚未登录，则单击后进入登录页面，否则进入用户信息维护页面
	private View.OnClickListener login_OnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Without a network the click does nothing and shows no message.
			if(!myApp.netConnect.checkNetWorkStatus())     //尚未联网
			{
				return;
			}
			Intent newIntent = new Intent();
			// b_login picks the target screen; onResume refreshes the button label when the user
			// comes back.
			if(!myApp.b_login)
			{
				newIntent.setClass(Setting.this, UserLogin.class);
			}
			else
			{
				newIntent.setClass(Setting.this, UserUpdate.class);
			}
			startActivity(newIntent);
		}
	};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		//定义窗口为全屏，无标题显示
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// requestWindowFeature must run before setContentView, which is why the window setup comes
		// first.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.setting);
        myApp = ((MyApplication)getApplication());
		// Registers this screen as the current activity on the shared application object.
		myApp.activity = this;
		
		//动态获取当前手机屏幕的宽度和高度，用于定位组件的显示
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenHeight = dm.heightPixels;//屏幕高度
		int screenWidth = dm.widthPixels;      //屏幕宽度
		
        this.mTabHost = (TabHost)findViewById(android.R.id.tabhost);
        this.mTabHost.setup();
        this.mTabHost.addTab(this.mTabHost.newTabSpec("tab1").setContent(R.id.tab1).setIndicator("告警设置"));
        this.mTabHost.addTab(this.mTabHost.newTabSpec("tab2").setContent(R.id.tab2).setIndicator("时间设置"));
        mTabWidget = mTabHost.getTabWidget();
        // Each tab gets an equal share of the screen width and 60 px of height; for example a 720
        // px wide screen with 2 tabs gives 360 px per tab.
        int cnt = mTabWidget.getChildCount();
        for(int i=0;i<cnt;i++)
        {
        	// Relies on the default indicator made by setIndicator(String), which contains an
        	// android.R.id.title TextView.
        	TextView tv = (TextView)(mTabWidget.getChildAt(i).findViewById(android.R.id.title));
        	tv.setTextColor(getResources().getColor(R.color.Black));
        	mTabWidget.getChildAt(i).setLayoutParams(new LinearLayout.LayoutParams(screenWidth/cnt, 60));
        	if(this.mTabHost.getCurrentTab()==i)                             //如果当前获得焦点的标签是遍历到的标签
            {
        		mTabWidget.getChildAt(i).setBackgroundResource(R.drawable.tab_choice);
            }
			else
			{
				 mTabWidget.getChildAt(i).setBackgroundResource(R.drawable.tab_unchoice);
			}
        }
        this.mTabHost.setOnTabChangedListener(tab_OnTabChangeListener);
        //初始化控件
		cb_ecgup=(CheckBox)findViewById(R.id.checkBox2);
		cb_ecgdown=(CheckBox)findViewById(R.id.checkBox1);
		et_ecgup=(EditText)findViewById(R.id.editText2);
		et_ecgdown=(EditText)findViewById(R.id.editText1);
		bt_ecg=(Button)findViewById(R.id.button3);
		bt_time=(Button)findViewById(R.id.button4);
		bt_return=(Button)findViewById(R.id.button2);
		bt_login=(Button)findViewById(R.id.button1);
		bt_resume=(Button)findViewById(R.id.button5);
		
		// Listeners are attached before the form is filled, so setChecked below fires them only
		// when the state changes; the explicit enable block that follows covers the unchanged
		// case.
		cb_ecgup.setOnCheckedChangeListener(ecgCB_OnCheckedChangeListener);
		cb_ecgdown.setOnCheckedChangeListener(ecgCB_OnCheckedChangeListener);
		bt_ecg.setOnClickListener(ecg_OnClickListener);
		bt_time.setOnClickListener(time_OnClickListener);
		bt_login.setOnClickListener(login_OnClickListener);
		bt_return.setOnClickListener(return_OnClickListener);
		bt_resume.setOnClickListener(resume_OnClickListener);
		
		//页面初始化
        cb_ecgup.setChecked(myApp.ecg_maxflag);
		cb_ecgdown.setChecked(myApp.ecg_minflag);
		// The stored limits are integers and are shown as plain integer text.
		et_ecgup.setText("" + myApp.ecg_max);
		et_ecgdown.setText("" + myApp.ecg_min);
		if(cb_ecgup.isChecked())
		{
			et_ecgup.setEnabled(true);
			et_ecgup.setBackgroundResource(R.drawable.ecg_input);
		}
		else
		{
			et_ecgup.setEnabled(false);
			et_ecgup.setBackgroundResource(R.drawable.ecg_uninput);
		}
		if(cb_ecgdown.isChecked())
		{
			et_ecgdown.setEnabled(true);
			et_ecgdown.setBackgroundResource(R.drawable.ecg_input);
		}
		else
		{
			et_ecgdown.setEnabled(false);
			et_ecgdown.setBackgroundResource(R.drawable.ecg_uninput);
		}
		if(myApp.b_login)
		{
			bt_login.setText(myApp.s_CurUser);
		}
		else
		{
			bt_login.setText(R.string.s_login);
		}
    }
    
	// 单击返回按键时的处理事件，返回到FunctionSel组件
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) { 
		  // Only the back key is taken over; every other key goes to the default handling.
		  if(keyCode==KeyEvent.KEYCODE_BACK)    //返回键被单击
		  {
			  Intent newIntent = new Intent();
			  newIntent.setClass(Setting.this, FunctionSel.class);
			  startActivity(newIntent);
			  finish();
			  return true; 
		  }
		  else
		  {
			  return super.onKeyDown(keyCode, msg); 
		   }
	} 
	
	// 打开蓝牙设备程序，如果手机尚未打开蓝牙，则进入打开蓝牙的操作，否则进入蓝牙设备选择页面
	public boolean OpenBTDevice()
	{
		// A null adapter means there is no Bluetooth hardware; that is the only case that returns
		// false.
		BluetoothAdapter myBtAdapter = BluetoothAdapter.getDefaultAdapter();   //使用BluetoothAdapter类来接收打开蓝牙之间的操作
		if (myBtAdapter == null) 
		{   					
			Toast.makeText(this, "该设备不支持蓝牙", Toast.LENGTH_SHORT).show();
			return false;
		}
		// The system enable dialog answers through onActivityResult, which then opens BTChoice
		// itself.
		if (!myBtAdapter.isEnabled())   //如果蓝牙未打开,通过意图打开蓝牙设备
		{   
			Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);   //使用intent进入系统蓝牙设备打开程序
			startActivityForResult(intent, REQUEST_ENABLE_BT);   //启动该意图，并响应其返回值  
		} 
		else
		{
			Intent newIntent = new Intent();
			newIntent.setClass(Setting.this, BTChoice.class);
			startActivity(newIntent);
			// The flag records that the device choice was started from this screen.
			myApp.b_Time2BT = true;
		}
		return true;
	}
	
	// 打开蓝牙对话框的回调函数，蓝牙打开成功后进入蓝牙设备选择页面，否则提示打开蓝牙失败
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    { 	        
    	 // Other request codes are ignored.
    	 if (requestCode == REQUEST_ENABLE_BT)    //判断是针对蓝牙设备打开的操作
    	 {
    		 if(resultCode != RESULT_OK)              //如果蓝牙设备未开启
    		 {
    			 Toast.makeText(this, "打开蓝牙失败", Toast.LENGTH_SHORT).show();
    		 }
    		 else
    		 {
    			 Intent newIntent = new Intent();
    			 newIntent.setClass(Setting.this, BTChoice.class);
    			 startActivity(newIntent);
    			 myApp.b_Time2BT = true;
    		 }
    	 }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // The label is refreshed here because a login done in UserLogin can change b_login while
        // this activity stays on the stack.
        if(myApp.b_login)
		{
			bt_login.setText(myApp.s_CurUser);
		}
		else
		{
			bt_login.setText(R.string.s_login);
		}
    }
    
    
}
