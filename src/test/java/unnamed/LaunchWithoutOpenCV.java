/*
 * Checks that loading InfoCardActivity without OpenCV's native library ends in an error instead of
 * blocking. The load runs on its own thread so the test can stop waiting after 30 seconds. The
 * test then follows the cause chain to an UnsatisfiedLinkError whose message names OpenCVLoader.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenvalia.infocard.InfoCardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Launches the scan screen on a device that lacks OpenCV's native library. Its own Surefire
 * execution runs it, with an LD_LIBRARY_PATH that holds no libopencv_java4.so.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchWithoutOpenCV {

	@Test
	public void launchFailsInsteadOfHanging() throws InterruptedException {
		// A one-element array lets the anonymous Runnable hand its throwable back; the isAlive
		// check below, once it sees the thread ended, makes that write visible here.
		final Throwable[] failure = new Throwable[1];
		Thread launch = new Thread(new Runnable() {
			public void run() {
				try {
					// the class that the launch loads and makes an instance of
					Class.forName(InfoCardActivity.class.getName(), true, getClass().getClassLoader());
				} catch (Throwable e) {
					failure[0] = e;
				}
			}
		});
		// A daemon thread, so a launch that does hang cannot keep the JVM from exiting after the
		// test fails.
		launch.setDaemon(true);
		launch.start();
		launch.join(30000);

		assertFalse("the launch hangs", launch.isAlive());
		Throwable cause = failure[0];
		// The link error may arrive directly or as a cause, so the chain is walked. When nothing
		// was thrown, cause stays null and the assert fails with the message "null".
		while (cause != null && !(cause instanceof UnsatisfiedLinkError)) {
			cause = cause.getCause();
		}
		assertTrue(String.valueOf(failure[0]), cause != null && cause.getMessage().contains("OpenCVLoader"));
	}
}
