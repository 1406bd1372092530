/*
 * Shows a screen where a logged-in member can view and edit their name and contact, change a
 * six-digit password and, for accounts whose type is not "1", bind a device number. Each button
 * handler checks its input, calls a myApp.netConnect method with mHandler, and opens pDialog when
 * that call returns -2. The result later arrives as a Message whose what code mHandler turns into
 * a success or failure dialog, closing pDialog first. username and phone hold the last loaded or
 * saved values so a save sends only changed fields, and userpwd holds the new password until the
 * server accepts it. onCreate builds two or three tabs depending on myApp.type and starts the
 * first profile query.
 */
package elrevan.Health365Mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

public class UserUpdate extends Activity{
	private Button bt_exit;
	private Button bt_return;
	private Button bt_save;
	private Button bt_savepwd;
	private Button bt_bind;
	private EditText et_name;	
	private EditText et_contact;
	private EditText et_Opwd;
	private EditText et_pwd;
	private EditText et_dpwd;
	private EditText et_bind;
	private TextView tv_idcard;
	private TextView tv_bind;
	LinearLayout linearLayout;
	MyApplication myApp;
	/**
	 * Full device id: the prefix shown in tv_bind plus the typed number. It is built on each bind
	 * click and read later inside the confirm dialog's callback.
	 */
	private String ecg_id = "";
	private TabHost mTabHost;
	private  TabWidget mTabWidget;
	/**
	 * The new password is held here from the click until case 11, so it is written to the stored
	 * login info only after the server accepts it.
	 */
	private String userpwd = "";
	ProgressDialog pDialog;
	/**
	 * Baseline values for the save handler: set from the query reply (case 7) or after a
	 * successful save (case 9), and compared against the edit fields to skip unchanged data.
	 */
	private String username = "";
	private String phone = "";
	/**
	 * Created with no Looper argument, so it binds to the thread that builds the activity. Replies
	 * posted by netConnect therefore touch views on that thread. The codes come in pairs of
	 * success and failure: 7/8 query, 9/10 profile update, 11/12 password, 24/25 bind.
	 */
	private final Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message mg){
			super.handleMessage(mg);
			switch(mg.what)
			{
			case 7:
				pDialog.dismiss();
				// For code 7, obj is a UserInfo; its name and phone become the baseline that later
				// saves compare against.
				UserInfo u = (UserInfo)mg.obj;
				username = u.username;
				phone = u.telephonenum;
				et_name.setText(username);
				tv_idcard.setText(u.idcard);
				et_contact.setText(phone);
				break;
			case 8:
				pDialog.dismiss();
				new AlertDialog.Builder(UserUpdate.this).setTitle("提示").setMessage("查询失败，错误信息："+mg.obj).setPositiveButton("确定",null).show();
				break;
			case 9:
				pDialog.dismiss();
				// The new baseline is taken from the edit fields as they are when the reply
				// arrives, not from the message; the shared current-user name is updated too.
				myApp.s_CurUser = et_name.getText().toString();
				username = et_name.getText().toString();
				phone = et_contact.getText().toString();
				new AlertDialog.Builder(UserUpdate.this).setTitle("成功").setMessage("您已成功修改资料！").setPositiveButton("确定", null).show();
				break;
			case 10:
				pDialog.dismiss();
				new AlertDialog.Builder(UserUpdate.this).setTitle("提示").setMessage("修改资料失败，错误信息："+mg.obj).setPositiveButton("确定",null).show();
				break;
			case 11:
				pDialog.dismiss();
				// Rewrites the stored login info, keeping the member code and both remember/auto
				// flags and replacing only the password with userpwd.
				UserLoginInfo ui = CommFunction.ReadUserLoginInfo(CommFunction.elrevanPath);
				CommFunction.SaveUserLoginInfo(CommFunction.elrevanPath, ui.membercode,userpwd, ui.b_rem,ui.b_auto);
				new AlertDialog.Builder(UserUpdate.this).setTitle("成功").setMessage("您已成功修改密码！").setPositiveButton("确定", null).show();
				break;
			case 12:
				pDialog.dismiss();
				new AlertDialog.Builder(UserUpdate.this).setTitle("提示").setMessage("修改密码失败，错误信息："+mg.obj).setPositiveButton("确定",null).show();
				break;
			case 24:
				pDialog.dismiss();
				// Stores the combined prefix and number as the bound device and locks the field.
				// Later bind clicks then take the "already bound" branch.
				myApp.ecg_equipmentid = tv_bind.getText() +et_bind.getText().toString();
				et_bind.setEnabled(false);
				new AlertDialog.Builder(UserUpdate.this).setTitle("成功").setMessage("您已成功绑定此设备！").setPositiveButton("确定", null).show();
				break;
			case 25:
				pDialog.dismiss();
				new AlertDialog.Builder(UserUpdate.this).setTitle("提示").setMessage("绑定设备出错，错误信息："+mg.obj).setPositiveButton("确定",null).show();
				break;
			default:
				pDialog.dismiss();
				break;
			}
		
		}
	};
	
	 private TabHost.OnTabChangeListener tab_OnTabChangeListener =
			 new TabHost.OnTabChangeListener()
			     {
				     public void onTabChanged(String tabId) 
				     {
				    	// Repaints every tab so only the current one gets the tab_choice
				    	// background. This matches the styling applied once in onCreate.
				    	int i = mTabWidget.getChildCount();
				     	for(int m =0; m<i;m++){
				     		if(mTabHost.getCurrentTab() == m){
				     			mTabWidget.getChildAt(m).setBackgroundResource(R.drawable.tab_choice);
				     		} else {
				     			mTabWidget.getChildAt(m).setBackgroundResource(R.drawable.tab_unchoice);
				     		}
				     	}
				     }

			     };
     private View.OnClickListener exit_OnClickListener = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Clears the login state kept on the shared application object before closing,
				// unlike the return button, which only closes.
				myApp.s_CurUser ="";
				myApp.b_login =false;
				myApp.membercode =0;
				myApp.b_Fun2User=false;
				finish();
			}	    		    	
  };
  private View.OnClickListener return_OnClickListener = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}	    		    	
  };
  
  private View.OnClickListener save_OnClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			String name = et_name.getText().toString();
			String idcard = tv_idcard.getText().toString();
			String contact = et_contact.getText().toString();
			if(name.length()==0){
				new AlertDialog.Builder(UserUpdate.this).setTitle("提示").setMessage("请输入姓名！").setPositiveButton("确定", null).show();
				return;
			}		
			if(contact.length()==0){
				new AlertDialog.Builder(UserUpdate.this).setTitle("提示").setMessage("请输入联系方式！").setPositiveButton("确定", null).show();
				return;
			}	
			// Unchanged fields become null so they are left out of the update. Example: loaded
			// name "A" and contact "123"; if the user changes only the contact to "456", name is
			// sent as null and contact as "456". If both match, the method returns with no request
			// and no message.
			if(username.equals(name)){
				name = null;
			}
			if(phone.equals(contact)){
				contact = null;
			}
			if(name==null && contact==null){
				return;
			}
			// The id card text is always passed as displayed, since it cannot be edited here. Only
			// a return of -2 opens the progress dialog; other values show nothing.
			int n = myApp.netConnect.updateUserInfo(mHandler, myApp.membercode,name,idcard,contact);
			if (n== -2){
				pDialog = ProgressDialog.show(UserUpdate.this, "请稍等片刻", "正在更新用户信息", true);
			}
		}	    		    	
  };
  
  private View.OnClickListener bind_OnClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// The id is assembled before the empty check, but an empty typed number stops here
			// with a toast.
			ecg_id = tv_bind.getText() +et_bind.getText().toString();
			if(et_bind.getText().toString().length()==0){
				Toast.makeText(UserUpdate.this, "请输入产品编号", Toast.LENGTH_SHORT).show();
				return;
			}
			// A null, empty or "0" id counts as unbound, the same test onCreate uses. Binding
			// happens only after the user confirms the dialog.
			if(myApp.ecg_equipmentid == null || myApp.ecg_equipmentid.length()==0 || myApp.ecg_equipmentid.equals("0")){
				new AlertDialog.Builder(UserUpdate.this).setTitle("提示").setMessage("设备绑定后无法自行修改，确定绑定编号为“"+ecg_id+"”的终端设备吗？").setPositiveButton("确定",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The reply is handled as code 24 or 25 in mHandler.
						int n = myApp.netConnect.bindProduct(mHandler, myApp.membercode, 0,ecg_id);
						if(n==-2){
							pDialog =ProgressDialog.show(UserUpdate.this, "请稍等片刻", "正在绑定设备", true);
						}
					}
				}).setNegativeButton("取消", null).show();
			}
			else{
				new AlertDialog.Builder(UserUpdate.this).setTitle("提示").setMessage("您已绑定过产品，如需修改，请致电客服！").setPositiveButton("确定", null).show();
				return;
			}
		}	    		    	
  };
  
  private View.OnClickListener pwd_OnClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			String opwd = et_Opwd.getText().toString();
			String pwd = et_pwd.getText().toString();
			String dpwd = et_dpwd.getText().toString();
			// Only the length is checked: each entry must be exactly 6 characters, so "12345" or
			// "1234567" is rejected here.
			if(opwd.length()!=6 || pwd.length()!=6 ||dpwd.length()!=6){
				new AlertDialog.Builder(UserUpdate.this).setTitle("提示").setMessage("请输入6位数字密码！").setPositiveButton("确定", null).show();
				return;
			}
			else{
				if(!pwd.equals(dpwd))
				{
					new AlertDialog.Builder(UserUpdate.this).setTitle("提示").setMessage("请保持2次输入的新密码一致！").setPositiveButton("确定", null).show();
					return;
				}
			}
			// Set before the request so case 11 can save it once the server confirms.
			userpwd = pwd;
			int n = myApp.netConnect.updatePassword(mHandler, myApp.membercode, opwd, pwd);
			if (n== -2){
				pDialog = ProgressDialog.show(UserUpdate.this, "请稍等片刻", "正在修改密码", true);
			}
		}	    		    	
  };
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws.
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.setContentView(R.layout.userupdate);  
        myApp = (MyApplication) this.getApplication();
    	// Registers this screen as the application's current activity.
    	myApp.activity = this;
    	DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
    	bt_exit = (Button) this.findViewById(R.id.button1);
    	bt_return = (Button) this.findViewById(R.id.button2);
    	bt_save = (Button) this.findViewById(R.id.button3);
    	bt_savepwd = (Button) this.findViewById(R.id.button4);
    	bt_bind = (Button) this.findViewById(R.id.button5);
		bt_exit.setOnClickListener(exit_OnClickListener);
		bt_return.setOnClickListener(return_OnClickListener);
		bt_save.setOnClickListener(save_OnClickListener);
		bt_savepwd.setOnClickListener(pwd_OnClickListener);
		bt_bind.setOnClickListener(bind_OnClickListener);
		bt_exit.setText(R.string.s_exitlogin);
		et_name = (EditText) this.findViewById(R.id.editText1);
		et_contact = (EditText) this.findViewById(R.id.editText2);
		et_Opwd = (EditText) this.findViewById(R.id.editText3);
		et_pwd = (EditText) this.findViewById(R.id.editText4);
		et_dpwd = (EditText) this.findViewById(R.id.editText5);
		et_bind = (EditText) this.findViewById(R.id.editText6);
		tv_idcard = (TextView) this.findViewById(R.id.textView3);
		tv_bind = (TextView) this.findViewById(R.id.textView8);
		linearLayout = (LinearLayout) this.findViewById(R.id.linearLayout4);
		// Each tab gets an equal share of the screen width and is 60 px high. Example: 720 px wide
		// with 3 tabs gives 240 px per tab; with 2 tabs it gives 360.
		final int width =dm.widthPixels;
	     // Type "1" accounts get only the profile and password tabs, and the bind widgets and
	     // linearLayout4 are hidden.
	     if(myApp.type.equals("1")){ 
	    		//调用TabHost组件
		    	 mTabHost = (TabHost)findViewById(android.R.id.tabhost);
		    	 mTabHost.setup();
		    	 mTabHost.addTab(mTabHost.newTabSpec("tab1").setContent(R.id.tab1).setIndicator("基本资料"));
		    	 mTabHost.addTab(mTabHost.newTabSpec("tab2").setContent(R.id.tab2).setIndicator("密码修改"));
		    	 tv_bind.setVisibility(View.GONE);
				 et_bind.setVisibility(View.GONE);
				 bt_bind.setVisibility(View.GONE);
				 linearLayout.setVisibility(View.GONE);
		    	 mTabWidget = mTabHost.getTabWidget();	
		    	 final int n = mTabWidget.getChildCount();
		    	 for(int m =0; m<n;m++){
		    		 TextView tv = (TextView) mTabWidget.getChildAt(m).findViewById(android.R.id.title);  
	    		     tv.setTextColor(getResources().getColor(R.color.Black));  
					 mTabWidget.getChildAt(m).setLayoutParams(new LinearLayout.LayoutParams(width / n, 60));
		    		 if(mTabHost.getCurrentTab() == m){
		    			 mTabWidget.getChildAt(m).setBackgroundResource(R.drawable.tab_choice);
		    		 } else {
		    			 mTabWidget.getChildAt(m).setBackgroundResource(R.drawable.tab_unchoice);
		    		 }
		    	 }
	     }
	     else{
	    		//调用TabHost组件
		    	 mTabHost = (TabHost)findViewById(android.R.id.tabhost);
		    	 mTabHost.setup();
		    	 mTabHost.addTab(mTabHost.newTabSpec("tab1").setContent(R.id.tab1).setIndicator("基本资料"));
		    	 mTabHost.addTab(mTabHost.newTabSpec("tab2").setContent(R.id.tab2).setIndicator("密码修改"));
		    	 mTabHost.addTab(mTabHost.newTabSpec("tab3").setContent(R.id.tab3).setIndicator("产品绑定"));

		    	 mTabWidget = mTabHost.getTabWidget();	
		    	 final int n = mTabWidget.getChildCount();
		    	 for(int m =0; m<n;m++){
		    		 TextView tv = (TextView) mTabWidget.getChildAt(m).findViewById(android.R.id.title);  
	    		     tv.setTextColor(getResources().getColor(R.color.Black));  
					 mTabWidget.getChildAt(m).setLayoutParams(new LinearLayout.LayoutParams(width / n, 60));
		    		 if(mTabHost.getCurrentTab() == m){
		    			 mTabWidget.getChildAt(m).setBackgroundResource(R.drawable.tab_choice);
		    		 } else {
		    			 mTabWidget.getChildAt(m).setBackgroundResource(R.drawable.tab_unchoice);
		    		 }
		    	 }
	     }

         //设置TabHost能执行onTabChangeListener事件
         mTabHost.setOnTabChangedListener(tab_OnTabChangeListener);
         if(myApp.ecg_equipmentid == null || myApp.ecg_equipmentid.length()==0 || myApp.ecg_equipmentid.equals("0")){
        	 et_bind.setTextColor(Color.BLACK);
         }
         else{
        	 // The stored id is shown without its "CCS-" prefix, and the field is locked because
        	 // binding cannot be changed here.
        	 et_bind.setText(myApp.ecg_equipmentid.replace("CCS-", ""));
        	 et_bind.setEnabled(false);
         }
 		// The first profile load; its reply fills the fields through case 7 or reports an error
 		// through case 8.
 		int n = myApp.netConnect.queryUserInfo(myApp.membercode, mHandler);
		if (n== -2){
			pDialog = ProgressDialog.show(this, "请稍等片刻", "正在查询用户信息", true);
		}
    }
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event ){
        // Back closes the screen without clearing login state, the same as the return button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.finish();
            return true;
        }
        else
        {
        	return super.onKeyDown(keyCode, event);  
        }
   }
	/**
	 * Handles only request code 1. RESULT_OK reruns the profile query, and any other result shows
	 * a network failure toast.
	 */
	@Override 
	protected void onActivityResult(int requestCode,int resultCode,Intent intent){ 
	     //这里requestCode就是startActivityForResult()中第二参数，用来判断返回的数据从哪里返回
	     if(requestCode == 1){ 
	        // 这里resultCode就是Activity中返回值，这里可以通过resultCode的值来判断从哪个Activity访问的本Activity  
	    	if(resultCode == RESULT_OK){
				// Repeats the initial query so the fields are filled once the network is
				// available.
				int n = myApp.netConnect.queryUserInfo(myApp.membercode, mHandler);
				if (n== -2){
					pDialog = ProgressDialog.show(this, "请稍等片刻", "正在查询用户信息", true);
				}	    		
	       }
	       else{
	    	   Toast.makeText(this, "打开网络失败！", Toast.LENGTH_SHORT).show();
	       } 
	     } 
    }
}
