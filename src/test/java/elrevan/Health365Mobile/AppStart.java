/*
 * Starts an in-process HealthServer, grants the storage permissions and brings up the launcher
 * screen FunctionSel under Robolectric with native graphics, so drawing produces real pixels. It
 * then prints the label of each visible button in the window's view tree. Next it lays the tree
 * out at 480x800, draws it into a bitmap and writes target/start.png. The server is stopped as the
 * last step.
 */
package elrevan.Health365Mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.HealthServer;

/**
 * The start command (see README): starts the server stand-ins and the launcher activity
 * FunctionSel under Robolectric, the app's host here; prints the visible buttons and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		// the servers' stand-ins (stubs/), in-process
		HealthServer server = new HealthServer(null, null).start();
		// the host's part: the permissions a user grants on the phone
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
		// setup() runs create, start, resume and visible, so the screen's views exist before the
		// tree is walked.
		Activity activity = Robolectric.buildActivity(FunctionSel.class).setup().get();
		View root = activity.getWindow().getDecorView();
		printButtons(root);
		// EXACTLY specs force the decor view to 480x800 whatever its content asks for. Measure and
		// then layout must come before draw, or the views keep zero size and nothing is drawn.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		// The bitmap has the same size as the layout, so the whole laid-out screen fits the
		// canvas.
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality value 100 is ignored.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
		server.stop();
	}

	/**
	 * Depth-first walk that returns at any view that is not VISIBLE, so a hidden container hides
	 * its whole subtree even when its children are visible. ImageButton does not extend Button, so
	 * it is matched separately and reported by its content description, since it has no text.
	 */
	private static void printButtons(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof Button)
			System.out.println("Button: " + ((Button) view).getText());
		else if (view instanceof ImageButton)
			System.out.println("Button: " + view.getContentDescription());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printButtons(((ViewGroup) view).getChildAt(i));
	}
}
