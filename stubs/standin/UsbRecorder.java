/*
 * STAND-IN for the ECG recorder attached over USB as a mass-storage device (a device, not
 * rebuilt). Connection is a Robolectric shadow of UsbDeviceConnection (registered in
 * robolectric.properties) that answers libaums' bulk-only transport: the control transfer for
 * the max LUN, then command block wrappers for INQUIRY, TEST UNIT READY, READ CAPACITY(10),
 * READ(10), WRITE(10) and REQUEST SENSE, with data and status wrappers, served from a FAT32 disk
 * image file. device() and attach() do the host's part: a UsbDevice with one mass-storage
 * interface and a bulk IN and OUT endpoint in the UsbManager, with permission, and the
 * ACTION_USB_DEVICE_ATTACHED broadcast.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public class UsbRecorder {
	/** The disk image that the attached recorder serves. */
	public static volatile File image;

	/** Makes a FAT32 disk image with Debian's dosfstools. */
	public static File makeImage(File dir) throws Exception {
		File img = new File(dir, "recorder.img");
		run("mkfs.fat", "-F", "32", "-s", "1", "-C", img.getPath(), "34000");
		return img;
	}

	/** Runs a command (mtools, dosfstools) and returns its output. */
	public static String run(String... cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
		if (p.waitFor() != 0)
			throw new IOException(String.join(" ", cmd) + ": " + out);
		return out;
	}

	/** A USB device with one mass-storage interface (class 8, subclass 6, protocol 80). */
	public static UsbDevice device() {
		UsbInterface intf = new UsbInterface(0, 0, "storage", UsbConstants.USB_CLASS_MASS_STORAGE, 6, 80);
		intf.setEndpoints(new UsbEndpoint[] { new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
				new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0) });
		UsbConfiguration config = new UsbConfiguration(1, "config", 0, 100);
		config.setInterfaces(new UsbInterface[] { intf });
		return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 0, 0, 0, "Health365", "ECG recorder",
				"1.0", new UsbConfiguration[] { config }, "0001", false, false, false, false, false)
				.build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return "0001";
					}
				});
	}

	/** Plugs the recorder in: listed by the UsbManager with permission, then the attach broadcast. */
	public static UsbDevice attach(Context context, File img) {
		image = img;
		UsbDevice device = device();
		shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
		// a delivered broadcast carries its own copy of the action string, as from the system
		context.sendBroadcast(new Intent(new String(UsbManager.ACTION_USB_DEVICE_ATTACHED)).putExtra(UsbManager.EXTRA_DEVICE, device));
		return device;
	}

	@Implements(UsbDeviceConnection.class)
	public static class Connection {
		private static final int BLOCK = 512;
		private byte[] dataIn = new byte[0];
		private int dataPos;
		private byte[] status;
		private long writePos;
		private int writeLeft;
		private int tag;

		@Implementation
		protected boolean claimInterface(UsbInterface intf, boolean force) {
			return true;
		}

		@Implementation
		protected boolean releaseInterface(UsbInterface intf) {
			return true;
		}

		@Implementation
		protected void close() {
		}

		/** GET MAX LUN: one logical unit. */
		@Implementation
		protected int controlTransfer(int type, int request, int value, int index, byte[] buffer, int length, int timeout) {
			if (buffer != null && length > 0)
				buffer[0] = 0;
			return Math.min(1, length);
		}

		@Implementation
		protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
			return bulkTransfer(endpoint, buffer, 0, length, timeout);
		}

		@Implementation
		protected synchronized int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
			try {
				return endpoint.getDirection() == UsbConstants.USB_DIR_IN ? in(buffer, offset, length) : out(buffer, offset, length);
			} catch (IOException e) {
				return -1;
			}
		}

		private int in(byte[] buffer, int offset, int length) {
			if (dataPos < dataIn.length) {
				int n = Math.min(length, dataIn.length - dataPos);
				System.arraycopy(dataIn, dataPos, buffer, offset, n);
				dataPos += n;
				return n;
			}
			if (status == null)
				return -1;
			int n = Math.min(length, status.length);
			System.arraycopy(status, 0, buffer, offset, n);
			status = null;
			return n;
		}

		private int out(byte[] buffer, int offset, int length) throws IOException {
			if (writeLeft > 0) {
				int n = Math.min(length, writeLeft);
				try (RandomAccessFile f = new RandomAccessFile(image, "rw")) {
					f.seek(writePos);
					f.write(buffer, offset, n);
				}
				writePos += n;
				writeLeft -= n;
				if (writeLeft == 0)
					status = status(0, 0);
				return n;
			}
			ByteBuffer cbw = ByteBuffer.wrap(buffer, offset, length).slice().order(ByteOrder.LITTLE_ENDIAN);
			if (length < 31 || cbw.getInt(0) != 0x43425355)
				return -1;
			tag = cbw.getInt(4);
			int transferLength = cbw.getInt(8);
			ByteBuffer cb = ByteBuffer.wrap(buffer, offset + 15, 16).slice().order(ByteOrder.BIG_ENDIAN);
			long lba = cb.getInt(2) & 0xFFFFFFFFL;
			int blocks = cb.getShort(7) & 0xFFFF;
			dataIn = new byte[0];
			dataPos = 0;
			int result = 0;
			switch (cb.get(0) & 0xFF) {
			case 0x12: // INQUIRY: direct-access, removable
				dataIn = new byte[36];
				dataIn[1] = (byte) 0x80;
				dataIn[4] = 31;
				System.arraycopy("ELREVAN ECG RECORDER    1.0 ".getBytes("US-ASCII"), 0, dataIn, 8, 28);
				break;
			case 0x00: // TEST UNIT READY
				break;
			case 0x25: // READ CAPACITY(10): last block, block size
				dataIn = ByteBuffer.allocate(8).putInt((int) (image.length() / BLOCK - 1)).putInt(BLOCK).array();
				break;
			case 0x28: // READ(10)
				dataIn = new byte[blocks * BLOCK];
				try (RandomAccessFile f = new RandomAccessFile(image, "r")) {
					f.seek(lba * BLOCK);
					f.readFully(dataIn);
				}
				break;
			case 0x2A: // WRITE(10): the data follows in OUT transfers
				writePos = lba * BLOCK;
				writeLeft = blocks * BLOCK;
				return length;
			case 0x03: // REQUEST SENSE: no sense
				dataIn = new byte[18];
				dataIn[0] = 0x70;
				dataIn[7] = 10;
				break;
			default:
				result = 1;
			}
			if (dataIn.length > transferLength)
				dataIn = java.util.Arrays.copyOf(dataIn, transferLength);
			status = status(transferLength - dataIn.length, result);
			return length;
		}

		private byte[] status(int residue, int result) {
			return ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN).putInt(0x53425355).putInt(tag).putInt(residue)
					.put((byte) result).array();
		}
	}
}
