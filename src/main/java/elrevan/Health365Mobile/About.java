/*
 * Shows an about screen with the app version and contact text, plus a login button whose label
 * follows the login state kept in the shared MyApplication. The button opens UserLogin when nobody
 * is logged in and UserUpdate otherwise, but only after the network check passes. The back key and
 * the return button both go to FunctionSel and finish this screen, so it is not left on the back
 * stack.
 */
package elrevan.Health365Mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class About extends Activity {
	TextView tv_version;
	Button bt_login;
	Button bt_return;
	
	MyApplication myApp;
	
	/**
	 * 创建activity布局
	 * <p>Function: onCreate</p>
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title feature must be requested before setContentView below, because Android rejects
		// feature requests once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		WindowManager.LayoutParams.FLAG_FULLSCREEN);
	
		setContentView(R.layout.about);
		
		myApp=(MyApplication)getApplication();
		// Registers this screen as the current activity in the application object that all screens
		// share.
		myApp.activity=this;
		
		StringBuffer sbuf=new StringBuffer();
		sbuf.append("版本信息：V"+CurrentVersion.getVerName(this)+"\n客服邮箱：service@mail.example\n健康热线：010-00000000");
		
		tv_version=(TextView)findViewById(R.id.textView2);
		tv_version.setText(sbuf);	
		
		bt_login=(Button)findViewById(R.id.button1);
		bt_return=(Button)findViewById(R.id.button2);
		bt_return.setOnClickListener(return_OnClickListener);
		bt_login.setOnClickListener(login_OnClickListener);		
		
		if(myApp.b_login)
			bt_login.setText(myApp.s_CurUser);
		else
			bt_login.setText(R.string.s_login);
		
	}
	
	/**  
	* 登陆页面点击事件
	* <p>Function: login_OnClickListener</p>
	*/  	
    private OnClickListener login_OnClickListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			// Returns without navigating when the network check fails.
			if(myApp.netConnect.checkNetWorkStatus()==false)
				return;
			Intent intent=new Intent();
			if(myApp.b_login==false)
				intent.setClass(About.this, UserLogin.class);
			else
				intent.setClass(About.this, UserUpdate.class);
			
			About.this.startActivity(intent);
		}
	};
	
	/**  
	* 退出页面点击事件
	* <p>Function: return_OnClickListener</p>
	*/  	
    private OnClickListener return_OnClickListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			Intent intent=new Intent();
			intent.setClass(About.this, FunctionSel.class);
			About.this.startActivity(intent);
			About.this.finish();
		}
	};
	
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		if (keyCode == KeyEvent.KEYCODE_BACK){
        	Intent intent=new Intent();
			intent.setClass(About.this, FunctionSel.class);
			About.this.startActivity(intent);
			About.this.finish();
        	return true; 
        } 
	
		return super.onKeyDown(keyCode, msg);
	}
	
	/**
	 * <p>Function: onResume</p>
	 * <p>Description: 刷新登录按钮显示</p>
	 * @see android.app.Activity#onResume()
	 */	
	protected void onResume()
	{
		super.onResume();
		// Repeats the label logic from onCreate so that coming back from UserLogin or UserUpdate
		// shows the new login state without recreating this screen.
		if(myApp.b_login)
			bt_login.setText(myApp.s_CurUser);
		else
			bt_login.setText(R.string.s_login);
	}
}
