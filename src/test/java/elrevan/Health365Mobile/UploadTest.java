/*
 * Robolectric tests of the Upload screen: listing and deleting local recordings, uploading one
 * through the form dialog to an in-process HealthServer in blocks, and copying recordings off an
 * attached USB recorder image. Each test starts from an emptied app folder and a freshly started
 * server that holds one registered user, whose member code FunctionSel auto-logs in with. Upload
 * tests slow the server with blockDelayMs and poll its uploads map, so they can act while a chosen
 * block is held. USB tests build disk images with UsbRecorder.run commands and then list what is
 * left on them.
 */
package elrevan.Health365Mobile;

import static elrevan.Health365Mobile.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.HealthServer;
import standin.UsbRecorder;

/** Local ECG files and their upload to the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
	HealthServer server;
	/**
	 * Member code returned by register; loggedIn saves it with password 123456, the same password
	 * registered in setUp.
	 */
	String code;

	@Before
	public void setUp() throws Exception {
		// Without this, files left by an earlier test would show up in the query lists.
		clearAppFolder();
		shadowOf(app()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
		// Null folders mean no reports.json is read, so the report list stays empty.
		server = new HealthServer(null, null).start();
		// The password is registered already encrypted, because userlogin compares it with the
		// app's value as sent.
		code = server.register("张三", AccountTest.ID, CommFunction.EncryptPsw("123456"), "13800000000");
	}

	@After
	public void tearDown() throws Exception {
		// stop() joins the file thread, so ports 9089 to 9091 are free for the next test's
		// start().
		server.stop();
	}

	/** A recording with start and end time (seconds) in its header and size bytes in all. */
	static File recording(String folder, String name, int start, int end, int size) throws Exception {
		// The path is plain concatenation, so folder must end with "/" or be empty; the empty case
		// puts notes.txt straight into the app folder.
		return recording(new File(CommFunction.elrevanPath + folder + name), start, end, size);
	}

	/**
	 * Bytes 0 to 511 stay zero except the two header ints, and from 512 on byte i is (byte)(i*7),
	 * so a block written at the wrong offset fails assertArrayEquals. For example, byte 513 is
	 * 3591, whose low byte is 0x07. size must be at least 264, or putInt(260) throws.
	 */
	static File recording(File f, int start, int end, int size) throws Exception {
		f.getParentFile().mkdirs();
		ByteBuffer b = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 512; i < size; i++)
			b.put(i, (byte) (i * 7));
		// Little-endian ints at 256 and 260: the app must read them in that order for dst and det
		// to match.
		b.putInt(256, start).putInt(260, end);
		Files.write(f.toPath(), b.array());
		return f;
	}

	/**
	 * imageButton2 on FunctionSel starts Upload, and next() builds that activity from the started
	 * intent. login=false leaves the app logged out.
	 */
	private Upload openUpload(boolean login) {
		FunctionSel f = login ? loggedIn(code) : Robolectric.buildActivity(FunctionSel.class).setup().get();
		click(f, R.id.imageButton2);
		return next(f, Upload.class);
	}

	/**
	 * Reads adapter items rather than views, so it works without layout. Each item is a file name.
	 */
	private static List<String> rows(Upload u) {
		ListView list = (ListView) u.findViewById(R.id.listView1);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add((String) list.getAdapter().getItem(i));
		return names;
	}

	private static void tapRow(Upload u, int row, int id) {
		ListView list = (ListView) u.findViewById(R.id.listView1);
		// Lays out the list's children; without it getChildAt(row) would be null.
		shadowOf(list).populateItems();
		list.getChildAt(row).findViewById(id).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void queryListsNewestFirstFiltersByDateAndDeletes() throws Exception {
		Upload u = openUpload(false);
		// The detach broadcast must reach the open Upload screen, which answers with its toast.
		app().sendBroadcast(new android.content.Intent(new String(android.hardware.usb.UsbManager.ACTION_USB_DEVICE_DETACHED)));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("U盘已拔出", toast());
		// button4 runs the query; with an empty folder it gives the no-data toast.
		click(u, R.id.button4);
		assertEquals("查询完毕，无监测数据！", toast());
		recording("ecg/unsend/", "20261130_080000.rcd", 0, 0, 600);
		recording("ecg/unsend/", "20261202_093000.rcd", 0, 0, 600);
		recording("CCS-1/", "20261202_101500.rcd", 0, 0, 600);
		recording("", "notes.txt", 0, 0, 600);
		// Files in ecg/unsend and CCS-1 are both listed, while notes.txt in the app folder root is
		// not. Rows are sorted by name descending, so 20261202_101500 comes before
		// 20261202_093000.
		click(u, R.id.button4);
		assertEquals("查询完毕！", toast());
		assertEquals(List.of("20261202_101500.rcd", "20261202_093000.rcd", "20261130_080000.rcd"), rows(u));
		// a pause and resume (screen lock) empties the rows on screen with the lists
		new Instrumentation().callActivityOnPause(u);
		new Instrumentation().callActivityOnResume(u);
		assertEquals(0, ((ListView) u.findViewById(R.id.listView1)).getCount());

		// button3 opens the date dialog; month 11 is December, so the 2026-12-01 start drops
		// 20261130_080000.
		click(u, R.id.button3);
		pickDate(2026, 11, 1);
		click(u, R.id.button4);
		assertEquals(List.of("20261202_101500.rcd", "20261202_093000.rcd"), rows(u));

		// After filtering, row 1 is 20261202_093000.rcd; its button2 asks to delete, and
		// confirming removes it from the disk and from the rows.
		tapRow(u, 1, R.id.button2);
		assertEquals("确定删除文件：20261202_093000.rcd？", dialogMessage());
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(List.of("20261202_101500.rcd"), rows(u));
		assertFalse(new File(CommFunction.elrevanPath + "ecg/unsend/20261202_093000.rcd").exists());
	}

	@Test
	public void uploadNeedsLogin() throws Exception {
		recording("ecg/unsend/", "20261202_093000.rcd", 0, 0, 600);
		Upload u = openUpload(false);
		click(u, R.id.button4);
		// Without a login, button1 gives the login toast instead of opening the form.
		tapRow(u, 0, R.id.button1);
		assertEquals("请登录服务帐号！", toast());
	}

	/**
	 * Fills the latest dialog's fields. sex=true checks the woman button, and sex=false clears the
	 * group so that no sex is chosen.
	 */
	private AlertDialog form(Upload u, String name, String age, boolean sex, String phone, String city) {
		AlertDialog d = dialog();
		((android.widget.TextView) d.findViewById(R.id.editname)).setText(name);
		((android.widget.TextView) d.findViewById(R.id.editage)).setText(age);
		if (sex)
			((RadioButton) d.findViewById(R.id.radiowoman)).setChecked(true);
		else
			((android.widget.RadioGroup) d.findViewById(R.id.radiosex)).clearCheck();
		((android.widget.TextView) d.findViewById(R.id.editcontact)).setText(phone);
		((android.widget.TextView) d.findViewById(R.id.editcity)).setText(city);
		return d;
	}

	@Test
	public void uploadChecksTheFormThenSendsTheFileInBlocks() throws Exception {
		int start = 1764547200, end = start + 3600; // header times in seconds
		// 3*4096+100 = 12388 bytes, so the server expects (12388+4095)/4096 = 4 blocks, the last
		// one holding 100 bytes.
		File f = recording("ecg/unsend/", "20261201_080000.rcd", start, end, 3 * HealthServer.BLOCK_SIZE + 100);
		byte[] content = Files.readAllBytes(f.toPath());
		Upload u = openUpload(true);
		click(u, R.id.button4);
		tapRow(u, 0, R.id.button1);
		AlertDialog d = dialog();
		Spinner type = (Spinner) d.findViewById(R.id.spinnercommittype);
		assertEquals(3, type.getAdapter().getCount());
		// Selection 2 is checked below as ctp "2".
		type.setSelection(2);
		// Each row holds name, age, a sex flag (non-empty means woman), phone, city and the
		// expected toast. The fifth phone has only 10 digits. After each refusal the dialog must
		// stay open.
		String[][] refused = { { "", "40", "y", "13900000000", "北京", "请输入用户姓名！" },
				{ "王五", "", "y", "13900000000", "北京", "请输入用户年龄！" },
				{ "王五", "40", "", "13900000000", "北京", "必须选择用户性别！" },
				{ "王五", "40", "y", "", "北京", "请输入用户联系电话！" },
				{ "王五", "40", "y", "1390000000", "北京", "请输入11位手机号！" },
				{ "王五", "40", "y", "13900000000", "", "请输入用户归属地！" } };
		for (String[] r : refused) {
			form(u, r[0], r[1], !r[2].isEmpty(), r[3], r[4]);
			clickDialog(DialogInterface.BUTTON_POSITIVE);
			assertEquals(r[5], toast());
			assertTrue(d.isShowing());
		}
		form(u, "王五", "40", true, "13900000000", "北京");
		// Clicking here does not idle, so only the click's task runs and the rescan below happens
		// before the upload finishes.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).runOneTask(); // the dialog's click, which starts the upload
		// the list is rescanned (as by a finished sync) before the upload goes on: a newer file comes first
		File newer = recording("ecg/unsend/", "20261205_080000.rcd", start, end, 700);
		u.findViewById(R.id.button4).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(d.isShowing());
		// The file that was tapped is deleted on success. newer, which now sits at row 0, is kept,
		// so the upload follows the tapped file rather than the row position.
		idleUntil(() -> !f.exists());
		assertEquals("已成功上传文件", toast());
		assertTrue(newer.exists());
		assertEquals(List.of("20261205_080000.rcd"), rows(u));

		// The only upload on the server; complete() means all 4 held flags are set.
		HealthServer.Upload up = server.uploads.values().iterator().next();
		assertTrue(up.complete());
		assertArrayEquals(content, up.data);
		// dst and det are the header seconds times 1000, formatted in the JVM's default time zone.
		SimpleDateFormat ft = new SimpleDateFormat("yyyyMMddHHmmss");
		assertEquals(ft.format(new Date(start * 1000L)), up.params.getString("dst"));
		assertEquals(ft.format(new Date(end * 1000L)), up.params.getString("det"));
		assertEquals("20261201_080000.rcd", up.params.getString("dn"));
		assertEquals("2", up.params.getString("ctp"));
		// ug is "2" while the woman button is checked.
		assertEquals("2", up.params.getString("ug"));
		assertEquals("王五", up.params.getString("un"));
	}

	/** Starts uploading a 4-block file over a slow link and waits for the first block. */
	private File startSlowUpload(Upload u) throws Exception {
		// Exactly 4 blocks at 300 ms each. The wait ends once held[0] is set, that is, once the
		// server has stored block 1.
		File f = recording("ecg/unsend/", "20261201_080000.rcd", 1, 2, 4 * HealthServer.BLOCK_SIZE);
		server.blockDelayMs = 300;
		click(u, R.id.button4);
		tapRow(u, 0, R.id.button1);
		form(u, "王五", "40", true, "13900000000", "北京");
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		idleUntil(() -> !server.uploads.isEmpty() && server.uploads.values().iterator().next().held[0]);
		return f;
	}

	@Test
	public void secondTapStopsTheUploadAndKeepsTheFile() throws Exception {
		Upload u = openUpload(true);
		File f = startSlowUpload(u);
		// A second tap on the same button1 stops the upload. The remaining three blocks would take
		// about 900 ms, so after 3000 ms an upload that had not stopped would have removed the
		// file.
		tapRow(u, 0, R.id.button1);
		Thread.sleep(3000);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(f.exists());
		assertFalse(server.uploads.values().iterator().next().complete());
		assertEquals(List.of("20261201_080000.rcd"), rows(u));
	}

	@Test
	public void stoppedUploadGoesOnAfterTheBlocksTheServerHolds() throws Exception {
		// 12 blocks. The server keys an upload by sha224 of member code, name and size, so the
		// second form submit gets the same Upload with its held flags, and its bitmap reply shows
		// which blocks are already stored.
		File f = recording("ecg/unsend/", "20261201_080000.rcd", 1, 2, 12 * HealthServer.BLOCK_SIZE);
		byte[] content = Files.readAllBytes(f.toPath());
		server.blockDelayMs = 300;
		Upload u = openUpload(true);
		click(u, R.id.button4);
		for (int i = 0; i < 2; i++) {
			tapRow(u, 0, R.id.button1);
			form(u, "王五", "40", true, "13900000000", "北京");
			clickDialog(DialogInterface.BUTTON_POSITIVE);
			if (i == 0) { // stopped once the server holds the first eight blocks
				idleUntil(() -> !server.uploads.isEmpty() && server.uploads.values().iterator().next().held[7]);
				tapRow(u, 0, R.id.button1);
				// Gives the stop time to take effect before the row is tapped again.
				Thread.sleep(1000);
			}
		}
		idleUntil(() -> !f.exists());
		// Equal content shows that the blocks sent after the resume landed at the right offsets.
		assertArrayEquals(content, server.uploads.values().iterator().next().data);
	}

	@Test
	public void copyErrorKeepsTheRecorderFiles() throws Exception {
		File dir = Files.createTempDirectory("usb").toFile();
		// Two 5000-byte recordings are copied into the image root under recorder-style names.
		File a = recording(new File(dir, "a.rcd"), 1, 2, 5000), b = recording(new File(dir, "b.rcd"), 3, 4, 5000);
		File img = image(dir, a.getPath(), "20261201_080000.rcd", b.getPath(), "20261202_090000.rcd");
		// the phone can't write one of the copies
		new File(CommFunction.elrevanPath + "ecg/unsend/20261202_090000.rcd").mkdirs();
		// The mkdirs above put a directory where the second copy must be written, so that copy
		// fails. The upload screen must be open, logged out, before the image is attached.
		openUpload(false);
		UsbRecorder.attach(app(), img);
		idleUntil(() -> dialogMessage() != null && dialogMessage().startsWith("设备断开，加载采集文件未完成"));
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		// Recursive bare listing. split with limit -1 keeps trailing empty parts, so parts minus
		// one counts the ".rcd" matches; 2 means the device kept both files, including the one
		// that copied without error.
		String left = UsbRecorder.run("mdir", "-/", "-b", "-i", img.getPath(), "::/");
		assertEquals(left, 2, left.split("(?i)\\.rcd", -1).length - 1);
	}

	@Test
	public void refusedBlockFailsTheUploadAndKeepsTheFile() throws Exception {
		Upload u = openUpload(true);
		File f = startSlowUpload(u);
		// With the map empty, upload() finds no Upload and answers with flag -1.
		server.uploads.clear(); // the server drops the upload: the next block is refused
		idleUntil(() -> "37".equals(toast()));
		// Waits past the remaining delays before checking that the local file is kept.
		Thread.sleep(2500);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(f.exists());
	}

	/**
	 * Arguments come in pairs: a local path, then its path in the image. DATA is made first so
	 * that remote names under DATA/ can be copied. An odd count throws.
	 */
	private static File image(File dir, String... localAndRemote) throws Exception {
		File img = UsbRecorder.makeImage(dir);
		UsbRecorder.run("mmd", "-i", img.getPath(), "::/DATA");
		for (int i = 0; i < localAndRemote.length; i += 2)
			UsbRecorder.run("mcopy", "-i", img.getPath(), localAndRemote[i], "::/" + localAndRemote[i + 1]);
		return img;
	}

	@Test
	public void attachedRecorderIsCopiedResumedAndEmptied() throws Exception {
		File dir = Files.createTempDirectory("usb").toFile();
		// a goes to the root and b under DATA, with different sizes. note.txt is not a recording
		// and must survive the deletion.
		File a = recording(new File(dir, "a.rcd"), 1, 2, 10000), b = recording(new File(dir, "b.rcd"), 3, 4, 7000);
		File note = new File(dir, "note.txt");
		Files.write(note.toPath(), "x".getBytes());
		File img = image(dir, a.getPath(), "20261201_080000.rcd", b.getPath(), "DATA/20261202_090000.rcd", note.getPath(), "note.txt");
		// an earlier sync that broke off after 3000 bytes
		File partial = new File(CommFunction.elrevanPath + "ecg/unsend/20261201_080000.rcd");
		partial.getParentFile().mkdirs();
		// The local copy starts as the first 3000 bytes of a. After the sync it must equal all of
		// a.
		Files.write(partial.toPath(), Arrays.copyOf(Files.readAllBytes(a.toPath()), 3000));

		Upload u = openUpload(false);
		UsbRecorder.attach(app(), img);
		idleUntil(() -> "加载完成，开始删除心电监测仪上的采集文件!".equals(dialogMessage()));
		assertArrayEquals(Files.readAllBytes(a.toPath()), Files.readAllBytes(partial.toPath()));
		assertArrayEquals(Files.readAllBytes(b.toPath()),
				Files.readAllBytes(new File(CommFunction.elrevanPath + "ecg/unsend/20261202_090000.rcd").toPath()));
		// Newest first by name, whichever folder on the device the file came from.
		assertEquals(List.of("20261202_090000.rcd", "20261201_080000.rcd"), rows(u));
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		// Two device files are deleted, so note.txt is not counted.
		assertEquals("删除2个设备采集文件成功！", toast());
		String left = UsbRecorder.run("mdir", "-/", "-b", "-i", img.getPath(), "::/");
		assertFalse(left, left.contains(".rcd"));
		assertTrue(left, left.contains("note.txt"));
	}

	@Test
	public void recorderClockIsWrittenToTimeTxt() throws Exception {
		File dir = Files.createTempDirectory("usb").toFile();
		File old = new File(dir, "time.txt");
		Files.write(old.toPath(), "20000101000000".getBytes());
		// The image and a USB device are set directly, not through attach(), so no copy is started
		// and only the clock button is exercised.
		UsbRecorder.image = image(dir, old.getPath(), "time.txt");
		shadowOf((android.hardware.usb.UsbManager) app().getSystemService(android.content.Context.USB_SERVICE))
				.addOrUpdateUsbDevice(UsbRecorder.device(), true);
		Upload u = openUpload(false);
		click(u, R.id.buttonTime);
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		String msg = dialogMessage();
		assertTrue(msg, msg.startsWith("校时成功"));
		String written = UsbRecorder.run("mtype", "-i", UsbRecorder.image.getPath(), "::/time.txt");
		// The message begins with a 4-character prefix, so characters 4 to 17 hold the 14-digit
		// time, and that must equal the file's new content.
		assertEquals(msg.substring(4, 18), written);
		assertTrue(Math.abs(new SimpleDateFormat("yyyyMMddHHmmss").parse(written).getTime() - System.currentTimeMillis()) < 60000);
		String root = UsbRecorder.run("mdir", "-b", "-i", UsbRecorder.image.getPath(), "::/");
		// time.txt appears exactly once, so the file is replaced rather than added next to the old
		// one.
		assertEquals(1, root.split("(?i)time.txt", -1).length - 1);
	}
}
