/*
 * Robolectric tests of the launcher screen, About, the heart-rate alarm limits in Setting, the
 * exit dialog and ParseDataService's temperature modes, built on the TestSupport helpers click,
 * next, text, toast and idleUntil. Each test starts from an emptied app folder. The limits test
 * checks the saved Config.ini and then reads it back through a new MyApplication on the same
 * storage. The parser test feeds byte chunks into the app's bt_buffer and waits on a Recorder
 * until the expected entries arrive.
 */
package elrevan.Health365Mobile;

import static elrevan.Health365Mobile.TestSupport.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.widget.CheckBox;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Start, About, alarm limits, exit, temperature parsing. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
	@Before
	public void setUp() {
		// Empties the app folder so that a Config.ini saved by another test cannot change the
		// default limits read at start, such as the 100 expected in the limits test.
		clearAppFolder();
	}

	@Test
	public void startShowsFunctionScreen() {
		FunctionSel f = Robolectric.buildActivity(FunctionSel.class).setup().get();
		assertEquals("登录", text(f.getWindow().getDecorView(), R.id.button1));
		for (int id : new int[] { R.id.imageButton1, R.id.imageButton2, R.id.imageButton3, R.id.imageButton4,
				R.id.imageButton5, R.id.imageButton6 })
			assertTrue(f.findViewById(id).hasOnClickListeners());
		assertFalse(app().b_first);
	}

	@Test
	public void aboutShowsVersionAndReturns() {
		FunctionSel f = Robolectric.buildActivity(FunctionSel.class).setup().get();
		click(f, R.id.imageButton6);
		About a = next(f, About.class);
		assertTrue(text(a.getWindow().getDecorView(), R.id.textView2).startsWith("版本信息：V1.0\n"));
		// button2 finishes About and starts FunctionSel again, which next(a, FunctionSel.class)
		// checks.
		click(a, R.id.button2);
		assertTrue(a.isFinishing());
		next(a, FunctionSel.class);
	}

	private Setting openSetting() {
		FunctionSel f = Robolectric.buildActivity(FunctionSel.class).setup().get();
		click(f, R.id.imageButton5);
		return next(f, Setting.class);
	}

	@Test
	public void alarmLimitsAreCheckedSavedAndReadBack() throws Exception {
		Setting s = openSetting();
		assertEquals("100", text(s.getWindow().getDecorView(), R.id.editText2));
		setText(s, R.id.editText2, "");
		// The checks run in order: an empty value is rejected first, and then 70 against 70 fails
		// because the upper limit must be strictly greater than the lower.
		click(s, R.id.button3);
		assertEquals("请输入具体数值！", toast());
		setText(s, R.id.editText2, "70");
		setText(s, R.id.editText1, "70");
		click(s, R.id.button3);
		assertEquals("心率上限应大于心率下限！", toast());

		setText(s, R.id.editText2, "120");
		setText(s, R.id.editText1, "50");
		((CheckBox) s.findViewById(R.id.checkBox1)).setChecked(false);
		// checkBox1 was unchecked before saving, and that is what leaves ecg_minflag false.
		click(s, R.id.button3);
		assertEquals("保存成功！", toast());
		assertEquals(120, app().ecg_max);
		assertEquals(50, app().ecg_min);
		assertFalse(app().ecg_minflag);
		String ini = new String(Files.readAllBytes(new File(CommFunction.elrevanPath + "Config.ini").toPath()));
		// Config.ini holds four KEY=VALUE lines separated by CRLF. split drops trailing empty
		// strings, so a final CRLF would still give exactly four entries.
		assertEquals(Arrays.asList("ECGUPFLAG=true", "ECGUPVALUE=120", "ECGDOWNFLAG=false", "ECGDOWNVALUE=50"),
				Arrays.asList(ini.split("\r\n")));

		// a new start reads Config.ini back
		MyApplication fresh = freshApp();
		// The new instance reads the saved values back, so 120, 50 and both flags survive a
		// restart.
		assertEquals(120, fresh.ecg_max);
		assertEquals(50, fresh.ecg_min);
		assertTrue(fresh.ecg_maxflag);
		assertFalse(fresh.ecg_minflag);

		// button5 restores 100 and 60 with the lower check on, and also writes them to the file,
		// as the second fresh start shows.
		click(s, R.id.button5);
		assertEquals("60", text(s.getWindow().getDecorView(), R.id.editText1));
		assertTrue(((CheckBox) s.findViewById(R.id.checkBox1)).isChecked());
		assertEquals(100, app().ecg_max);
		assertEquals(60, app().ecg_min);
		fresh = freshApp();
		assertEquals(60, fresh.ecg_min);
		assertTrue(fresh.ecg_minflag);
	}

	/** A new start of the app: a new MyApplication on the same storage. */
	private static MyApplication freshApp() throws Exception {
		MyApplication fresh = new MyApplication();
		// attachBaseContext is protected in ContextWrapper, so it is reached by reflection.
		// Passing the running app's base context puts the new instance on the same storage, and
		// onCreate, called after attaching, is where the values are read back.
		Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
		attach.setAccessible(true);
		attach.invoke(fresh, app().getBaseContext());
		fresh.onCreate();
		return fresh;
	}

	@Test
	public void exitAsksThenEndsTheProcess() {
		FunctionSel f = Robolectric.buildActivity(FunctionSel.class).setup().get();
		click(f, R.id.button2);
		assertEquals("确定要退出健康365？", dialogMessage());
		clickDialog(DialogInterface.BUTTON_NEGATIVE);
		// The negative button only dismisses the dialog. The positive one finishes the screen.
		assertFalse(f.isFinishing());
		click(f, R.id.button2);
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(f.isFinishing());
	}

	private static void feed(java.util.List<byte[]> buffer, byte[]... chunks) {
		// Holds the list's monitor while adding, so all chunks land as one step relative to any
		// other code that synchronizes on the same list.
		synchronized (buffer) {
			buffer.addAll(Arrays.asList(chunks));
		}
	}

	@Test
	public void temperatureThreadsParseTheRecorderReplies() {
		Recorder h = new Recorder();
		java.util.List<byte[]> buffer = app().bt_buffer;
		// The parser reads the app's shared bt_buffer, so the buffer and the Recorder's messages
		// are cleared by hand before each later mode.
		ParseDataService p = new ParseDataService(h, buffer, 0, "");

		p.Begin_DynaTemp();
		// two samples in hundredths of a degree, little-endian: 3628, 3701
		feed(buffer, "AT+DATA=2\r\n".getBytes(), new byte[] { 0x2C, 0x0E, 0x75, 0x0E }, "AT+RTSD=36.5\r\n".getBytes());
		idleUntil(() -> h.of(0).size() == 1);
		assertEquals(Arrays.asList(36.28f, 37.01f), h.of(2));
		assertEquals("体温：36.5", h.of(0).get(0));
		// Stopped before the buffer is cleared and another mode is begun on the same parser.
		p.stop();

		h.messages.clear();
		buffer.clear();
		p.Begin_RestingTemp();
		// zero-padded packets, the marker and its status digit split apart
		feed(buffer, "AT+RTSD=36.72\r\nAT+SM\0\0".getBytes(), "END=".getBytes(), "0\r\n".getBytes());
		idleUntil(() -> h.of(0).size() == 1);
		assertEquals("36.72", h.of(0).get(0));
		for (String[] c : new String[][] { { "2", "SD卡已满，请清理后重测！" }, { "3", "监护仪电量过低，请充电后重测！" },
				{ "4", "SD卡异常，测量失败！" } }) {
			h.messages.clear();
			buffer.clear();
			// Restarted for each status. Statuses 2, 3 and 4 must each yield exactly one kind-3
			// entry carrying its own text.
			p.Begin_RestingTemp();
			feed(buffer, ("AT+SMEND=" + c[0] + "\r\n").getBytes());
			idleUntil(() -> h.of(3).size() == 1);
			assertEquals(c[1], h.of(3).get(0));
		}

		h.messages.clear();
		buffer.clear();
		p.Begin_FastTemp();
		// The value 35.918 is cut to 35.91 rather than rounded to 35.92, and the xx before the
		// marker is skipped.
		feed(buffer, "xxAT+RTSD=35".getBytes(), ".918\r\n".getBytes()); // decimals in the next packet
		idleUntil(() -> h.of(0).size() == 1);
		assertEquals("35.91", h.of(0).get(0));
		p.stop();
	}
}
