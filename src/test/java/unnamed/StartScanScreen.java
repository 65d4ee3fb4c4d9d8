/*
 * Builds InfoCardOptions from system properties by reflection, launches the screen with them and
 * lets the main looper run briefly. It then prints each visible child of the root layout by
 * resource name, with its text or class, and renders the root into a PNG. Native graphics mode
 * makes the drawing real pixels, and the land qualifier gives a landscape layout.
 */
package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvalia.infocard.InfoCardActivity;
import com.zenvalia.infocard.InfoCardOptions;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (not one of the tests): starts InfoCardActivity under Robolectric
 * with an options Intent made from the system properties infocard.NAME, NAME being an
 * InfoCardOptions setter without its "set" (-Dinfocard.showWarningMessage=true
 * -Dinfocard.warningMessage=...), and infocard.showCustomLogo. It prints the screen's views and
 * draws the screen into target/scan-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "land")
public class StartScanScreen {

	@Test
	public void start() throws Exception {
		InfoCardOptions options = new InfoCardOptions();
		for (Method setter : InfoCardOptions.class.getMethods()) {
			String name = setter.getName();
			// setShowWarningMessage maps to infocard.showWarningMessage: the fourth character is
			// lower-cased and the rest kept. Methods that are not setters get null and are
			// skipped.
			String value = name.startsWith("set")
					? System.getProperty("infocard." + Character.toLowerCase(name.charAt(3)) + name.substring(4)) : null;
			if (value != null) {
				Class<?> type = setter.getParameterTypes()[0];
				// Only boolean and int parameters are converted; others get the String.
				// Boolean.valueOf gives false for anything but "true" in any case, and a malformed
				// int throws NumberFormatException.
				setter.invoke(options, type == boolean.class ? Boolean.valueOf(value)
						: type == int.class ? (Object) Integer.valueOf(value) : value);
			}
		}
		// Boolean.getBoolean is true only when that property equals "true", ignoring case.
		InfoCardActivity activity = ScanScreen.launch(options, Boolean.getBoolean("infocard.showCustomLogo")).get();
		// A short idle lets posted layout work run before the views are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));

		ViewGroup root = activity.mHelper.rootLayout;
		for (int i = 0; i < root.getChildCount(); i++) {
			View view = root.getChildAt(i);
			if (view.getVisibility() == View.VISIBLE) {
				// Each visible child needs an id, or getResourceEntryName throws
				// Resources.NotFoundException.
				System.out.println(activity.getResources().getResourceEntryName(view.getId()) + ": "
						+ (view instanceof TextView ? "\"" + ((TextView) view).getText() + "\"" : view.getClass().getSimpleName()));
			}
		}
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		// The path is relative to the working directory, and the target folder must already exist.
		try (FileOutputStream out = new FileOutputStream("target/scan-screen.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("drawn into target/scan-screen.png");
	}
}
