package elrevan.Health365Mobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Helpers shared by the tests: waiting on the app's threads, dialogs, files. */
class TestSupport {
	/** Runs the main looper until the condition holds (the app's threads post to it). */
	static void idleUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			assertTrue("timed out waiting", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static AlertDialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d instanceof AlertDialog ? (AlertDialog) d : null;
	}

	static String dialogMessage() {
		AlertDialog d = dialog();
		return d == null ? null : ((TextView) d.findViewById(android.R.id.message)).getText().toString();
	}

	static void clickDialog(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks a date in the open date dialog (month from 0, as DatePicker counts). */
	static void pickDate(int year, int month, int day) {
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		d.updateDate(year, month, day);
		clickDialog(DialogInterface.BUTTON_POSITIVE);
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void setText(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Starts the activity that the given one started last, as Android would. */
	static <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertTrue("no activity started", i != null);
		assertTrue("started " + i.getComponent(), i.getComponent().getClassName().equals(cls.getName()));
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	/** Starts the app with a saved auto-login (password 123456) and waits until it is logged in. */
	static FunctionSel loggedIn(String code) {
		CommFunction.SaveUserLoginInfo(CommFunction.elrevanPath, code, "123456", true, true);
		FunctionSel f = Robolectric.buildActivity(FunctionSel.class).setup().get();
		idleUntil(() -> app().b_login);
		return f;
	}

	static MyApplication app() {
		return (MyApplication) RuntimeEnvironment.getApplication();
	}

	/** A fresh app folder for every test. */
	static void clearAppFolder() {
		delete(new File(CommFunction.elrevanPath));
	}

	static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				delete(c);
		f.delete();
	}

	/** Collects what a ParseDataService posts. */
	static class Recorder extends Handler {
		final List<Message> messages = new ArrayList<>();

		Recorder() {
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			messages.add(Message.obtain(msg));
		}

		List<Object> of(int what) {
			List<Object> r = new ArrayList<>();
			for (Message m : messages)
				if (m.what == what)
					r.add(m.obj);
			return r;
		}
	}
}
