/*
 * Implements a user registration screen. It loads the service terms into a scrolling text view,
 * then checks the form: name, an 18-character ID with a check character, contact, a 6-character
 * password typed twice, and the terms checkbox. Sex and birthday are derived from the ID, and
 * everything goes to myApp.netConnect.register along with mHandler. When that call returns -2, a
 * progress dialog waits until mHandler gets the result. On success the handler writes the member
 * code, login flag and user name into the shared MyApplication.
 */
package elrevan.Health365Mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.InputStream;

import org.apache.http.util.EncodingUtils;

public class UserRegister extends Activity {

	Button bt_login, bt_exit, bt_register;
	EditText et_name, et_id, et_contact, et_pwd, et_dpwd;
	TextView tv_protocol;	
	CheckBox cb_agree;

	ProgressDialog pDialog;

	MyApplication myApp;

	/**
	 * Created with no looper argument, so it binds to the looper of the thread constructing the
	 * activity, and handleMessage can touch the views and dialogs directly.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String strRet;
			switch (msg.what) {
			case 5: // 注册成功						
				pDialog.dismiss();
				strRet = (String) msg.obj;
				// msg.obj must be a decimal string, because a non-numeric value makes parseInt
				// throw inside handleMessage.
				myApp.membercode = Integer.parseInt( strRet );
				myApp.b_login = true;
				myApp.s_CurUser = et_name.getText().toString(); // 用户名
				// 显示登录用户名
				bt_login.setText(myApp.s_CurUser);
				new AlertDialog.Builder(UserRegister.this).setTitle("注册成功").setMessage("您的用户编号为："+strRet+"\r\n请用此编号登录！").setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialoginterface, int i) {
								// Every exit except the login button clears b_Fun2User before
								// finish: this dialog, the back key and the exit button.
								myApp.b_Fun2User = false;
								finish();
							}
						}).show();
				break;
			case 27: // 注册失败
				pDialog.dismiss();
				strRet = (String) msg.obj; // 错误消息
				new AlertDialog.Builder(UserRegister.this).setTitle("提示").setMessage(
						"注册失败，错误信息：" + strRet).setPositiveButton("确定",
						null).show();
				break;
			default: // 其他消息
				pDialog.dismiss();  //对话框关闭
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().requestFeature(Window.FEATURE_NO_TITLE);  // 设置无标题
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN ,
				 WindowManager.LayoutParams.FLAG_FULLSCREEN); // 设置全屏模式		
		setContentView(R.layout.register);   // 设置当前的UI
		
		myApp = (MyApplication) getApplication();
		myApp.activity = this;

		bt_register = (Button) findViewById(R.id.button3);
		bt_exit = (Button) findViewById(R.id.button2);
		bt_login = (Button) findViewById(R.id.button1);
		et_name = (EditText) findViewById(R.id.editText1);
		et_id = (EditText) findViewById(R.id.editText2);
		et_contact = (EditText) findViewById(R.id.editText3);
		et_pwd = (EditText) findViewById(R.id.editText4);
		et_dpwd = (EditText) findViewById(R.id.editText5);
		tv_protocol = (TextView) findViewById(R.id.textView7);
		cb_agree = (CheckBox) findViewById(R.id.checkBox1);
		
		bt_register
				.setOnClickListener(reg_OnClickListener);
		bt_exit
				.setOnClickListener(exit_OnClickListener);
		bt_login
				.setOnClickListener(login_OnClickListener);
		
		tv_protocol.setMovementMethod(new ScrollingMovementMethod()); // 允许滚动
		
		String res = "";		
		// The buffer is sized from available() and filled by one read, then decoded as GB2312. Any
		// exception is swallowed, and the view gets whatever res holds.
		try (InputStream in = getResources().openRawResource(R.raw.serivceinfo)) {
			int length = in.available();
			byte [] buffer = new byte[length];
			in.read(buffer);
			res = EncodingUtils.getString(buffer, "GB2312");			
		}
		catch(Exception e){   		
		}
		tv_protocol.setText( res ); 
	}		
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key is consumed here; every other key goes to the default handling.
		if( keyCode==KeyEvent.KEYCODE_BACK ){
			myApp.b_Fun2User = false;
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	 }
	
	private OnClickListener login_OnClickListener = new OnClickListener() {
		public void onClick(View v) {
			// 启动UserLogin
			Intent userlogin_activity = new Intent();
			userlogin_activity.setClass(UserRegister.this,
					elrevan.Health365Mobile.UserLogin.class);
			startActivity(userlogin_activity);
			// Unlike the other exits, this path leaves myApp.b_Fun2User unchanged.
			finish(); // 本页面完成
		}
	};

	private OnClickListener reg_OnClickListener = new OnClickListener() {
		public void onClick(View v) {
						
			String name = et_name.getText().toString(); // 用户名
			// 验证身份证号码
			String id = et_id.getText().toString().replace('x', 'X');  // 将x转换为大写X
			String contact = et_contact.getText().toString();
			String pwd = et_pwd.getText().toString();
			String dpwd = et_dpwd.getText().toString();
			// 姓名不能为空
			if( name.length()==0 ){
				new AlertDialog.Builder(UserRegister.this).setTitle("提示").setMessage(
						"请输入姓名！").setPositiveButton("确定",
						null).show();
				return;
			}			
            // 验证身份证号码合法性
			if( !Verify_ID(id) ){
				new AlertDialog.Builder(UserRegister.this).setTitle("提示").setMessage(
						"请输入正确的18位身份证号码！").setPositiveButton("确定",
						null).show();
				return;
			}
			if( contact.length()==0 ){
				new AlertDialog.Builder(UserRegister.this).setTitle("提示").setMessage(
						"请输入联系方式！").setPositiveButton("确定",
						null).show();
				return;
			}
			// 密码必须为6位，且两次输入必须相等
			if( pwd.length()!=6 ){
				new AlertDialog.Builder(UserRegister.this).setTitle("提示").setMessage("请输入6位数字密码！").setPositiveButton("确定", null).show();
				return;
			}
			if( !pwd.equals(dpwd) ){
				new AlertDialog.Builder(UserRegister.this).setTitle("提示").setMessage("请保持2次输入的密码一致！").setPositiveButton("确定", null).show();
				return;
			}
			// 必须阅读并同意服务条款
			if( cb_agree.isChecked()==false ){
				new AlertDialog.Builder(UserRegister.this).setTitle("提示").setMessage("请阅读并同意服务条款！").setPositiveButton("确定", null).show();
				return;
			}						
			// 获取性别和生日
			String sex,birthday;
			byte [] auth = id.getBytes();
			// Index 16 is the 17th character, which Verify_ID has already proved is a digit, so
			// parseInt cannot fail. For example, '4' gives sex "2" and '7' gives "1".
			int num = Integer.parseInt( String.valueOf((char)auth[16]) );
			if( (num%2) == 0 )
				sex = "2";
			else
				sex = "1";
			
			// Bytes 6 to 13 are copied in order into an 8-character yyyymmdd string. For example,
			// an ID holding "19900215" at those positions yields birthday "19900215".
			byte [] auth1 = new byte [8];  // 取其中的8个字节
			auth1[0] = auth[6]; //yyyy
			auth1[1] = auth[7]; 
			auth1[2] = auth[8]; 
			auth1[3] = auth[9]; 
			auth1[4] = auth[10]; //mm
			auth1[5] = auth[11]; 
			auth1[6] = auth[12]; //dd
			auth1[7] = auth[13]; 
			String strTemp = new String( auth1 );			
			birthday = strTemp; 
			
			// 调用register
			int ret = myApp.netConnect.register(mHandler, name,
					id, contact, pwd, sex, birthday);
			// The progress dialog only opens for -2, and mHandler dismisses it once a message
			// arrives.
			if (ret == -2) { // 等待
				pDialog = ProgressDialog.show(UserRegister.this, "请稍等片刻",
						"正在注册用户信息", true);     // 显示对话框
			}
		}
	};
	
	private OnClickListener exit_OnClickListener = new OnClickListener() {
		public void onClick(View v) {
			myApp.b_Fun2User = false;
			finish(); // 本页面完成
		}
	};	
	 
	// 验证身份证号码是否有效
	private boolean Verify_ID( String strSrc ){
		// The length check comes first so that the indexed reads of bytes 0 to 17 below stay in
		// range.
		if( strSrc.length()!=18 )  // 位数错误
			return false;
		// 前17位计算结果
		byte [] auth = strSrc.getBytes(); // 直接转换为可计算的标准数组
		// 前17位必须为数字
		for(int i=0; i<17; i++ ){
			// DoVerify subtracts '0' from each byte, so a non-digit here would feed a wrong value
			// into the weighted sum.
			if( auth[i]<'0' || auth[i]>'9' )
				return false;
		}
		// The 18th byte must equal the computed check character exactly, so 'X' passes but 'x'
		// would not.
		byte bTemp = DoVerify( auth );
		// 对比
		if( auth[17]==bTemp )   
			return true;
		else{
			return false;
		}
	}
	
	// 返回验证码结果
	byte  DoVerify( byte [] auth ){		
		// Each of the first 17 digits is multiplied by its weight, and the sum modulo 11 picks one
		// of the 11 characters in vCode. For example, a sum of 25 gives 25 % 11 = 3, which selects
		// '9'. A remainder of 2 selects 'X'.
		int [] vLine = {7,9,10,5,8,4,2,1,6,3,7,9,10,5,8,4,2}; // 取前17位每个数字对应的因子
		byte [] vCode = "10X98765432".getBytes();    // 验证码字符串转换为数组
		// 乘积和
		int sum = 0;
		for(int i=0; i<17; i++ ){
			int itemp = (auth[i] - 0x30) * vLine[i];  // 字符转换为数字后乘以因子
			sum = itemp + sum;
		}			
		// The remainder is always between 0 and 10, so it always indexes inside the 11-byte vCode.
		sum = sum%11;  // 连乘除以11 得出余数（0-10）
		return vCode[sum]; // 返回对应的字符
	}
	
}
