/*
 * Manages one Bluetooth RFCOMM connection to the recorder. connect opens the socket on its own
 * thread and starts a reader thread that copies each received chunk into the list given at
 * construction. Status goes through post to whichever handler was set last. SetHandler and post
 * synchronize on this object, so screens can swap handlers while the threads report. stop closes
 * the socket, which ends the reader's blocking read.
 */
package elrevan.Health365Mobile;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * SPP client of the ECG recorder. Every chunk read from the link is appended to the shared
 * buffer; the current handler gets BTChoice.MESSAGE_CONN_SUCCESS on connect, -1 when connecting
 * fails or the link is lost, and BTChoice.MESSAGE_CONN_BLUETOOTH after stop.
 */
public class MyBlueTooth {
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/**
	 * Replaced by SetHandler as screens change; while it is null, messages are dropped.
	 */
	private Handler mHandler;
	private final List<byte[]> buffer;
	private BluetoothSocket socket;
	private OutputStream out;
	/**
	 * volatile because the connect thread, the reader thread and callers of stop and isConnected
	 * all use it.
	 */
	private volatile boolean connected = false;

	public MyBlueTooth(Context context, Handler handler, List<byte[]> buffer) {
		this.mHandler = handler;
		this.buffer = buffer;
	}

	public synchronized void SetHandler(Handler handler) {
		mHandler = handler;
	}

	private synchronized void post(int what) {
		if (mHandler != null)
			mHandler.obtainMessage(what).sendToTarget();
	}

	public boolean isConnected() {
		return connected;
	}

	public void connect(final BluetoothDevice device) {
		new Thread("BTCONNECT") {
			public void run() {
				try {
					BluetoothSocket s = device.createRfcommSocketToServiceRecord(SPP_UUID);
					// Blocks until connected or failed, which is why connect runs it on its own
					// thread.
					s.connect();
					// Socket and stream are set before connected turns true and before the success
					// message, so a handler reacting to that message can already write.
					socket = s;
					out = s.getOutputStream();
					connected = true;
					new ReadThread(s.getInputStream()).start();
					post(BTChoice.MESSAGE_CONN_SUCCESS);
				} catch (Exception e) {
					CommFunction.SaveLog("蓝牙连接失败：" + e.getMessage(), 11);
					// -1 tells the handler that the connection attempt failed.
					post(-1);
				}
			}
		}.start();
	}

	public void write(byte[] bytes) {
		try {
			// Bytes are dropped without notice while no stream is open.
			if (out != null)
				out.write(bytes);
		} catch (IOException e) {
			CommFunction.SaveLog("蓝牙发送失败：" + e.getMessage(), 11);
		}
	}

	public void stop() {
		// Cleared before the close so the reader, woken by it, sees false and does not post -1.
		connected = false;
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
			CommFunction.SaveLog("蓝牙关闭失败：" + e.getMessage(), 11);
		}
		socket = null;
		out = null;
		// Posted even when no socket was open.
		post(BTChoice.MESSAGE_CONN_BLUETOOTH);
	}

	private class ReadThread extends Thread {
		private final InputStream in;

		ReadThread(InputStream in) {
			super("BTREAD");
			this.in = in;
		}

		public void run() {
			byte[] buf = new byte[1024];
			try {
				int n;
				// read returns -1 at end of stream, which ends the loop; each chunk is copied to
				// its exact length because buf is reused.
				while ((n = in.read(buf)) > 0) {
					// Locking the list itself lets a consumer drain it in a block synchronized on
					// the same list without losing chunks.
					synchronized (buffer) {
						buffer.add(Arrays.copyOf(buf, n));
					}
				}
			} catch (IOException e) {
				CommFunction.SaveLog("蓝牙读取中断：" + e.getMessage(), 11);
			}
			// Only an end while still connected is reported as a lost link.
			if (connected) {
				connected = false;
				post(-1);
			}
		}
	}
}
