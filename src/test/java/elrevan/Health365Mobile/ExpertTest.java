/*
 * Tests the expert report screens against an in-process HealthServer fed from a temporary
 * directory. setUp writes three PNG pages and a reports.json of 25 reports, and registers an
 * account whose code loggedIn uses before Expert is opened. The tests cover list paging on scroll,
 * the read, unread and date filters, ExpertInfo with its page images and the read mark stored on
 * the server, the supplementary report screen, the screens' way back, and GetDuration's
 * formatting.
 */
package elrevan.Health365Mobile;

import static elrevan.Health365Mobile.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import standin.HealthServer;

/** Expert report list, report detail with page images, supplementary report. */
@RunWith(RobolectricTestRunner.class)
public class ExpertTest {
	/**
	 * The "ds" value of report 0, the report opened in the supplementary test. The other reports
	 * get a 56-digit zero-padded index of the same length.
	 */
	static final String SUPP_SHA = "e0bb59ced055c86f17f694612c0a3ae4c72364aa9c8b61c618f766a3";
	HealthServer server;
	String code;
	File data;

	/** 25 reports of the user, every third one read; report i has (i % 3) + 1 pages. */
	@Before
	public void setUp() throws Exception {
		clearAppFolder();
		// Page p is 8 pixels wide and 6 + p high, so a shown bitmap's height tells which page it
		// is.
		data = Files.createTempDirectory("reports").toFile();
		int[] colours = { 0xFF0000, 0x00FF00, 0x0000FF };
		for (int p = 0; p < 3; p++) {
			BufferedImage img = new BufferedImage(8, 6 + p, BufferedImage.TYPE_INT_RGB);
			img.setRGB(0, 0, colours[p]);
			ImageIO.write(img, "png", new File(data, "page" + p + ".png"));
		}
		JSONArray reports = new JSONArray();
		for (int i = 0; i < 25; i++) {
			// rs is 6 when i % 3 is 0, which covers i = 0, 3, ..., 24 and so marks 9 reports read
			// and 16 unread. Each report lasts 1h 2m 5s and starts on day i + 1.
			JSONObject r = new JSONObject().put("ic", AccountTest.ID).put("ds", i == 0 ? SUPP_SHA : String.format("%056d", i))
					.put("dn", String.format("202611%02d_080000.rcd", i + 1)).put("dt", 1).put("dct", 3725)
					.put("dst", String.format("2026-11-%02d 08:00:00", i + 1)).put("det", String.format("2026-11-%02d 09:02:05", i + 1))
					.put("rt", "2026-12-01 10:00:00").put("rs", i % 3 == 0 ? 6 : 0).put("un", "张三").put("ec", "CCS-1").put("ag", "77")
					.put("hbc", "5000").put("hra", "72").put("hrm", "120").put("hrmi", "50").put("lpc", "1.2").put("hrv", 3).put("hrsv", 4)
					.put("svpb", "1").put("svb", "0").put("svt", "0").put("svc", "2").put("svtc", "0").put("vpb", "3").put("vb", "0")
					.put("vt", "0").put("vc", "1").put("vtc", "0").put("ea", "心率正常").put("hg", "注意休息");
			JSONArray pages = new JSONArray();
			for (int p = 0; p <= i % 3; p++)
				pages.put("page" + p + ".png");
			reports.put(r.put("pages", pages));
		}
		Files.write(new File(data, "reports.json").toPath(), reports.toString().getBytes("UTF-8"));
		server = new HealthServer(data, null).start();
		// The code returned by register is what loggedIn uses to reach the report screen.
		code = server.register("张三", AccountTest.ID, CommFunction.EncryptPsw("123456"), "13800000000");
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
	}

	private Expert openExpert() {
		FunctionSel f = loggedIn(code);
		click(f, R.id.imageButton3);
		return next(f, Expert.class);
	}

	private static int count(Expert e) {
		return ((ListView) e.findViewById(R.id.listView1)).getAdapter().getCount();
	}

	private static void query(Expert e) {
		click(e, R.id.button4);
		// Waits until b_query is false, since the query runs in the background.
		idleUntil(() -> !e.b_query);
	}

	private static android.view.View row(Expert e, int i) {
		ListView list = (ListView) e.findViewById(R.id.listView1);
		shadowOf(list).populateItems();
		return list.getChildAt(i);
	}

	@Test
	public void reportsNeedLogin() {
		FunctionSel f = Robolectric.buildActivity(FunctionSel.class).setup().get();
		click(f, R.id.imageButton3);
		assertEquals("请先登录服务帐号！", toast());
	}

	@Test
	public void listPagesOnScrollUntilTheTotal() {
		Expert e = openExpert();
		query(e);
		// The first query loads 20 rows. The two scroll-to-end and idle events fetch the remaining
		// 5, and the second one finds the total of 25 already reached.
		assertEquals(20, count(e));
		assertEquals("20261101_080000.rcd", text(row(e, 0), R.id.textView1));
		ListView list = (ListView) e.findViewById(R.id.listView1);
		AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
		for (int i = 0; i < 2; i++) {
			scroll.onScroll(list, 0, count(e), count(e));
			scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
			idleUntil(() -> !e.b_query);
		}
		assertEquals(25, count(e));
		assertEquals(25, e.num);
	}

	@Test
	public void readUnreadAndDateFilters() {
		Expert e = openExpert();
		((CheckBox) e.findViewById(R.id.checkBox2)).setChecked(false);
		query(e);
		assertEquals(9, count(e));
		assertEquals(R.drawable.readed, shadowOf(row(e, 0).findViewById(R.id.button1).getBackground()).getCreatedFromResId());
		((CheckBox) e.findViewById(R.id.checkBox1)).setChecked(false);
		((CheckBox) e.findViewById(R.id.checkBox2)).setChecked(true);
		query(e);
		assertEquals(16, count(e));
		assertEquals(R.drawable.unread, shadowOf(row(e, 0).findViewById(R.id.button1).getBackground()).getCreatedFromResId());
		((CheckBox) e.findViewById(R.id.checkBox2)).setChecked(false);
		click(e, R.id.button4);
		assertEquals("请确保勾选一项状态", toast());

		((CheckBox) e.findViewById(R.id.checkBox1)).setChecked(true);
		((CheckBox) e.findViewById(R.id.checkBox2)).setChecked(true);
		click(e, R.id.button3);
		// DatePicker months start at 0, so 10 is the eleventh month. Day 21 onward leaves the five
		// reports starting on days 21 to 25.
		pickDate(2026, 10, 21);
		query(e);
		assertEquals(5, count(e));
		assertEquals("2026-11-21", text(e.getWindow().getDecorView(), R.id.button3));
	}

	@Test
	public void detailShowsFieldsAndPagesAndMarksRead() throws Exception {
		Expert e = openExpert();
		((CheckBox) e.findViewById(R.id.checkBox1)).setChecked(false);
		query(e);
		// Unread reports are listed as i = 1, 2, 4, ..., so row 1 is report 2, which has 2 % 3 + 1
		// = 3 pages.
		row(e, 1).findViewById(R.id.button1).performClick(); // report 2: unread, 3 pages
		ExpertInfo info = waitForDetail(e);
		android.view.View v = info.getWindow().getDecorView();
		assertEquals("  数据文件名：20261103_080000.rcd", text(v, R.id.textView1));
		assertEquals("  数据采集持续时间：1时2分5秒", text(v, R.id.textView2));
		assertEquals("  早搏总数：3", text(v, R.id.textView12));
		assertEquals("  早搏总数：4", text(v, R.id.textView21));
		// The ea and hg texts are indented and joined by CRLF.
		assertEquals("    心率正常\r\n    注意休息", text(v, R.id.textView30));
		int[] pages = { R.id.pv_report_1, R.id.pv_report_2, R.id.pv_report_3, R.id.pv_report_4 };
		// Pages of heights 6, 7 and 8 fill the first three views, and the fourth keeps no
		// drawable.
		for (int p = 0; p < 3; p++)
			assertEquals(6 + p, ((BitmapDrawable) ((ImageView) info.findViewById(pages[p])).getDrawable()).getBitmap().getHeight());
		assertNull(((ImageView) info.findViewById(pages[3])).getDrawable());
		assertEquals(R.drawable.readed, shadowOf(row(e, 1).findViewById(R.id.button1).getBackground()).getCreatedFromResId());
		// Opening the detail marks the report read on the server as rs 6, and its row's icon
		// changes to match.
		assertEquals(6, server.reportsOf(AccountTest.ID).get(2).getInt("rs"));
		click(info, R.id.button2);
		assertTrue(info.isFinishing());

		// a page that does not come is an error, and the next detail connects anew
		File page = new File(data, "page2.png"), kept = new File(data, "kept.png");
		// Renaming the page file lets the server fail that page request, which must end in the
		// error toast. After restoring the file, the same row opens again.
		assertTrue(page.renameTo(kept));
		row(e, 1).findViewById(R.id.button1).performClick();
		idleUntil(() -> !e.b_query);
		assertEquals("查询详情失败，错误信息：\r\n服务器处理失败", toast());
		assertTrue(kept.renameTo(page));
		row(e, 1).findViewById(R.id.button1).performClick();
		waitForDetail(e);
	}

	private static ExpertInfo waitForDetail(Expert e) {
		idleUntil(() -> shadowOf(e).peekNextStartedActivity() != null);
		return next(e, ExpertInfo.class);
	}

	@Test
	public void supplementaryReportShowsFirstPageAndScreensReturn() {
		Expert e = openExpert();
		query(e);
		// Row 0 with both filters on is report 0, the one whose ds is SUPP_SHA. Its first page, 6
		// pixels high, is shown.
		row(e, 0).findViewById(R.id.button1).performClick();
		ExpertInfo info = waitForDetail(e);
		click(info, R.id.button3);
		SuppReport s = next(info, SuppReport.class);
		BitmapDrawable page = (BitmapDrawable) ((ImageView) s.findViewById(R.id.img_report_detail)).getDrawable();
		assertEquals(6, page.getBitmap().getHeight());
		click(s, R.id.btn_main);
		next(s, FunctionSel.class);
		// btn_main starts FunctionSel, while btn_summary only finishes SuppReport.
		click(s, R.id.btn_summary);
		assertTrue(s.isFinishing());

		// The back key finishes Expert and starts FunctionSel.
		e.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(e.isFinishing());
		next(e, FunctionSel.class);
	}

	@Test
	public void durationIsHoursMinutesSeconds() throws Exception {
		// ExpertInfo is created with an empty ReportStruct, since only GetDuration is exercised
		// here.
		app().rs = new ReportStruct();
		ExpertInfo info = Robolectric.buildActivity(ExpertInfo.class).create().get();
		Method d = ExpertInfo.class.getDeclaredMethod("GetDuration", String.class, String.class);
		d.setAccessible(true);
		assertEquals("1时2分5秒", d.invoke(info, "2026-12-01 08:00:00", "2026-12-01 09:02:05"));
		// An end before the start, a null start, or a start without a time each give an empty
		// string instead of a duration.
		assertEquals("", d.invoke(info, "2026-12-01 09:00:00", "2026-12-01 08:00:00"));
		assertEquals("", d.invoke(info, null, "2026-12-01 08:00:00"));
		assertEquals("", d.invoke(info, "2026-12-01", "2026-12-01 08:00:00"));
	}
}
