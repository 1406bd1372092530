/*
 * Robolectric tests of the ECG side: choosing, pairing and connecting a recorder in BTChoice,
 * starting ECG from FunctionSel, the one- and three-lead monitors and their record files, and
 * setting the device clock. Further tests call ParseDataService, DrawAxis, DrawAxis_3 and
 * EcgMonitor's rate title directly. setUp enables the shadow adapter, bonds the device "ECG01" and
 * builds an EcgRecorder for it. Tests that need replies call recorder.start(), and tearDown shuts
 * the recorder down and stops the app's MyBlueTooth. Tests read recorder.commands and
 * recorder.clock and set heartRate and leads to steer its replies.
 */
package elrevan.Health365Mobile;

import static elrevan.Health365Mobile.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Color;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.EcgRecorder;

/** Bluetooth device choice, start ECG, live one- and three-lead ECG, device clock. */
@RunWith(RobolectricTestRunner.class)
public class EcgTest {
	BluetoothAdapter adapter;
	BluetoothDevice device;
	EcgRecorder recorder;

	@Before
	public void setUp() throws Exception {
		// Clears the app folder, so the monitors see the default alarm limits, 60 to 100, which
		// the rate assertions rely on.
		clearAppFolder();
		// the host's part: Bluetooth on, the recorder paired, the permissions granted
		shadowOf(app()).grantPermissions("android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN");
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		device = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(device).setName("ECG01");
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singletonList(device)));
		// The serial given here is what app().equipmentid must hold once ECG has started.
		recorder = new EcgRecorder(device, "SN20131001");
	}

	@After
	public void tearDown() {
		recorder.shutdown();
		// myBlueTooth stays null when no test step created it, hence the check.
		if (app().myBlueTooth != null)
			app().myBlueTooth.stop();
	}

	private TextView rowText(ListView list, int row, int id) {
		// Robolectric does no real layout pass, so populateItems makes the ListView create its row
		// views. The row index is then the child index.
		shadowOf(list).populateItems();
		return (TextView) list.getChildAt(row).findViewById(id);
	}

	private void tapRow(ListView list, int row) {
		// Tapping goes through the row's button1, and the main looper is idled so the click's
		// follow-up work runs.
		rowText(list, row, R.id.button1).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private BTChoice openDevices(FunctionSel f) {
		click(f, R.id.imageButton4);
		return next(f, BTChoice.class);
	}

	/** Connects from the device screen and goes back to the function screen. */
	private FunctionSel connected() {
		recorder.start();
		BTChoice b = openDevices(Robolectric.buildActivity(FunctionSel.class).setup().get());
		tapRow((ListView) b.findViewById(R.id.listView1), 0);
		idleUntil(() -> "当前连接已成功！".equals(dialogMessage()));
		click(b, R.id.textView2);
		return next(b, FunctionSel.class);
	}

	@Test
	public void pairedDeviceConnectsAndDisconnects() {
		recorder.start();
		BTChoice b = openDevices(Robolectric.buildActivity(FunctionSel.class).setup().get());
		ListView list = (ListView) b.findViewById(R.id.listView1);
		assertEquals("ECG01", rowText(list, 0, R.id.textView1).getText().toString());
		assertEquals("未连接", rowText(list, 0, R.id.textView2).getText().toString());
		tapRow(list, 0);
		idleUntil(() -> "当前连接已成功！".equals(dialogMessage()));
		assertTrue(app().myBlueTooth.isConnected());
		assertEquals("CCS-ECG01", app().equipmentid);
		assertEquals("已连接", rowText(list, 0, R.id.textView2).getText().toString());
		// A second tap on a connected row disconnects it, and the status text reverts.
		tapRow(list, 0);
		assertFalse(app().myBlueTooth.isConnected());
		assertEquals("未连接", rowText(list, 0, R.id.textView2).getText().toString());
	}

	@Test
	public void discoveryListsFoundDevicesOnceAndPairsBeforeConnecting() {
		recorder.start();
		BTChoice b = openDevices(Robolectric.buildActivity(FunctionSel.class).setup().get());
		BluetoothDevice found = adapter.getRemoteDevice("66:77:88:99:AA:BB");
		shadowOf(found).setName("ECG02");
		shadowOf(found).setBondState(BluetoothDevice.BOND_NONE);
		// textView1 starts a scan that empties the list, hence the count of 0.
		click(b, R.id.textView1);
		ListView list = (ListView) b.findViewById(R.id.listView1);
		assertEquals(0, list.getAdapter().getCount());
		// The same device is reported twice, yet only one row results.
		for (int i = 0; i < 2; i++)
			app().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("ECG02", rowText(list, 0, R.id.textView1).getText().toString());

		// An unbonded device is not connected on tap. The link only comes after the bond-state
		// broadcast reports it bonded, and equipmentid then takes the CCS- prefix plus the device
		// name.
		tapRow(list, 0);
		assertFalse(app().myBlueTooth.isConnected());
		shadowOf(found).setBondState(BluetoothDevice.BOND_BONDED);
		app().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		idleUntil(() -> "当前连接已成功！".equals(dialogMessage()));
		assertEquals("CCS-ECG02", app().equipmentid);
	}

	private Intent startEcg(FunctionSel f) {
		click(f, R.id.imageButton1);
		// The ECG activity starts only after the recorder has answered, so the test idles until a
		// started activity is recorded.
		idleUntil(() -> shadowOf(f).peekNextStartedActivity() != null);
		return shadowOf(f).peekNextStartedActivity();
	}

	private static int digit(android.app.Activity a, int id) {
		// Identifies which digit image is shown by the resource id the ImageView's drawable was
		// created from.
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** Opens the started monitor so that samples and the rate arrive before its first layout. */
	private static <T extends android.app.Activity> T openLaidOutLate(FunctionSel f, Class<T> cls) {
		// Only create() runs at first. The test idles until imageView3 has a drawable, which means
		// the rate has arrived, and only then are start, resume and visible driven.
		ActivityController<T> c = Robolectric.buildActivity(cls, shadowOf(f).getNextStartedActivity()).create();
		idleUntil(() -> ((ImageView) c.get().findViewById(R.id.imageView3)).getDrawable() != null);
		return c.start().resume().visible().get();
	}

	@Test
	public void oneLeadEcgDrawsShowsRateAndRecords() throws Exception {
		FunctionSel f = connected();
		Intent i = startEcg(f);
		assertEquals("SN20131001", app().equipmentid);
		assertEquals(1, i.getIntExtra(FunctionSel.LEAD_NUM, 0));
		// The one-lead flag has twelve positions with a single 1 at index 4.
		assertEquals("000010000000", new String(i.getCharArrayExtra(FunctionSel.LEAD_FLAG)));
		EcgMonitor m = openLaidOutLate(f, EcgMonitor.class);
		idleUntil(() -> m.myDraw != null && m.myDraw.pointDataY.size() > 20 && digit(m, R.id.imageView3) != 0);
		// Rate 72 shows as the digits 0, 7 and 2. Setting heartRate to 130 makes the first digit
		// switch to the c1 image along with the raised title.
		assertEquals(R.drawable.g0, digit(m, R.id.imageView1));
		assertEquals(R.drawable.g7, digit(m, R.id.imageView2));
		assertEquals(R.drawable.g2, digit(m, R.id.imageView3));
		assertEquals("正常", text(m.getWindow().getDecorView(), R.id.textView2));
		recorder.heartRate = 130;
		idleUntil(() -> digit(m, R.id.imageView1) == R.drawable.c1);
		assertEquals("偏高", text(m.getWindow().getDecorView(), R.id.textView2));
		String path = m.filename;

		// button2 must send AT+SMSP to the recorder and return to FunctionSel, after which the
		// record file is complete.
		click(m, R.id.button2);
		idleUntil(() -> recorder.commands.contains("AT+SMSP"));
		next(m, FunctionSel.class);
		byte[] rcd = Files.readAllBytes(new File(path).toPath());
		assertTrue(new File(path).getParent().endsWith("Health365/ecg/unsend"));
		ByteBuffer head = ByteBuffer.wrap(rcd).order(ByteOrder.LITTLE_ENDIAN);
		// The file has a 512-byte header: the int at offset 260 must not be below the positive int
		// at 256. The samples start at 512 as little-endian shorts matching EcgRecorder.value for
		// the first 100.
		assertTrue(head.getInt(260) >= head.getInt(256) && head.getInt(256) > 0);
		assertTrue(rcd.length > 512 + 200);
		for (int k = 0; k < 100; k++)
			assertEquals(EcgRecorder.value(k, 0, 72), head.getShort(512 + 2 * k));
	}

	@Test
	public void threeLeadEcgDrawsThreeTraces() {
		recorder.leads = 3;
		FunctionSel f = connected();
		Intent i = startEcg(f);
		assertEquals(3, i.getIntExtra(FunctionSel.LEAD_NUM, 0));
		assertEquals("111000000000", new String(i.getCharArrayExtra(FunctionSel.LEAD_FLAG)));
		EcgMonitor_3Lead m = openLaidOutLate(f, EcgMonitor_3Lead.class);
		idleUntil(() -> m.myDraw != null && m.myDraw.pointDataY.size() > 30 && digit(m, R.id.imageView3) != 0);
		// The three traces are interleaved, so the point count stays a multiple of 3.
		assertEquals(0, m.myDraw.pointDataY.size() % 3);
		assertEquals(R.drawable.g2, digit(m, R.id.imageView3));
		assertEquals(Color.BLACK, ((TextView) m.findViewById(R.id.textView2)).getCurrentTextColor());
		click(m, R.id.button2);
		idleUntil(() -> recorder.commands.contains("AT+SMSP"));
	}

	@Test
	public void deviceScreenWithoutAdapterOrWithBluetoothOff() {
		// no Bluetooth at all: leaving the screen works
		org.robolectric.shadows.ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		BTChoice none = Robolectric.buildActivity(BTChoice.class).setup().get();
		click(none, R.id.textView2);
		assertTrue(none.isFinishing());
		org.robolectric.shadows.ShadowBluetoothAdapter.setIsBluetoothSupported(true);

		// Bluetooth off: the paired recorder is listed once the user turns it on
		shadowOf(adapter).setEnabled(false);
		shadowOf(adapter).setBondedDevices(new HashSet<>()); // as the host reports while off
		BTChoice b = Robolectric.buildActivity(BTChoice.class).setup().get();
		ListView list = (ListView) b.findViewById(R.id.listView1);
		assertEquals(0, list.getAdapter().getCount());
		// With Bluetooth off, the screen asks for it to be enabled. Returning RESULT_OK reloads
		// the bonded devices into the list.
		Intent request = shadowOf(b).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
		shadowOf(adapter).setEnabled(true);
		shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singletonList(device)));
		shadowOf(b).receiveResult(request, android.app.Activity.RESULT_OK, null);
		assertEquals(1, list.getAdapter().getCount());
		// a bond made elsewhere, before any dialog here, starts nothing
		app().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(app().myBlueTooth.isConnected());
	}

	@Test
	public void silentRecorderTimesOut() {
		FunctionSel f = Robolectric.buildActivity(FunctionSel.class).setup().get();
		BTChoice b = openDevices(f);
		tapRow((ListView) b.findViewById(R.id.listView1), 0);
		idleUntil(() -> "当前连接已成功！".equals(dialogMessage()));
		click(b, R.id.textView2);
		FunctionSel f2 = next(b, FunctionSel.class);
		click(f2, R.id.imageButton1);
		idleUntil(() -> "连接超时，请稍候再试！".equals(toast()));
	}

	@Test
	public void deviceClockIsSetOverBluetooth() {
		FunctionSel f = connected();
		click(f, R.id.imageButton5);
		Setting s = next(f, Setting.class);
		click(s, R.id.button4);
		assertEquals("设置成功！", toast());
		idleUntil(() -> recorder.clock != null);
		String now = android.text.format.DateFormat.format("yyyy-MM-dd kk:mm", System.currentTimeMillis()).toString();
		// Only the first 13 characters, date and hour, are compared, so a minute passing between
		// send and check does not fail the test.
		assertTrue(recorder.clock + " vs " + now, recorder.clock.startsWith(now.substring(0, 13)));
	}

	@Test
	public void deviceClockWithoutLinkOpensDeviceChoice() {
		Setting s = Robolectric.buildActivity(Setting.class).setup().get();
		click(s, R.id.button4);
		// Without a link, button4 opens device choice and sets b_Time2BT. With the adapter off, it
		// requests enabling instead.
		next(s, BTChoice.class);
		assertTrue(app().b_Time2BT);
		shadowOf(adapter).setEnabled(false);
		click(s, R.id.button4);
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(s).getNextStartedActivityForResult().intent.getAction());
	}

	private static byte[] samples(int... v) {
		// Packs each value as a little-endian 16-bit sample, the layout the parser reads.
		ByteBuffer b = ByteBuffer.allocate(v.length * 2).order(ByteOrder.LITTLE_ENDIAN);
		for (int x : v)
			b.putShort((short) x);
		return b.array();
	}

	@Test
	public void oneLeadParserSendsMaxOfFourRateEndAndRecords() throws Exception {
		Recorder h = new Recorder();
		ParseDataService p = new ParseDataService(h, app().bt_buffer, 0, "");
		p.Begin_DynaECG(1, "000010000000".toCharArray(), "SN1");
		// The value 0x200 is stored as bytes 0x00,0x02, so any stripping of zero padding must
		// leave sample data alone.
		byte[] data = samples(0x101, 0x301, 0x200, 0x151, 0xFFF, 0x111, 0x121, 0x131); // 0x200: a zero byte
		app().bt_buffer.add("AT+DATA=8\r\n".getBytes());
		app().bt_buffer.add(data);
		app().bt_buffer.add("AT+RTSD=65\r\nAT+SMEND\r\n".getBytes());
		idleUntil(() -> h.of(6).size() == 1);
		// Each group of four samples reports its maximum: 0x301 from the first group and 0xFFF
		// from the second. Each is scaled by /4095*2800/500, so 0xFFF gives 5.6.
		assertEquals(Arrays.asList(0x301 / 4095f * 2800f / 500f, 0xFFF / 4095f * 2800f / 500f), h.of(1));
		assertEquals(Arrays.asList("65"), h.of(0));
		p.stop();
		byte[] rcd = Files.readAllBytes(new File((String) h.of(4).get(0)).toPath());
		// The record is the 512-byte header followed by the raw sample bytes unchanged, and the
		// header begins with the serial passed to Begin_DynaECG.
		assertEquals(512 + data.length, rcd.length);
		assertArrayEquals(data, Arrays.copyOfRange(rcd, 512, rcd.length));
		assertEquals("SN1", new String(rcd, 0, 3));
	}

	@Test
	public void threeLeadParserSendsEachChannelsMaximum() {
		Recorder h = new Recorder();
		ParseDataService p = new ParseDataService(h, app().bt_buffer, 0, "");
		p.Begin_DynaECGn(3, 3, "111000000000".toCharArray(), "SN1");
		app().bt_buffer.add("AT+DATA=12\r\n".getBytes());
		// Samples are interleaved by channel. Channel 0 gets 0x101, 0x501, 0x111 and 0x121, with
		// maximum 0x501. Channel 1 gets 0x801, 0x201, 0x200 and 0x203, with maximum 0x801. Channel
		// 2 gets 0x301, 0x302, 0x303 and 0x401, with maximum 0x401.
		app().bt_buffer.add(samples(0x101, 0x801, 0x301, 0x501, 0x201, 0x302, 0x111, 0x200, 0x303, 0x121, 0x203, 0x401));
		idleUntil(() -> h.of(7).size() == 1);
		float k = 2800f / 500f / 4095f;
		assertArrayEquals(new float[] { 0x501 * k, 0x801 * k, 0x401 * k }, (float[]) h.of(7).get(0), 1e-6f);
		assertEquals(3, h.messages.get(h.messages.size() - 1).arg1);
		p.stop();
	}

	@Test
	public void leadSetupRepliesChooseTheMonitor() throws Exception {
		FunctionSel f = Robolectric.buildActivity(FunctionSel.class).setup().get();
		// mHandler is private, so it is read by reflection in order to post lead-setup replies
		// directly.
		java.lang.reflect.Field field = FunctionSel.class.getDeclaredField("mHandler");
		field.setAccessible(true);
		android.os.Handler handler = (android.os.Handler) field.get(f);
		// A 0: reply carrying two characters opens the three-lead monitor with the flag and count
		// asserted below. "ok:3" also opens it, while a bare "0" opens the one-lead monitor.
		handler.obtainMessage(5, "0:" + (char) 4 + (char) 6).sendToTarget();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent i = shadowOf(f).getNextStartedActivity();
		assertEquals(EcgMonitor_3Lead.class.getName(), i.getComponent().getClassName());
		assertEquals("110000001000", new String(i.getCharArrayExtra(FunctionSel.LEAD_FLAG)));
		assertEquals(3, i.getIntExtra(FunctionSel.LEAD_NUM, 0));
		handler.obtainMessage(5, "ok:3").sendToTarget();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(EcgMonitor_3Lead.class.getName(), shadowOf(f).getNextStartedActivity().getComponent().getClassName());
		handler.obtainMessage(5, "0").sendToTarget();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(EcgMonitor.class.getName(), shadowOf(f).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void plotBandsAndPointMapping() throws Exception {
		DrawAxis_3 three = new DrawAxis_3(app());
		three.SetPixel(400, 300);
		three.SetYRange(-1.5f, 2f);
		// For 400x300 pixels, DrawAxis_3 makes bands 75 high with tops at 32, 112 and 192. A value
		// above the range maps to 75 and a value below it maps to 0.
		assertEquals(Arrays.asList(75, 32, 112, 192), Arrays.asList(three.v1_h, three.v1_y, three.v3_y, three.v5_y));
		three.AddData(-0.75f);
		three.AddData(5f);
		three.AddData(-9f);
		assertEquals(Arrays.asList(38, 75, 0), three.pointDataY);
		// SetHeight runs on a daemon thread joined for up to five seconds, so a call that never
		// returns fails the assertion instead of hanging the run.
		Thread small = new Thread(() -> three.SetHeight(90)); // less than three one-grid bands
		small.setDaemon(true);
		small.start();
		small.join(5000);
		assertFalse(small.isAlive());

		DrawAxis one = new DrawAxis(app());
		one.SetPixel(400, 300);
		one.SetYRange(-1.5f, 2f);
		assertEquals(275, one.v1_h);
		assertEquals(12, one.v1_y);
		// y1_max becomes 4.0 rather than the 2 passed in. The mapping of 0 to 75 equals (0 + 1.5)
		// / 5.5 * 275, the value's share of the -1.5..4 span scaled to the height, and
		// out-of-range values clamp to 275 and 0.
		assertEquals(4.0f, one.y1_max, 0f);
		one.AddData(0f);
		one.AddData(10f);
		one.AddData(-5f);
		assertEquals(Arrays.asList(75, 275, 0), one.pointDataY);
		for (int i = 3; i < 350; i++)
			one.AddData(0f);
		// After 350 points have been added, SetDataState leaves pointDataY empty.
		one.SetDataState();
		assertEquals(0, one.pointDataY.size());
	}

	@Test
	public void heartRateTitleFollowsTheAlarmLimits() throws Exception {
		// A MyBlueTooth is placed in the app before the monitor is built, since the monitor is
		// opened here without the device screen.
		app().myBlueTooth = new MyBlueTooth(app(), null, app().bt_buffer);
		EcgMonitor m = Robolectric.buildActivity(EcgMonitor.class).setup().get();
		java.lang.reflect.Method show = EcgMonitor.class.getDeclaredMethod("ShowEcgTitle", int.class);
		show.setAccessible(true);
		TextView title = (TextView) m.findViewById(R.id.textView2);
		// With limits of 60 and 100, both ends count as normal: 59 is low and 101 is high, and
		// only the out-of-range cases take the Saffron colour.
		Object[][] cases = { { 59, "偏低", R.drawable.c9 }, { 60, "正常", R.drawable.g0 }, { 100, "正常", R.drawable.g0 },
				{ 101, "偏高", R.drawable.c1 } };
		for (Object[] c : cases) {
			show.invoke(m, c[0]);
			assertEquals(c[1], title.getText().toString());
			assertEquals(c[2], digit(m, R.id.imageView3));
			assertEquals(c[1].equals("正常") ? Color.BLACK : app().getResources().getColor(R.color.Saffron),
					title.getCurrentTextColor());
		}
		// With the upper check off, 150 counts as normal. The first digit image shows g1 for 150
		// and still shows g1 for 1000.
		app().ecg_maxflag = false;
		show.invoke(m, 150);
		assertEquals("正常", title.getText().toString());
		assertEquals(R.drawable.g1, digit(m, R.id.imageView1));
		show.invoke(m, 1000);
		assertEquals(R.drawable.g1, digit(m, R.id.imageView1));
		click(m, R.id.button2);
	}
}
