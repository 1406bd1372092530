/*
 * STAND-IN for the ECG recorder on the far end of the Bluetooth SPP link (a device, not rebuilt).
 * Under Robolectric the app's RFCOMM socket is a ShadowBluetoothSocket; this thread sits on the
 * other end of its pipes: it reads what the app writes (getOutputStreamSink) and answers on what
 * the app reads (getInputStreamFeeder). It answers AT+DCSN, AT+SMTP=0, AT+SMRS/AT+SMST (a sample
 * stream computed from a heart-beat waveform), AT+SMSP and AT+CCLK.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class EcgRecorder extends Thread {
	public static final int SAMPLE_RATE = 250;
	public static final int SAMPLES_PER_BLOCK = 50; // per channel

	public final String serial;
	/** 1 for a one-lead recorder, 3 for a three-lead one. */
	public volatile int leads = 1;
	/** The heart rate it reports and beats at. */
	public volatile int heartRate = 72;
	/** Set by AT+CCLK. */
	public volatile String clock;
	/** Every command line received, in order. */
	public final java.util.List<String> commands = new java.util.concurrent.CopyOnWriteArrayList<>();

	private final InputStream fromApp;
	private final OutputStream toApp;
	private volatile boolean running = true;
	private boolean streaming = false;
	private long sample = 0;

	/** Takes the other end of the device's RFCOMM socket, the one the app connects. */
	public EcgRecorder(BluetoothDevice device, String serial) throws IOException {
		super("standin-ecg-recorder");
		setDaemon(true);
		BluetoothSocket socket = device.createRfcommSocketToServiceRecord(
				UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		fromApp = shadowOf(socket).getOutputStreamSink();
		toApp = shadowOf(socket).getInputStreamFeeder();
		this.serial = serial;
	}

	/** Ends the thread and the stream that the app reads. */
	public void shutdown() {
		running = false;
	}

	@Override
	public void run() {
		StringBuilder line = new StringBuilder();
		try {
			while (running) {
				// all writes come from this thread, which lives as long as the link
				if (fromApp.available() > 0) {
					char c = (char) fromApp.read();
					line.append(c);
					if (c == '\n') {
						command(line.toString().trim());
						line.setLength(0);
					}
				} else if (streaming) {
					// a block goes out once it has been sampled
					Thread.sleep(1000L * SAMPLES_PER_BLOCK / SAMPLE_RATE);
					block();
				} else {
					Thread.sleep(5);
				}
			}
			toApp.close();
		} catch (Exception e) {
			// link closed by the app
		}
	}

	private void command(String cmd) throws IOException {
		commands.add(cmd);
		if (cmd.equals("AT+DCSN")) {
			send("+DCSN:" + serial + "\r\n");
		} else if (cmd.equals("AT+SMTP=0")) {
			if (leads == 1) {
				send("**ok\r\n");
			} else {
				// flag bytes: bit 2<<i of the second one turns on lead i; the first byte only
				// carries bit 0 so that it is never a zero byte
				int ex = 0;
				for (int i = 0; i < leads; i++)
					ex |= 2 << i;
				toApp.write(new byte[] { '*', '*', 'o', 'k', ':', 1, (byte) ex, '\r', '\n' });
				toApp.flush();
			}
		} else if (cmd.equals("AT+SMST")) {
			streaming = true;
		} else if (cmd.equals("AT+SMSP")) {
			streaming = false;
		} else if (cmd.startsWith("AT+CCLK=")) {
			clock = cmd.substring(8);
		}
	}

	private void send(String s) throws IOException {
		toApp.write(s.getBytes("US-ASCII"));
		toApp.flush();
	}

	/** One block: AT+DATA=n, n little-endian 12-bit samples channel by channel, then the rate. */
	private void block() throws IOException {
		int n = SAMPLES_PER_BLOCK * leads;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(("AT+DATA=" + n + "\r\n").getBytes("US-ASCII"));
		for (int k = 0; k < SAMPLES_PER_BLOCK; k++, sample++)
			for (int ch = 0; ch < leads; ch++) {
				int v = value(sample, ch);
				out.write(v & 0xFF);
				out.write(v >> 8);
			}
		out.write(("AT+RTSD=" + heartRate + "\r\n").getBytes("US-ASCII"));
		toApp.write(out.toByteArray());
		toApp.flush();
	}

	/**
	 * A beat every 60/heartRate seconds: an R peak and a T wave on a baseline, smaller on the
	 * later channels. Kept within 0x101..0xFFF with no zero low byte, so the stream never holds a
	 * zero byte or "AT", which the app's parser treats as markers.
	 */
	public static int value(long sample, int ch, int heartRate) {
		double t = (sample % (SAMPLE_RATE * 60 / heartRate)) / (double) SAMPLE_RATE;
		double mv = 1.2 * Math.exp(-Math.pow((t - 0.2) / 0.012, 2)) + 0.3 * Math.exp(-Math.pow((t - 0.45) / 0.05, 2));
		int v = 1800 + (int) (mv * 1400 / (ch + 1));
		v = Math.max(0x101, Math.min(0xFFF, v));
		return (v & 0xFF) == 0 ? v + 1 : v;
	}

	private int value(long sample, int ch) {
		return value(sample, ch, heartRate);
	}
}
