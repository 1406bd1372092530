/*
 * Login screen: it prefills the form from Login.ini, and the login button sends the member code
 * and password through the shared WebService. The reply arrives at mHandler. On what 1 it copies
 * the returned LoginMsgPad into MyApplication, rewrites Login.ini and closes. On what 26 it shows
 * the error text. A progress dialog appears only when login returns -2, and the handler dismisses
 * it on any reply.
 */
package elrevan.Health365Mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Login with member code and password. The login can be remembered and used for auto-login at
 * the next start.
 */
public class UserLogin extends Activity {
	EditText et_code, et_pwd;
	CheckBox cb_rem, cb_auto;
	Button bt_login, bt_return, bt_register;
	ProgressDialog pDialog;
	MyApplication myApp;

	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// pDialog is null when no dialog was shown; dismissing on every message covers both
			// success and failure.
			if (pDialog != null)
				pDialog.dismiss();
			switch (msg.what) {
			case 1:
				// 登录成功，与FunctionSel相同地设置登录状态
				LoginMsgPad pMsg = (LoginMsgPad) msg.obj;
				// The member code comes from the field, not from the reply; it already parsed as
				// an int before the request was sent.
				myApp.membercode = Integer.parseInt(et_code.getText().toString());
				myApp.b_login = true;
				myApp.type = pMsg.type;
				myApp.s_CurUser = pMsg.user_name;
				myApp.ecg_equipmentid = pMsg.ecg_equipmentid;
				// The password is stored only when remember or auto-login is checked, otherwise as
				// an empty string; with auto-login alone it is stored but onCreate does not show
				// it, since that needs the remember flag.
				CommFunction.SaveUserLoginInfo(CommFunction.elrevanPath, et_code.getText().toString(),
						cb_rem.isChecked() || cb_auto.isChecked() ? et_pwd.getText().toString() : "", cb_rem.isChecked(), cb_auto.isChecked());
				Toast.makeText(UserLogin.this, "您已成功登录！", Toast.LENGTH_SHORT).show();
				finish();
				break;
			case 26:
				new AlertDialog.Builder(UserLogin.this).setTitle("提示")
						.setMessage("登录失败，错误信息：" + msg.obj).setPositiveButton("确定", null).show();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.userlogin);
		myApp = (MyApplication) getApplication();
		myApp.activity = this;

		et_code = (EditText) findViewById(R.id.editText1);
		et_pwd = (EditText) findViewById(R.id.editText2);
		cb_rem = (CheckBox) findViewById(R.id.checkBox1);
		cb_auto = (CheckBox) findViewById(R.id.checkBox2);
		bt_login = (Button) findViewById(R.id.button1);
		bt_return = (Button) findViewById(R.id.button2);
		bt_register = (Button) findViewById(R.id.button3);
		bt_login.setOnClickListener(login_OnClickListener);
		bt_return.setOnClickListener(return_OnClickListener);
		bt_register.setOnClickListener(register_OnClickListener);

		UserLoginInfo uli = CommFunction.ReadUserLoginInfo(CommFunction.elrevanPath);
		if (uli != null) {
			et_code.setText(uli.membercode);
			cb_rem.setChecked(uli.b_rem);
			cb_auto.setChecked(uli.b_auto);
			// The password field is filled only when remember was saved as true.
			if (uli.b_rem)
				et_pwd.setText(uli.psw);
		}
	}

	private View.OnClickListener login_OnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			String code = et_code.getText().toString();
			String pwd = et_pwd.getText().toString();
			// Both fields must be non-empty before any network call.
			if (code.length() == 0 || pwd.length() == 0) {
				new AlertDialog.Builder(UserLogin.this).setTitle("提示")
						.setMessage("请输入会员编号和密码！").setPositiveButton("确定", null).show();
				return;
			}
			int ret;
			try {
				// Integer.parseInt rejects non-digits and anything over 2147483647, and both cases
				// get the same dialog.
				ret = myApp.netConnect.login(mHandler, Integer.parseInt(code), pwd);
			} catch (NumberFormatException e) {
				new AlertDialog.Builder(UserLogin.this).setTitle("提示")
						.setMessage("会员编号应为数字！").setPositiveButton("确定", null).show();
				return;
			}
			// Only -2 opens the progress dialog; any other value leaves the screen as it is.
			if (ret == -2)
				pDialog = ProgressDialog.show(UserLogin.this, "请稍等片刻", "正在登录", true);
		}
	};

	private View.OnClickListener return_OnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};

	private View.OnClickListener register_OnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(UserLogin.this, UserRegister.class);
			startActivity(intent);
			// This screen closes itself, so it does not stay below the register screen.
			finish();
		}
	};
}
