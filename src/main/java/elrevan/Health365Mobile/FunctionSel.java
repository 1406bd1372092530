/*
 * Main menu activity. Its six image buttons lead to ECG measurement, upload, expert, Bluetooth
 * device choice, settings and about screens, and its two plain buttons handle login and exit.
 * Starting an ECG is a two-step exchange over the Bluetooth link held in MyApplication: a
 * device-number command is written, a ParseDataService reports results to mHandler, and mHandler
 * then writes a configuration command and reads a lead reply that picks the single-lead or
 * multi-lead monitor. mHandler also receives login results from the application's network
 * connection; that login starts on its own on first creation when the saved info asks for
 * auto-login. At creation a background thread also compares the server's version code with the
 * installed one and, if the server's is newer, offers to download the package to external storage
 * and open the system installer.
 */
package elrevan.Health365Mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class FunctionSel extends Activity {
	/**
	 * Intent extra keys under which the lead flag array and the lead count are passed to the
	 * monitor activities.
	 */
	public static final String LEAD_FLAG = "FLAG";
	public static final String LEAD_NUM = "NUM";
	
	ImageButton ib_ecg;
	ImageButton ib_upload;
	ImageButton ib_expert;
	ImageButton ib_bt;
	ImageButton ib_setting;
	ImageButton ib_about;
	
	Button bt_exit;
	Button bt_login;
	
	//获取设备编号
	String getID_command = "AT+DCSN\r\n";
	/**
	 * Written once the device number reply arrives (message 8), before the next reply is read;
	 * both commands end in CR LF.
	 */
	String set_command = "AT+SMTP=0\r\n";
	
	/**
	 * Application-wide state shared with other activities: the Bluetooth link, its receive buffer,
	 * login flags and the current user.
	 */
	MyApplication myApp;
	
    /**
     * Only created in onCreate when auto-login returns -2; messages 1 and 26 and the default case
     * dismiss it.
     */
    ProgressDialog pDialog;
    
    /**
     * Saved login info read on first creation; message 1 parses its membercode as the logged-in
     * member number.
     */
    UserLoginInfo uli;
    
    //解析线程
	private ParseDataService mParseService = null;
    
	/**
	 * Request code passed to startActivityForResult when asking the user to turn Bluetooth on,
	 * matched again in onActivityResult.
	 */
	private final static int REQUEST_ENABLE_BT = 0; 
	
	//获取最新应用程序的服务器地址
	private String downPath = "http://updates.example:9089/update/android_mobile/";	
	/**
	 * Both names are appended to downPath: appName is the package fetched and also the file name
	 * under external storage, appVersion is the JSON read by getServerVersion.
	 */
	private String appName = "Health365.apk"; //最新应用程序名称
	private String appVersion = "Health365.json";//最新应用程序版本号
	
	/**
	 * Set by getServerVersion on the update thread; -1 and an empty name mean the JSON fields
	 * could not be read.
	 */
	private int newVerCode = 0; //服务器版本号
	private String newVerName = ""; //服务器版本名称
	
	 /**
	  * Spinner dialog built in showProgressBar, shown by downAppFile and cancelled on the main
	  * thread by haveDownLoad or downFailed.
	  */
	 private ProgressDialog pBar;
	
	/**
	 * Created while the activity is constructed on the main thread, so its messages and posted
	 * Runnables run there; worker threads use it to reach the UI. Runnables given to post() run
	 * directly and never reach handleMessage.
	 */
	private final Handler mHandler = new Handler() 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
			// what codes: 8 device number read, 9 read timeout, 1 login success, 26 login failure,
			// 5 lead reply; any other code only dismisses the progress dialog.
			switch(msg.what)
			{
			//设备编号读取
			case 8:				
				myApp.equipmentid = (String)msg.obj;		
				
		    	// Clearing before the configuration command makes the next parse read the reply to
		    	// set_command, not leftover device-number bytes.
		    	myApp.bt_buffer.clear();//清除上一次的接收内容
		    	
		    	//发送配置
		    	myApp.myBlueTooth.write(set_command.getBytes());
		    	
		    	// Reuses the ParseDataService created in the ECG click handler to read the next
		    	// reply from the same buffer.
		    	if (mParseService != null)
		    		mParseService.Begin_GetValue();
				                                    
				break;
			case 9:
				myApp.bt_buffer.clear();//清除上一次的接收内容
            	Toast.makeText(FunctionSel.this, "连接超时，请稍候再试！", Toast.LENGTH_SHORT).show();  
				break;				
			case 26://默认登录失败
				pDialog.dismiss();
				new AlertDialog.Builder(FunctionSel.this).setTitle("提示")
						.setMessage("登录失败，错误信息："+msg.obj).setPositiveButton("确定",
								null).show();
				break;
			case 1:
				// 登录成功
				pDialog.dismiss();
				LoginMsgPad pMsg = (LoginMsgPad)msg.obj;
				// Member number comes from the saved login info, the rest from the reply object;
				// the login button then shows the user name.
				myApp.membercode = Integer.parseInt(uli.membercode);
				myApp.b_login = true;
				myApp.type = pMsg.type;
				myApp.s_CurUser = pMsg.user_name;	
				myApp.ecg_equipmentid = pMsg.ecg_equipmentid;
				bt_login.setText(pMsg.user_name);
				
				Toast.makeText(FunctionSel.this, "您已成功登录！", Toast.LENGTH_SHORT).show();
				break;
			case 5://发送验证
				// Branch order matters: exact "ok" and "0" mean the standard single-lead setup,
				// "ok:3" has to be kept out of the generic "ok:" branch, "error" is ignored, "1"
				// means a single measurement is running, and anything else does nothing.
				String command = (String)msg.obj;
				//标准
				if (command.equalsIgnoreCase("ok"))
				{
					// Only index 4 is set, so the single-lead monitor gets one active lead with
					// LEAD_NUM 1.
					int [] iflags = {0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0};
					char [] cflags = new char[12];
					for(int i = 0; i < 12; i++)
					{
						if (iflags[i] == 0)
							cflags[i] = '0';
						else
							cflags[i] = '1';						
					}
					
					//切换到单导
					Intent intent = new Intent();
					intent.setClass(FunctionSel.this, EcgMonitor.class);
					intent.putExtra(LEAD_FLAG, cflags);
					intent.putExtra(LEAD_NUM, 1);
				   	startActivity(intent); 
				   	finish();
				}
				else if (command.toLowerCase().contains("ok:") && !command.equalsIgnoreCase("ok:3"))
				{
					int num = 0;
					
					char [] cflags = new char[12];

					// getBytes uses the platform default charset, so indexes 3 and 4 count encoded
					// bytes, not chars; a reply shorter than 5 bytes is dropped without
					// navigating.
					byte [] ret = command.getBytes();
					for(int i = 0; i < 12; i++)
					{
						cflags[i] = '0';
					}
					
					if (ret.length < 5)return;
					
					byte inflags = ret[3];
					byte exflags = ret[4];
					
					// Bits 1 to 7 (addv 2, 4, ..., 128) are tested, never bit 0; exflags bit i+1
					// sets cflags[i] for i 0..6, inflags bit i+1 sets cflags[7+i] only for i 0..4,
					// while num counts every set bit tested. Example: inflags 0x06 and exflags
					// 0x02 set cflags[7], cflags[8] and cflags[0], giving num 3.
					for(int i = 0; i< 7; i++)
					{
						int addv = 2<<i;
						//扩展
						if ((inflags & addv) != 0)
						{
							if (7+i < 12)
								cflags[7+i] = '1';
							num++;
						}
						
						if ((addv & exflags) != 0)
						{
							cflags[i] = '1';
							num++;
						}
					}
					
					//切换到多导
					Intent intent = new Intent();
					intent.setClass(FunctionSel.this, EcgMonitor_3Lead.class);
					intent.putExtra(LEAD_FLAG, cflags);
					intent.putExtra(LEAD_NUM, num);
				   	startActivity(intent); 
				   	finish();
				}
				else if (command.equalsIgnoreCase("ok:3"))
				{
					//切换到多导
					Intent intent = new Intent();
					intent.setClass(FunctionSel.this, EcgMonitor_3Lead.class);
				   	startActivity(intent); 
				   	finish();
				}
				else if (command.equalsIgnoreCase("error"))
				{
					//出错时不处理
				}
				else if (command.equals("0"))
				{
					//标准
					int [] iflags = {0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0};
					char [] cflags = new char[12];
					for(int i = 0; i < 12; i++)
					{
						if (iflags[i] == 0)
							cflags[i] = '0';
						else
							cflags[i] = '1';						
					}		
					//切换到单导
					Intent intent = new Intent();
					intent.setClass(FunctionSel.this, EcgMonitor.class);
					intent.putExtra(LEAD_FLAG, cflags);
					intent.putExtra(LEAD_NUM, 1);
				   	startActivity(intent); 
				   	finish();
				}
				else if (command.contains("0:"))
				{
					int num = 0;
					char [] cflags = new char[12];
					byte [] ret = command.getBytes();
					for(int i = 0; i < 12; i++)
					{
						cflags[i] = '0';
					}
					if (ret.length < 4)return;
					
					byte inflags = ret[2];
					byte exflags = ret[3];
					
					for(int i = 0; i< 7; i++)
					{
						int addv = 2<<i;
						//扩展
						if ((inflags & addv) != 0)
						{
							if (7+i < 12)
								cflags[7+i] = '1';
							num++;
						}
						
						if ((addv & exflags) != 0)
						{
							cflags[i] = '1';
							num++;
						}
					}
					
					//切换到多导
					Intent intent = new Intent();
					intent.setClass(FunctionSel.this, EcgMonitor_3Lead.class);
					intent.putExtra(LEAD_FLAG, cflags);
					intent.putExtra(LEAD_NUM, num);
				   	startActivity(intent); 
				   	finish();
				}
				else if (command.equals("1"))
				{
					//单次测量中
					Toast.makeText(FunctionSel.this, "当前处于单次测量中，请稍候再试！", Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				//其他情况均当成错误处理,如某些情况下直接退出，则报错
				pDialog.dismiss();
				break;
			}
			
		}
	};
	
	/**
	 * With a live link, writes the device-number command and starts a fresh ParseDataService on
	 * the shared receive buffer, whose results arrive in mHandler. Without a link, OpenBTDevice is
	 * used to get Bluetooth on and a device chosen first.
	 */
	private OnClickListener ecg_OnClickListener = new OnClickListener() 
	{  
        @Override  
        public void onClick(View v) 
        {     
        	//连接上蓝牙
        	if (myApp.myBlueTooth != null 
        			&& myApp.myBlueTooth.isConnected())
        	{
		    	myApp.myBlueTooth.write(getID_command.getBytes());
		    	
		    	mParseService = new ParseDataService(mHandler, myApp.bt_buffer, 0, "");
				if (mParseService != null)
					mParseService.Begin_GetEquipment();
				                                    
        	}
        	else
        	{
        		OpenBTDevice();
        	}
        }  
    };
    
    /**
     * Upload, settings and about buttons each start their screen and finish the menu.
     */
    private OnClickListener ul_OnClickListener = new OnClickListener() 
	{  
        @Override  
        public void onClick(View v) 
        {     
		    Intent intent = new Intent();
		    intent.setClass(FunctionSel.this, Upload.class);
		   	startActivity(intent); 
		   	finish();
        }
	};
	
	private OnClickListener set_OnClickListener = new OnClickListener() 
	{  
        @Override  
        public void onClick(View v) 
        {     
        	Intent intent = new Intent();
		    intent.setClass(FunctionSel.this, Setting.class);
		   	startActivity(intent); 
		   	finish();
        }
	};
    
	/**
	 * Expert screen requires a login; without one only a toast is shown.
	 */
	private OnClickListener expert_OnClickListener = new OnClickListener() 
	{  
        @Override  
        public void onClick(View v) 
        {     
        	if (!myApp.b_login)
        		Toast.makeText(FunctionSel.this, "请先登录服务帐号！", Toast.LENGTH_SHORT).show();
        	else
        	{
	        	Intent intent = new Intent();
			    intent.setClass(FunctionSel.this, Expert.class);
			   	startActivity(intent); 
			   	finish();
        	}
        }
	};
	
	private OnClickListener about_OnClickListener = new OnClickListener() 
	{  
        @Override  
        public void onClick(View v) 
        {     
        	Intent intent = new Intent();
		    intent.setClass(FunctionSel.this, About.class);
		   	startActivity(intent); 
		   	finish();
        }
	};
	
	/**
	 * When already connected this opens device choice directly; otherwise OpenBTDevice may first
	 * ask the user to enable Bluetooth.
	 */
	private OnClickListener bt_OnClickListener = new OnClickListener() 
	{  
        @Override  
        public void onClick(View v) 
        {     
        	if (myApp.myBlueTooth != null 
        			&& myApp.myBlueTooth.isConnected())
			{
        		Intent intent = new Intent();
        		intent.setClass(FunctionSel.this, BTChoice.class);
        		startActivity(intent); 
        		finish();	
			}
        	else
        	{
        		OpenBTDevice();
        	}
        }
	};
	
	/**
	 * Does nothing unless the network check passes. Unlike the other buttons it keeps the menu
	 * alive, so onResume refreshes the label on return; b_Fun2User records that the user screen
	 * was opened from here.
	 */
	private OnClickListener login_OnClickListener = new OnClickListener() 
	{  
		@Override  
		public void onClick(View v) 
		{   
			if (!myApp.netConnect.checkNetWorkStatus())return;
			
			Intent intent = new Intent();
			//没有登录，需要进入到登陆界面
			if (!myApp.b_login)
			{
				intent.setClass(FunctionSel.this, UserLogin.class);
			}
			else//已经登录
			{
				intent.setClass(FunctionSel.this, UserUpdate.class);
			}
			startActivity(intent);
			myApp.b_Fun2User = true;
		}
	};
	
	/**
	 * Stops the Bluetooth link if connected, then finishes and kills the process, ending every
	 * thread of the app.
	 */
	private OnClickListener exit_OnClickListener = new OnClickListener() 
	{  
		@Override  
		public void onClick(View v) 
		{   			
			new AlertDialog.Builder(FunctionSel.this).setTitle("提示")
					.setMessage("确定要退出健康365？").setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog, int i) {
									if (myApp.myBlueTooth != null 
											&& myApp.myBlueTooth.isConnected())
									{
										myApp.myBlueTooth.stop();
									}
									finish();
		    						android.os.Process.killProcess(android.os.Process.myPid());
								}
							}).setNegativeButton("取消", null).show();
		}
	};
	
    
	/**
	 * Handles only REQUEST_ENABLE_BT: on RESULT_OK Bluetooth is on and device choice opens, any
	 * other result shows a failure toast.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent Data)
	{
		switch (requestCode)
		{
		case REQUEST_ENABLE_BT:
			if (resultCode == Activity.RESULT_OK)
			{
				//蓝牙已打开，进入设备选择
				Intent intent = new Intent();
				intent.setClass(FunctionSel.this, BTChoice.class);
				startActivity(intent);  
				finish();
			}
			else
			{
				// 用户不允许打开蓝牙
				Toast.makeText(FunctionSel.this, "打开蓝牙失败", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// requestWindowFeature has to run before setContentView, or Android throws when the
		// feature is requested.
		super.onCreate(savedInstanceState);
        //当前activity不显示title
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        //当前窗口全屏
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN); 
        
        setContentView(R.layout.function);
        
        myApp = (MyApplication) getApplication(); 
        myApp.activity = this;
        
        //检测是否需要升级
        this.checkToUpdate();
        
        ib_ecg = (ImageButton)this.findViewById(R.id.imageButton1);
        ib_upload = (ImageButton)this.findViewById(R.id.imageButton2);
        ib_expert = (ImageButton)this.findViewById(R.id.imageButton3);
        ib_bt = (ImageButton)this.findViewById(R.id.imageButton4);
        ib_setting = (ImageButton)this.findViewById(R.id.imageButton5);
        ib_about = (ImageButton)this.findViewById(R.id.imageButton6);
        
        bt_exit = (Button)this.findViewById(R.id.button2);
        bt_login = (Button)this.findViewById(R.id.button1);
        
        ib_ecg.setOnClickListener(ecg_OnClickListener);
        ib_upload.setOnClickListener(ul_OnClickListener);
        ib_setting.setOnClickListener(set_OnClickListener);
	    ib_bt.setOnClickListener(bt_OnClickListener);
	    ib_expert.setOnClickListener(expert_OnClickListener);
	    ib_about.setOnClickListener(about_OnClickListener);
	    bt_exit.setOnClickListener(exit_OnClickListener);
	    
	    bt_login.setOnClickListener(login_OnClickListener);
	    
	    // Label shows the logged-in user name or the login text; onResume repeats this after
	    // returning from other screens.
	    if (myApp.b_login)
	    {
	    	bt_login.setText(myApp.s_CurUser);
	    }
	    else
	    {
	    	bt_login.setText(R.string.s_login);
	    }   	
	    
	    //第一次登录时，读取本地保存的信息
	    if (myApp.b_first)
	    {
	    	//读取保存的登录信息
		    uli = CommFunction.ReadUserLoginInfo(CommFunction.elrevanPath);
		    if (uli != null)
		    {
		    	// Auto-login implies remembered credentials, so b_rem follows b_auto.
		    	uli.b_rem = uli.b_auto;
		    	if (uli.b_auto)
			    {
			    	// -2 is treated as a login in progress, so a spinner stays up until mHandler
			    	// gets message 1, 26 or another code that dismisses it.
			    	int ret = myApp.netConnect.login(mHandler, Integer.parseInt(uli.membercode), uli.psw);
			    	if (ret == -2)
			    	{
						pDialog = ProgressDialog.show(FunctionSel.this, "请稍等片刻", "正在登录",
			                    true);
			    	}
			    }
		    	
		    }
	    }
	    
	    // Cleared after the first creation so later recreations of the menu neither reread saved
	    // info nor auto-login again while the application object lives.
	    myApp.b_first = false;
		
	}
	
    /**
     * Back key shows the same exit confirmation as the exit button and returns true to consume the
     * event; other keys get the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
    
        if (keyCode == KeyEvent.KEYCODE_BACK) 
        {     
	    	new AlertDialog.Builder(this).setTitle("提示")
			.setMessage("确定要退出健康365？").setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						public void onClick(
								DialogInterface dialog, int i) {
							if (myApp.myBlueTooth != null 
									&& myApp.myBlueTooth.isConnected())
							{
								myApp.myBlueTooth.stop();
							}
							finish();
							android.os.Process.killProcess(android.os.Process.myPid());
						}
					}).setNegativeButton("取消", null).show();
             return true;
        }
        else 
        {
            return super.onKeyDown(keyCode, event);
        }
    }
	 
    //打开蓝牙设备
	public boolean OpenBTDevice()
	{
		// Returns false only when the device has no Bluetooth adapter; otherwise true, after
		// either asking to enable Bluetooth (answer arrives in onActivityResult) or opening device
		// choice.
		BluetoothAdapter bAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bAdapter == null)
        {
			Toast.makeText(this, "该设备不支持蓝牙", Toast.LENGTH_SHORT).show();	//不支持蓝牙
			return false;
        }
                
		if (!bAdapter.isEnabled())
		{
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);				
		}
		else
		{
			//蓝牙已打开，进入设备选择
			Intent intent = new Intent();
			intent.setClass(FunctionSel.this, BTChoice.class);
			startActivity(intent);  
			finish();
		}
		
		return true;
	}
	
	/**
	 * Refreshes the login label, since the login and user screens return here without recreating
	 * the menu.
	 */
	protected void onResume()
	{		
		super.onResume();
		
	    if (myApp.b_login)
	    {
	    	bt_login.setText(myApp.s_CurUser);
	    }
	    else
	    {
	    	bt_login.setText(R.string.s_login);
	    }
	} 	
	
	
	/**
	 * 检测软件更新
	 */
	private void checkToUpdate() 
	{
		// 在工作线程中检测，不阻塞界面；有新版本时在主线程弹出对话框
		new Thread("UPDATECHECK")
		{
			// Server read stays off the main thread; any failure in the check is swallowed and
			// simply means no update is offered.
			public void run()
			{
		try 
		{
			//检测服务器成功
			if (getServerVersion()) 
			{
				//获取当前软件版本
				int vercode = CurrentVersion.getVerCode(FunctionSel.this);
				//版本判断
				if (newVerCode > vercode) 
				{
					// Version test runs on the worker thread; only the dialog is posted to the
					// main thread through mHandler, and an exception while showing it is ignored.
					mHandler.post(new Runnable()
					{
						public void run()
						{
							try { showUpdateDialog(); } catch (Exception e) {}
						}
					});
				} 
			}
		} 
		catch (Exception e) 
		{}
			}
		}.start();
	}
	
	/**
	 * 获取服务器apk版本号
	 */
	private boolean getServerVersion() 
	{
		// Reads a JSON array from downPath + appVersion and takes verCode and verName from its
		// first object. Returns false on any read or parse failure; a missing or non-numeric field
		// also sets newVerCode -1. An empty array still returns true with both fields unchanged,
		// so newVerCode keeps its earlier value, 0 at start.
		try 
		{
			//连接服务器地址，读取服务器端更新文件
			String verjson = GetUpdateInfo.getUpdataVerJSON(downPath + appVersion);
			JSONArray array = new JSONArray(verjson);
			if (array.length() > 0) 
			{
				JSONObject obj = array.getJSONObject(0);
				try 
				{
					newVerCode = Integer.parseInt(obj.getString("verCode"));
					newVerName = obj.getString("verName");
				} 
				catch (Exception e) 
				{
					newVerCode = -1;
					newVerName = "";
					return false;
				}
			}
		} 
		catch (Exception e) 
		{
			return false;
		}
		return true;
	}
	
	/**
	 * 弹出更新对话框
	 * @throws NameNotFoundException
	 */
	private void showUpdateDialog() throws PackageManager.NameNotFoundException 
	{
		// Message lists installed and server version names; the update button starts the download
		// through showProgressBar, the other button only closes the dialog.
		StringBuffer sb = new StringBuffer();
		sb.append("当前版本：");
		sb.append(CurrentVersion.getVerName(this));
		sb.append("\n");
		
		sb.append("发现新版本：");
		sb.append(this.newVerName);
		sb.append("\n");
		sb.append("是否更新？");
		//弹出更新提示
		new AlertDialog.Builder(this)
		.setTitle("软件更新")
		.setMessage(sb.toString())
		.setPositiveButton("更新", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog,	int which) 
			{
				showProgressBar(); //更新功能
			}
		})
		.setNegativeButton("暂不更新", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
			}
		}).create().show();// 创建
	}	
	
	/**
	 * 进度条设置
	 */
	protected void showProgressBar() 
	{																											
	    // Built here but shown only when downAppFile starts; spinner style since no byte progress
	    // is reported.
	    pBar = new ProgressDialog(FunctionSel.this);													
	    pBar.setTitle("正在下载");																						
	    pBar.setMessage("请稍后...");																						
	    pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        downAppFile(downPath + appName);															
	}
	
	/** 
	 * 下载新的应用程序文件
	 * 
	 * @param url
	 */
	protected void downAppFile(final String url) 
	{																																									
	    // Dialog is shown on the calling main thread; the HTTP download runs on a new thread that
	    // reports back only through haveDownLoad or downFailed.
	    pBar.show();																														
	    new Thread() 
	    {																												
	            public void run() 
	            {																											
	        			HttpClient client = new DefaultHttpClient();											
	        			HttpGet get = new HttpGet(url);															
	        			HttpResponse response;																	
	        			InputStream is = null;
	        			FileOutputStream fileOutputStream = null;
	        			try 
	        			{																							
	        				response = client.execute(get);						
	        				// only a complete answer is saved and offered for install
	        				if (response.getStatusLine().getStatusCode() != 200)
	        					throw new IOException(response.getStatusLine().toString());
	        				HttpEntity entity = response.getEntity();			
	        				long length = entity.getContentLength();		
	        				Log.isLoggable("DownTag", (int)length);		
	        				is = entity.getContent();				
	        					if (is != null) 
	        					{												
	        						File file = new File(
	        								Environment.getExternalStorageDirectory(),
	        								appName);														
	        						// Saved at the external storage root under appName,
	        						// overwriting any earlier file since append is false;
	        						// installNewApk opens the same path.
	        						fileOutputStream = new FileOutputStream(file, false);		
	        						byte[] buf = new byte[1024];												
	        						int rcount = 0;																
	        						// read returns -1 at end of stream, ending the loop; each
	        						// write uses only rcount bytes, so a short final chunk adds no
	        						// stale buffer data.
	        						while ((rcount = is.read(buf)) > 0)      
	        						{					
	        							fileOutputStream.write(buf, 0, rcount);								
	        						}								
	        						
	        						// Both streams are closed before haveDownLoad offers the
	        						// install, so the file is fully written by then.
	        						is.close();															
	        						fileOutputStream.close();	
	        						// 下载完成
	        						haveDownLoad();																				
					    }
	        					else
	        					{
	        						throw new RuntimeException("isStream is null");
	        					}
	        			} 
	        			catch (ClientProtocolException e) 
	        			{																					
	        					e.printStackTrace();															
	        					downFailed(e.toString());
	        			} 
	        			catch (IOException e) 
	        			{																							
	        					e.printStackTrace();															
	        					downFailed(e.toString());
	        			}																									
	        			finally
	        			{
	        				// Closes whatever an error left open after cutting the copy short;
	        				// errors while closing are ignored.
	        				try { if (is != null) is.close(); } catch (IOException e) {}
	        				try { if (fileOutputStream != null) fileOutputStream.close(); } catch (IOException e) {}
	        			}
	           }																										
	      }.start();																									
	} 
  
	/** 
	 * 下载完成，通过handler将下载对话框取消
	 */
	protected void haveDownLoad() 
	{
	      // Posted to the main thread because dialogs must be handled there; after cancelling the
	      // spinner it asks whether to install, OkInstallAPK installing and FinishClass closing
	      // the menu.
	      mHandler.post(new Runnable()
	      {																									
	            public void run() 
	            {																									
	            	pBar.cancel();
	            	
	            	new AlertDialog.Builder(FunctionSel.this).setTitle(
	    					"下载完成").setMessage("是否安装新的应用").setPositiveButton(
	    					"确定", new OkInstallAPK()).setNegativeButton("取消",
	    					new FinishClass()).create().show();
	            }																									
                });																									
	}  
	
	/** 
	 * 下载失败，通过handler将下载对话框取消并提示
	 */
	protected void downFailed(final String err) 
	{
	      // Same main-thread posting as haveDownLoad; the error text comes from the caught
	      // exception.
	      mHandler.post(new Runnable()
	      {
	            public void run() 
	            {
	            	pBar.cancel();
	            	new AlertDialog.Builder(FunctionSel.this).setTitle("提示")
	            			.setMessage("下载失败，错误信息：" + err).setPositiveButton("确定", null).show();
	            }
	      });
	}  
	
    /**
     * 安装新的应用程序
     * 
     */
    protected void installNewApk() 
    {
           // ACTION_VIEW with the package-archive MIME type hands the downloaded file to the
           // system installer.
           Intent intent = new Intent(Intent.ACTION_VIEW);
           File file = new File(Environment.getExternalStorageDirectory(),appName);
           intent.setDataAndType(Uri.fromFile(file),"application/vnd.android.package-archive");
           startActivity(intent);
    }  
    
    // 安装
 	private class OkInstallAPK implements DialogInterface.OnClickListener 
 	{
 		/**
 		 * Install choice starts the installer for the downloaded file, then closes the menu.
 		 */
 		public void onClick(DialogInterface dialog, int which) 
 		{
 			installNewApk();
 			finish();
 		}
 	}

 	// 退出提示框
 	private class FinishClass implements DialogInterface.OnClickListener 
 	{
 		/**
 		 * Declining the install closes the menu instead of returning to it.
 		 */
 		public void onClick(DialogInterface dialog, int which) 
 		{
 			finish();
 		}
 	}
 	
}
