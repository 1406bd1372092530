/*
 * Robolectric tests of the account flow against a HealthServer that each test starts and stops.
 * They cover the update check and download from FunctionSel, login and the saved login, auto-login
 * at start, the registration form, and the account screen's profile, password, device binding and
 * log-out. setUp registers one user whose password is stored as CommFunction.EncryptPsw of 123456.
 * Update files come from a temporary folder each test fills. Screens are driven through
 * TestSupport helpers, with idleUntil used wherever a reply comes back from a background thread.
 */
package elrevan.Health365Mobile;

import static elrevan.Health365Mobile.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.HealthServer;

/** Update check, login, auto-login, register, account update against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * Identity number of the user registered in setUp; openAccount waits until the account screen
	 * shows it.
	 */
	static final String ID = "11010519491231002X";
	HealthServer server;
	File updateDir;
	/**
	 * Member code the server assigned at registration, kept as a string.
	 */
	String code;

	@Before
	public void setUp() throws Exception {
		clearAppFolder();
		updateDir = Files.createTempDirectory("update").toFile();
		// Update files that the tests write into updateDir are what the update check and download
		// receive.
		server = new HealthServer(null, updateDir).start();
		// The server stores the hashed password, the same form the app sends, as the password test
		// checks.
		code = server.register("张三", ID, CommFunction.EncryptPsw("123456"), "13800000000");
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
	}

	private void writeVersion(int verCode) throws Exception {
		// The version file is a JSON array of one object with string fields, so verCode 2 gives
		// [{"verCode":"2","verName":"2.0"}].
		Files.write(new File(updateDir, "Health365.json").toPath(),
				("[{\"verCode\":\"" + verCode + "\",\"verName\":\"" + verCode + ".0\"}]").getBytes());
	}

	@Test
	public void newerVersionIsOfferedDownloadedAndInstalled() throws Exception {
		// The dialog below shows the installed version as 1.0, so 2 counts as newer.
		writeVersion(2);
		// 5000 bytes with a nonzero last byte, so a truncated download fails the byte comparison.
		byte[] apk = new byte[5000];
		apk[4999] = 7;
		Files.write(new File(updateDir, "Health365.apk").toPath(), apk);
		// Delays the server's update replies by 3000 ms, the bound used in the timing assertion.
		server.updateDelayMs = 3000;
		long t0 = System.currentTimeMillis();
		FunctionSel f = Robolectric.buildActivity(FunctionSel.class).setup().get();
		// the check runs off the main thread: the start screen is up before the slow answer
		assertTrue(System.currentTimeMillis() - t0 < 3000);
		// No dialog yet, because the slow reply has not come back.
		assertNull(dialog());
		idleUntil(() -> dialogMessage() != null);
		assertEquals("当前版本：1.0\n发现新版本：2.0\n是否更新？", dialogMessage());
		// Accepting starts the download; the install question follows once it finishes.
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		idleUntil(() -> "是否安装新的应用".equals(dialogMessage()));
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		// The apk is saved at the root of external storage, not in the app folder.
		File file = new File(Environment.getExternalStorageDirectory(), "Health365.apk");
		assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
		// Installing is an ACTION_VIEW intent on the saved file.
		Intent install = shadowOf(f).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(file.getPath(), install.getData().getPath());
	}

	@Test
	public void failedDownloadIsReportedAndNotOffered() throws Exception {
		// No apk is written to updateDir here, so the download fails after the offer is accepted.
		writeVersion(2);
		Robolectric.buildActivity(FunctionSel.class).setup();
		idleUntil(() -> dialogMessage() != null);
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		idleUntil(() -> dialogMessage() != null && dialogMessage().startsWith("下载失败"));
		// A failed download leaves no file behind.
		assertFalse(new File(Environment.getExternalStorageDirectory(), "Health365.apk").exists());
	}

	@Test
	public void sameVersionShowsNothing() throws Exception {
		// Same version as the one installed, so nothing is offered.
		writeVersion(1);
		Robolectric.buildActivity(FunctionSel.class).setup();
		// With no condition to wait for, the test sleeps 1.5 s of real time so the background
		// check can finish, then drains the main looper.
		Thread.sleep(1500);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(dialog());
	}

	private UserLogin openLogin(FunctionSel f) {
		// button1 opens login while logged out; once logged in, openAccount shows it opens the
		// account screen.
		click(f, R.id.button1);
		return next(f, UserLogin.class);
	}

	@Test
	public void loginSetsStateAndSavesIt() {
		FunctionSel f = Robolectric.buildActivity(FunctionSel.class).setup().get();
		UserLogin l = openLogin(f);
		setText(l, R.id.editText1, code);
		click(l, R.id.button1);
		// Code only: the empty password is caught before any network call.
		assertEquals("请输入会员编号和密码！", dialogMessage());
		setText(l, R.id.editText2, "654321");
		click(l, R.id.button1);
		idleUntil(() -> dialogMessage() != null && dialogMessage().startsWith("登录失败"));
		// The server's error text follows the fixed prefix.
		assertEquals("登录失败，错误信息：会员编号或密码错误", dialogMessage());
		setText(l, R.id.editText2, "123456");
		((CheckBox) l.findViewById(R.id.checkBox2)).setChecked(true);
		click(l, R.id.button1);
		// finish() on success is the sign that the reply arrived.
		idleUntil(() -> l.isFinishing());
		assertTrue(app().b_login);
		assertEquals("张三", app().s_CurUser);
		assertEquals(Integer.parseInt(code), app().membercode);
		assertEquals("0", app().ecg_equipmentid);
		UserLoginInfo saved = CommFunction.ReadUserLoginInfo(CommFunction.elrevanPath);
		assertEquals(code, saved.membercode);
		assertEquals("123456", saved.psw);
		assertTrue(saved.b_auto);
		// A fresh start screen labels button1 with the logged-in name.
		f = Robolectric.buildActivity(FunctionSel.class).setup().get();
		assertEquals("张三", text(f.getWindow().getDecorView(), R.id.button1));
	}

	@Test
	public void autoLoginAtStart() {
		// Remember off, auto on: FunctionSel logs in on its own with the saved code and password.
		CommFunction.SaveUserLoginInfo(CommFunction.elrevanPath, code, "123456", false, true);
		FunctionSel f = Robolectric.buildActivity(FunctionSel.class).setup().get();
		// Auto-login goes through the network, so the test waits for b_login.
		idleUntil(() -> app().b_login);
		assertEquals("张三", text(f.getWindow().getDecorView(), R.id.button1));
	}

	@Test
	public void registerChecksTheFormThenLogsIn() {
		FunctionSel f = Robolectric.buildActivity(FunctionSel.class).setup().get();
		UserLogin l = openLogin(f);
		click(l, R.id.button3);
		UserRegister r = next(l, UserRegister.class);
		assertTrue(text(r.getWindow().getDecorView(), R.id.textView7).startsWith("健康365服务条款"));
		setText(r, R.id.editText1, "李四");
		// Differs from the number accepted below only in its last character, and the form check
		// rejects it.
		setText(r, R.id.editText2, "110101199003071234");
		click(r, R.id.button3);
		assertEquals("请输入正确的18位身份证号码！", dialogMessage());
		setText(r, R.id.editText2, "110101199003071233");
		setText(r, R.id.editText3, "13900000000");
		// Five digits; the form asks for exactly six.
		setText(r, R.id.editText4, "12345");
		click(r, R.id.button3);
		assertEquals("请输入6位数字密码！", dialogMessage());
		setText(r, R.id.editText4, "111111");
		setText(r, R.id.editText5, "111112");
		click(r, R.id.button3);
		assertEquals("请保持2次输入的密码一致！", dialogMessage());
		setText(r, R.id.editText5, "111111");
		click(r, R.id.button3);
		// The terms box is checked last, when every other field is already valid.
		assertEquals("请阅读并同意服务条款！", dialogMessage());
		((CheckBox) r.findViewById(R.id.checkBox1)).setChecked(true);
		click(r, R.id.button3);
		idleUntil(() -> dialogMessage().startsWith("您的用户编号为"));
		// The server hands out the next member code, one above the user from setUp.
		String newCode = String.valueOf(Integer.parseInt(code) + 1);
		assertEquals("您的用户编号为：" + newCode + "\r\n请用此编号登录！", dialogMessage());
		// the same ID can't register twice
		click(r, R.id.button3);
		idleUntil(() -> dialogMessage().startsWith("注册失败"));

		// The first login screen finished when register opened, so a new one is built.
		l = Robolectric.buildActivity(UserLogin.class).setup().get();
		setText(l, R.id.editText1, newCode);
		setText(l, R.id.editText2, "111111");
		click(l, R.id.button1);
		// Effectively final copy for the lambda, because l was reassigned.
		UserLogin login = l;
		idleUntil(() -> login.isFinishing());
		assertEquals("李四", app().s_CurUser);
	}

	private UserUpdate openAccount() {
		// Once logged in, button1 opens the account screen instead of login.
		FunctionSel f = loggedIn(code);
		click(f, R.id.button1);
		UserUpdate u = next(f, UserUpdate.class);
		// The profile loads in the background; the identity number appearing marks it as loaded.
		idleUntil(() -> text(u.getWindow().getDecorView(), R.id.textView3).equals(ID));
		return u;
	}

	@Test
	public void accountLoadsAndSavesNameAndPhone() {
		UserUpdate u = openAccount();
		assertEquals("张三", text(u.getWindow().getDecorView(), R.id.editText1));
		assertEquals("13800000000", text(u.getWindow().getDecorView(), R.id.editText2));
		// a space and URL separators reach the server as typed
		setText(u, R.id.editText1, "张小三 &ph=1");
		click(u, R.id.button3);
		idleUntil(() -> "您已成功修改资料！".equals(dialogMessage()));
		// The phone field is unchanged, so the & and ph=1 in the name did not become a separate
		// parameter.
		assertEquals("张小三 &ph=1", server.users.get(code).un);
		assertEquals("13800000000", server.users.get(code).ph);
		// The shared app state takes the new name too.
		assertEquals("张小三 &ph=1", app().s_CurUser);
	}

	@Test
	public void passwordChangeChecksOldPasswordAndUpdatesSavedLogin() {
		UserUpdate u = openAccount();
		// Wrong old password and mismatched new ones: the local match check fires before the
		// server sees the old password.
		setText(u, R.id.editText3, "000000");
		setText(u, R.id.editText4, "222222");
		setText(u, R.id.editText5, "222223");
		click(u, R.id.button4);
		assertEquals("请保持2次输入的新密码一致！", dialogMessage());
		setText(u, R.id.editText5, "222222");
		click(u, R.id.button4);
		idleUntil(() -> "修改密码失败，错误信息：原密码错误".equals(dialogMessage()));
		setText(u, R.id.editText3, "123456");
		click(u, R.id.button4);
		idleUntil(() -> "您已成功修改密码！".equals(dialogMessage()));
		// The server now holds the hash of the new password.
		assertEquals(CommFunction.EncryptPsw("222222"), server.users.get(code).pw);
		UserLoginInfo saved = CommFunction.ReadUserLoginInfo(CommFunction.elrevanPath);
		// The saved login takes the new password, and the auto flag stays set.
		assertEquals("222222", saved.psw);
		assertTrue(saved.b_auto);
	}

	@Test
	public void bindDeviceOnceThenLogOut() {
		UserUpdate u = openAccount();
		// Only the number is typed; it is stored as CCS-123, as asserted below.
		setText(u, R.id.editText6, "123");
		click(u, R.id.button5);
		// Binding asks for confirmation first.
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		idleUntil(() -> "您已成功绑定此设备！".equals(dialogMessage()));
		assertEquals("CCS-123", server.users.get(code).ec);
		assertEquals("CCS-123", app().ecg_equipmentid);
		// After binding, the field is disabled and a second bind is refused on the device with a
		// dialog.
		assertFalse(((EditText) u.findViewById(R.id.editText6)).isEnabled());
		click(u, R.id.button5);
		assertEquals("您已绑定过产品，如需修改，请致电客服！", dialogMessage());

		// While logged in, button1 reads log out; clicking it clears b_login and closes the screen
		// at once, with no idle wait.
		assertEquals("退出登录", text(u.getWindow().getDecorView(), R.id.button1));
		click(u, R.id.button1);
		assertFalse(app().b_login);
		assertTrue(u.isFinishing());
	}

	@Test
	public void reportDetailLoginButtonOpensTheAccountScreens() {
		// An empty report is put in the shared state before ExpertInfo is created; the screen is
		// only created, not started.
		app().rs = new ReportStruct();
		ExpertInfo e = Robolectric.buildActivity(ExpertInfo.class).create().get();
		click(e, R.id.button1);
		next(e, UserLogin.class);
	}
}
