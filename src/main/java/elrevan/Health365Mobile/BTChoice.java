/*
 * Lets the user pick a Bluetooth device: it lists paired devices, can scan for nearby ones, pairs
 * an unpaired choice and connects through the MyBlueTooth object shared in MyApplication. Three
 * lists are kept index-aligned (names backing BTAdapter, addresses, devices), so a row index from
 * the adapter selects the matching device. Row clicks arrive as handler messages from BTAdapter,
 * and pairing results arrive as bond-state broadcasts. MyBlueTooth is given mHandler, which also
 * handles the connection outcome codes. cur_connDevice carries the chosen index from the click
 * through pairing to the success message.
 */
package elrevan.Health365Mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class BTChoice extends Activity{

	private static final int REQUEST_ENABLE_BT = 0;
    public static final int MESSAGE_READ = 10;	
    public static final int MESSAGE_WRITE = 11;
    /**
     * Bundle key for the row index in messages sent by BTAdapter.
     */
    public static final String DEVICE_NO = "device_no";
    public static final int MESSAGE_CONN_BLUETOOTH=0;
    public static final int MESSAGE_CLOSE_BLUETOOTH=1;
    public static final int MESSAGE_CONN_SUCCESS=2;
    public static final int MESSAGE_CLOSE_SUCCESS=3;
    public static final int MESSAGE_CONN_FAILED=4;
    
	List<String> bt_namelist;
	List<String> bt_addList;
	List<BluetoothDevice> bt_deviceList;
	TextView bt_refresh;
	TextView bt_return;
	
	
	ProgressDialog pDialog;
	
	BluetoothAdapter mBluetoothAdapter;
	
	public BTAdapter btAdapter;
	MyBlueTooth myBlueTooth;
	boolean b_getID;
	/**
	 * Index into the three lists of the device being paired or connected; -1 means none.
	 */
	int cur_connDevice;
	String getID_command = "AT+DCSN\r\n";
	MyApplication myApp;
	
    private ParseDataService mParseService = null;
	
	
	public BTChoice()
	{
		super();
		pDialog=null;
		myBlueTooth=null;
		mBluetoothAdapter=null;
		cur_connDevice=-1;
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.btsearch);
		
		myApp=(MyApplication)getApplication();
		myApp.activity=this;
		myBlueTooth=myApp.myBlueTooth;
		
	    bt_refresh=(TextView)findViewById(R.id.textView1);
	    bt_refresh.setText("刷新");
	    bt_return=(TextView)findViewById(R.id.textView2);
		bt_refresh.setOnClickListener(refresh_OnClickListener);
		bt_return.setOnClickListener(return_OnClickListener);
		
		bt_namelist=new ArrayList<String>();
		bt_addList=new ArrayList<String>();
		bt_deviceList=new ArrayList<BluetoothDevice>();
		
		IntentFilter intentFound = new IntentFilter(BluetoothDevice.ACTION_FOUND);
	    IntentFilter intentFinish = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
	    IntentFilter intentChangeBond=new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED); 
	    // One receiver handles all three actions; onDestroy unregisters it.
	    this.registerReceiver(mReceive, intentFound);  
	    this.registerReceiver(mReceive, intentFinish);
	    this.registerReceiver(mReceive, intentChangeBond);

	    // The adapter must exist before getConnectedBtDevice runs, since intBtDevice calls
	    // set_ConnDevice and notifyDataSetChanged on it.
	    btAdapter=new BTAdapter(this,bt_namelist,mHandler);
	    ListView listview = (ListView) findViewById(R.id.listView1);
	    listview.setAdapter(btAdapter);   
		listview.setClickable(false);
		listview.setFocusableInTouchMode(false);
		listview.setOnItemClickListener(list_OnItemClickListener);

	    //搜索已配对的蓝牙设备
	    getConnectedBtDevice();
	    
	    b_getID=true;
	}
	
	//处理打开蓝牙请求的结果
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == REQUEST_ENABLE_BT ){
			// On success the paired devices, which could not be read while Bluetooth was off, are
			// listed.
			if(resultCode == Activity.RESULT_OK){
				getConnectedBtDevice();
				btAdapter.notifyDataSetChanged();
				return;
			}
			else
				Toast.makeText(this, "打开蓝牙失败", Toast.LENGTH_SHORT).show();
		}
	}
	
	
	/**
	 * Resets the lists and the connected-row mark, then makes sure a Bluetooth adapter and the
	 * shared MyBlueTooth exist. It returns false only when the phone has no Bluetooth adapter. A
	 * disabled adapter is not an error here: an enable request is started and true is returned,
	 * with the result handled in onActivityResult.
	 */
	private boolean intBtDevice()
	{
		//恢复列表
		if(bt_addList!=null)
			bt_addList.clear();
		if(bt_namelist!=null)
			bt_namelist.clear();
		if(bt_deviceList!=null)
			bt_deviceList.clear();
		
		cur_connDevice=-1;
		btAdapter.set_ConnDevice(-1);
		btAdapter.notifyDataSetChanged();
		//获取默认的蓝牙适配器
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter == null)
		{
		    Toast.makeText(this, "该设备不支持蓝牙", Toast.LENGTH_SHORT).show();
		    return false;
		}
					
		if(myBlueTooth==null)
		{
			// The link object is stored in MyApplication so it outlives this screen; a later visit
			// reuses it and only redirects its messages to this screen's handler.
			myBlueTooth=new MyBlueTooth(this,mHandler,myApp.bt_buffer);
			myApp.myBlueTooth=myBlueTooth;
		}
		else
		{
			//重新修正传递参数
			myBlueTooth.SetHandler(mHandler);
		}
		
		if(myBlueTooth==null)
			return false;
		//判断蓝牙是否打开
		if (!mBluetoothAdapter.isEnabled())
		{
		    Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		    startActivityForResult(enableIntent, REQUEST_ENABLE_BT);  
		}
		return true;
	}
	
	//获取已配对的蓝牙设备
	public boolean getConnectedBtDevice()
	{
		
		if(intBtDevice()==false)
			return false;
		    
		//获取已配对的蓝牙设备
		Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices(); 
		// Each device is appended to all three lists at once, which keeps their indexes aligned.
		for(BluetoothDevice device:pairedDevices)
		{
			bt_addList.add(device.getAddress());
			bt_namelist.add(device.getName());
		    bt_deviceList.add(device);
		}
		
		return true;
	}

	//搜索周围设备
	public boolean SearchBTDevices()
	{
		if(intBtDevice()==false)
			return false;
	
		// The progress dialog is shown only if discovery actually started, and
		// ACTION_DISCOVERY_FINISHED dismisses it. True is returned either way.
		if(mBluetoothAdapter.startDiscovery())
			pDialog = ProgressDialog.show(BTChoice.this, "请稍等片刻","正在搜索蓝牙设备", true);

		return true;
	}
	
	public void LinkBTDevice(BluetoothDevice remoteDevice)
	{ 
		
		
	}
	
	//BluetoothDevice的广播接收器  
	private final BroadcastReceiver mReceive = new BroadcastReceiver()
	{  
	    @Override  
	    public void onReceive(Context context, Intent intent)
	    {  
	        String action = intent.getAction();  
	        if(BluetoothDevice.ACTION_FOUND.equals(action))
	        { 
	        	BluetoothDevice device = (BluetoothDevice)intent .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
	            
	            // The contains check stops a device that is already listed, such as a paired one,
	            // from being added again when discovery reports it.
	            if(bt_addList!=null&&bt_namelist!=null&&bt_deviceList.contains(device)==false)
	            {
	            	bt_addList.add(device.getAddress());
	            	bt_namelist.add(device.getName());
	            	bt_deviceList.add(device);
	            }
	            btAdapter.notifyDataSetChanged();
	        }
	        else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
	        {
	        	if(pDialog!=null)
	        		pDialog.dismiss();
	        }
            
	        else  if(BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action))
	        { 
	        	  BluetoothDevice device = (BluetoothDevice)intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);  
	        	  switch(device.getBondState())
	        	  {  
	        	    case BluetoothDevice.BOND_NONE:  
	        	    	// The bond was removed or pairing did not succeed, so the waiting dialog
	        	    	// is closed and no connection is attempted.
	        	    	if(pDialog!=null)
	        	    		pDialog.dismiss();
	        	    	//当前设备未连接到手机
	        	        break;  
	        	    
	        	    case BluetoothDevice.BOND_BONDED:  
	        	    	//当前设备已经配对完成，开始连接
	        	    	// A bond made outside this screen, before any dialog here, starts nothing.
	        	    	if(pDialog==null)
	        	    		break;
	        	    	// Marks the adapter busy so row buttons refuse clicks, then starts the
	        	    	// connection; its outcome returns through mHandler.
	        	    	pDialog.setMessage("正在连接蓝牙中");
	        		    if(myBlueTooth!=null)
	        		    {
	        		    	btAdapter.set_ConnState(true);
	        		    	myBlueTooth.connect(device);
	        		    }
	        		    else
	        		    	pDialog.dismiss();
	        	        break;  
	        	    
	        	  }  
	        } 
	    }  
	};
	
	public AdapterView.OnItemClickListener list_OnItemClickListener=new AdapterView.OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> a, View v, int position, long id) {

			
		}
	};

	
	public OnClickListener refresh_OnClickListener=new OnClickListener(){
		@Override
		public void onClick(View v) {
			// Clearing here empties the visible list at once; SearchBTDevices clears again through
			// intBtDevice before discovery starts.
			bt_addList.clear();
			bt_deviceList.clear();
			bt_namelist.clear();
			btAdapter.notifyDataSetChanged();
			SearchBTDevices();
		}
	};
	
	public OnClickListener return_OnClickListener=new OnClickListener(){
		@Override
		public void onClick(View v) {
			
			// When b_Time2BT is true this screen just finishes, showing whatever lies beneath it;
			// when false it opens FunctionSel first. The flag is cleared each time, so it holds
			// for one exit only.
			if(myApp.b_Time2BT==false)
			{
				Intent intent=new Intent();
				intent.setClass(BTChoice.this, FunctionSel.class);
				BTChoice.this.startActivity(intent);
			}
			myApp.b_Time2BT=false;
			// Detaches this screen's handler from the shared MyBlueTooth, which outlives the
			// screen, before the screen finishes.
			if(myApp.myBlueTooth!=null)
				myApp.myBlueTooth.SetHandler(null);
			BTChoice.this.finish();
		}
	};
	
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		// Same exit path as the return button.
		if (keyCode == KeyEvent.KEYCODE_BACK){
			if(myApp.b_Time2BT==false)
			{
				Intent intent=new Intent();
				intent.setClass(BTChoice.this, FunctionSel.class);
				BTChoice.this.startActivity(intent);
			}
			myApp.b_Time2BT=false;
			if(myApp.myBlueTooth!=null)
				myApp.myBlueTooth.SetHandler(null);
			BTChoice.this.finish();
        	return true; 
        } 
	
		return super.onKeyDown(keyCode, msg);
	}
	
	
    public void onDestroy() {
        super.onDestroy();
        // One call removes the receiver for all three filters registered in onCreate.
        this.unregisterReceiver(mReceive);
    }
    
	private final Handler mHandler = new Handler()
	{ 
        public void handleMessage(Message msg) 
        { 
            switch(msg.what)
            {
            // Unconnected result: closes the dialog, clears the busy flag so rows accept clicks
            // again, and tells the user.
            case -1:
            	BTChoice.this.pDialog.dismiss();
        		btAdapter.set_ConnState(false);
        		new AlertDialog.Builder(BTChoice.this).setTitle("提示").setMessage("当前设备未连接！").setNegativeButton("确定", null).show();
            	break;
            // Clears the connected row, so every row reads as unconnected.
            case MESSAGE_CONN_BLUETOOTH:
            	//清除当前选定位置
            	cur_connDevice=-1;
            	btAdapter.set_ConnDevice(cur_connDevice);
            	btAdapter.notifyDataSetChanged();
        	    break;
            // Applies the chosen index to the adapter so that row reads as connected, and builds
            // the equipment id from its name. For example, cur_connDevice 1 with the name Meter at
            // index 1 gives CCS-Meter.
            case MESSAGE_CONN_SUCCESS:
            	//当前连接已成功
            	BTChoice.this.pDialog.dismiss();
        		btAdapter.set_ConnDevice(cur_connDevice);
        		btAdapter.set_ConnState(false);
            	btAdapter.notifyDataSetChanged();
            	myApp.equipmentid="CCS-"+bt_namelist.get(cur_connDevice);
            	new AlertDialog.Builder(BTChoice.this).setTitle("提示").setMessage("当前连接已成功！").setNegativeButton("确定", null).show();
        		break;
            	
            // Sent by BTAdapter for a row that is not the connected one. If a link is already
            // open, the user is only asked whether to stop it and nothing else happens. Otherwise
            // the row index becomes cur_connDevice.
            case 3:
            	//已连接时询问是否断开，否则配对或连接所选设备
            	if(myApp.myBlueTooth!=null&&myApp.myBlueTooth.isConnected())
            	{
            		new AlertDialog.Builder(BTChoice.this).setTitle("提示").setMessage("是否确定断开当前连接？").setNegativeButton("取消", null).
            			setPositiveButton("确定", new DialogInterface.OnClickListener() {
		    			@Override
		    			public void onClick(DialogInterface arg0, int arg1) {
		    				myApp.myBlueTooth.stop();
		    			}
		
	    			}).show();
            		return;
            	}
            	// The dialog stays up until the bond or connection outcome closes it.
            	pDialog = ProgressDialog.show(BTChoice.this, "请稍等片刻","正在与设备进行配对中", true);
            	int device_no=msg.getData().getInt(DEVICE_NO);
            	cur_connDevice=device_no;
            	// An unpaired device is bonded through the createBond method looked up by
            	// reflection; the BOND_BONDED broadcast then finds pDialog set and connects. A
            	// paired device is connected at once.
            	if(bt_deviceList.get(device_no).getBondState()==BluetoothDevice.BOND_NONE)
            	{
        	    	try {
        	            Method createBondMethod = BluetoothDevice.class.getMethod("createBond");
        	            createBondMethod.invoke(bt_deviceList.get(device_no));
        	        } catch (Exception e) {
        	        }            		
            	}
            	else if(bt_deviceList.get(device_no).getBondState()== BluetoothDevice.BOND_BONDED)
            	{
            		if(myBlueTooth!=null)
        		    {
        		    	btAdapter.set_ConnState(true);
        		    	myBlueTooth.connect( bt_deviceList.get(device_no)); 
        		    }
            	}
        		break;
            // Also reached by BTAdapter's disconnect click, which sends code 4.
            case MESSAGE_CONN_FAILED:
            	//断开已连接的蓝牙设备
        		if(myBlueTooth!=null)
        			myBlueTooth.stop();
            	break;
            // Takes the equipment id as a String in msg.obj, replacing the one built on connection
            // success.
            case 8:
            	myApp.equipmentid=(String)msg.obj;
            	b_getID=true;
            	break;
            default:
                break; 
            } 
        }
	};
}
