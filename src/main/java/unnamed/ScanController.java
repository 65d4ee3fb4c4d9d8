/*
 * Holds what one scan screen shares between the UI thread, the frame worker and the finishing and
 * licence tasks, and carries the activity's lifecycle. create reads the options from the intent,
 * inflates the layout by resource name, shows or hides the optional views, creates the native
 * engine and posts the licence check, the orientation setup and the timeout. resume and pause open
 * and release the camera, with resultHandler as its frame callback. destroy cancels the timeout,
 * disables the orientation listener and frees the engine under frameSemaphore. The frame vectors
 * grow over the scan and are read when it finishes.
 */
package unnamed;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvalia.infocard.CreditCardInfo;
import com.zenvalia.infocard.HelperTwo;
import com.zenvalia.infocard.InfoCardActivity;
import com.zenvalia.infocard.InfoCardActivity.OCRResult;
import com.zenvalia.infocard.InfoCardOptions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Semaphore;

/**
 * All scan state of an InfoCardActivity: the options, the screen's views, the camera, the frames
 * read so far and the result. The activity forwards its lifecycle here.
 */
public final class ScanController {

	/** Width over height of an ID-1 payment card (85.60 mm by 53.98 mm). */
	static final double CARD_ASPECT = 85.60 / 53.98;

	/** Connect and read timeout of a licence request. */
	static final int REQUEST_TIMEOUT_MS = 15000;

	final InfoCardActivity activity;
	InfoCardOptions options;
	public final CreditCardInfo scanResult;

	/**
	 * Every runnable here is posted on this handler; the frame worker posts its view updates
	 * through it and never touches views itself.
	 */
	final Handler handler;
	final Object focusLock;
	/**
	 * Held by each frame read and by destroy, so the engine is never freed during a read.
	 */
	final Semaphore frameSemaphore;
	/**
	 * Held while a frame adds to the result vectors below.
	 */
	final Semaphore resultSemaphore;
	final Semaphore licenseLock;

	final SetSecondaryTextRunnable setSecondaryTextRunnable;
	final VisibilityUpdateRunnable visibilityUpdateRunnable;
	final FocusAdjustRunnable focusAdjustRunnable;
	final UpdateTextRunnable updateTextRunnable;
	final ManualEntryClickListener manualEntryListener = new ManualEntryClickListener(this);
	/** Ends the scan with the empty manual-entry result once timeOutInSecs have passed. */
	final Runnable timeoutRunnable = new Runnable() {
		public void run() {
			// onClick receives manualEntryButton as it stands, which is null when the options hide
			// manual entry.
			manualEntryListener.onClick(manualEntryButton);
		}
	};

	/**
	 * Created with the controller so it exists before create registers it as the preview surface's
	 * callback.
	 */
	final CameraController focusController = new CameraController(this);
	final ResultHandler resultHandler;
	OrientationRotator orientationRotator;
	/** The native recognition engine (HelperTwo.nativeC). */
	long engine;

	// views of the scan screen; the optional ones stay null when the options hide them
	FrameLayout rootLayout;
	OverlayView overlayView;
	TextView mainText, guideText, statusText, secondaryText, gestureText;
	Button manualEntryButton;

	String statusString, secondaryString;
	/**
	 * Screen density, the scale from dp to pixels.
	 */
	float displayScale;
	/**
	 * True for small and normal screen size classes.
	 */
	boolean compactText;
	/**
	 * Starts at 1; readFront hands the engine whether it is odd.
	 */
	int orientationIndex = 1;
	int rotationFrom, rotationTo;
	RotateAnimation statusAnimation;
	/** The card area in preview coordinates: x, y, width, height. */
	int[] focusCoords = new int[4];

	// licence state; LicenseCheckTask and LicenseDecodeTask hold licenseLock while they run
	final boolean useLicense = true;
	boolean licenseValid, renewalNotice;
	String licenseMessage, licenseTitle;

	// what the frames read: set under resultSemaphore, read by ScanFinishTask
	boolean resultReady;
	ScanFinishTask pendingResult;
	/**
	 * One element per nativeORD call, holding that frame's digit reads; readFront uses the last.
	 */
	final Vector<Vector<StringBuffer>> cardFrames = new Vector<Vector<StringBuffer>>();
	final Vector<Integer> cardDigits = new Vector<Integer>();
	/**
	 * 16 until readFront sees a leading 3, then 15.
	 */
	int maxDigits = 16;
	/**
	 * One element per front frame with an expiry, added to the Visa or the Amex lists by the type
	 * voted so far.
	 */
	final Vector<Vector<OCRResult>> visaFrames = new Vector<Vector<OCRResult>>();
	final Vector<Vector<OCRResult>> amexFrames = new Vector<Vector<OCRResult>>();
	final Vector<Double> visaScores = new Vector<Double>();
	final Vector<Double> amexScores = new Vector<Double>();
	final Vector<Vector<String>> visaResults = new Vector<Vector<String>>();
	final Vector<Vector<String>> amexResults = new Vector<Vector<String>>();
	final Vector<Vector<OCRResult>> cvvFrames = new Vector<Vector<OCRResult>>();
	/**
	 * Set only when a scan ends, and null unless the options ask for an image.
	 */
	Bitmap blurredCardImage;

	/**
	 * The locks, semaphores and runnables come from the caller, so the activity and this
	 * controller share the same instances.
	 */
	public ScanController(InfoCardActivity activity, String statusString, Object focusLock,
			Semaphore frameSemaphore, Semaphore resultSemaphore, String secondaryString,
			CreditCardInfo scanResult, SetSecondaryTextRunnable setSecondaryTextRunnable,
			String licenseMessage, String licenseTitle, Semaphore licenseLock,
			VisibilityUpdateRunnable visibilityUpdateRunnable, FocusAdjustRunnable focusAdjustRunnable,
			UpdateTextRunnable updateTextRunnable, Handler handler) {
		this.activity = activity;
		this.statusString = statusString;
		this.focusLock = focusLock;
		this.frameSemaphore = frameSemaphore;
		this.resultSemaphore = resultSemaphore;
		this.secondaryString = secondaryString;
		this.scanResult = scanResult;
		this.setSecondaryTextRunnable = setSecondaryTextRunnable;
		this.licenseMessage = licenseMessage;
		this.licenseTitle = licenseTitle;
		this.licenseLock = licenseLock;
		this.visibilityUpdateRunnable = visibilityUpdateRunnable;
		this.focusAdjustRunnable = focusAdjustRunnable;
		this.updateTextRunnable = updateTextRunnable;
		this.handler = handler;
		this.resultHandler = new ResultHandler(activity);
	}

	/**
	 * The card template: centred in the preview, four fifths of its width, with the card's
	 * aspect ratio. Returns x, y, width, height.
	 */
	static int[] cardArea(int width, int height) {
		// Example: a 640x480 preview gives w 512 and h = 512/1.5858 = 322, so {64, 79, 512, 322}.
		// On a 640x300 preview the height caps h at 300 and y becomes 0.
		int w = width * 4 / 5;
		int h = Math.min(height, (int) (w / CARD_ASPECT));
		return new int[] { (width - w) / 2, (height - h) / 2, w, h };
	}

	public void create() {
		// Must come before any resourceId call, which looks names up under this package.
		InfoCardActivity.PACKAGE_NAME = activity.getPackageName();
		Intent intent = activity.getIntent();
		options = intent.getParcelableExtra(InfoCardActivity.INFOCARD_OPTIONS);
		// A missing extra falls back to default options, so options is never null after create.
		if (options == null) {
			options = new InfoCardOptions();
		}
		displayScale = activity.getResources().getDisplayMetrics().density;
		compactText = (activity.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) < Configuration.SCREENLAYOUT_SIZE_LARGE;

		activity.setContentView(resourceId("layout", "infocard_scan"));
		rootLayout = (FrameLayout) view("infocard_root");
		overlayView = (OverlayView) view("infocard_overlay");
		((SurfaceView) view("infocard_preview")).getHolder().addCallback(focusController);
		mainText = (TextView) view("infocard_main_text");
		mainText.setText(options.getGuideMessage());
		// shown returns null for hidden views, so these fields are null exactly when their option
		// is off.
		guideText = (TextView) shown("infocard_guide_text", options.isShowWarningMessage());
		if (guideText != null) {
			guideText.setText(options.getWarningMessage());
		}
		statusText = (TextView) shown("infocard_status_text", options.isShowCounter());
		if (statusText != null) {
			statusText.setText("0");
		}
		secondaryText = (TextView) shown("infocard_secondary_text", options.isShowCurrentResult());
		manualEntryButton = (Button) shown("infocard_manual_entry", options.isManualEntryEnabled());
		if (manualEntryButton != null) {
			manualEntryButton.setText(options.getManualEntryBtnText());
			manualEntryButton.setOnClickListener(manualEntryListener);
		}
		// The logo depends on its own intent extra rather than on the options.
		ImageView logo = (ImageView) shown("infocard_logo",
				intent.getBooleanExtra(InfoCardActivity.INFOCARD_OPTION_CUSTOM_LOGO, false));
		if (logo != null) {
			logo.setImageResource(resourceId("drawable", "infocard_logo"));
		}

		// The engine is made here in onCreate, before resume opens the camera and frames start
		// reaching it.
		engine = HelperTwo.nativeC(true);
		HelperTwo.nativeI(engine, true);
		new LicenseCheckTask(activity).execute();
		handler.post(new OrientationSetupTask(this));
		// Multiplying by 1000L keeps large timeouts from overflowing int; 2 s posts the timeout
		// after 2000 ms.
		handler.postDelayed(timeoutRunnable, options.getTimeOutInSecs() * 1000L);
	}

	public void resume() {
		focusController.open(resultHandler);
	}

	public void pause() {
		focusController.release();
	}

	public void destroy() {
		handler.removeCallbacks(timeoutRunnable);
		if (orientationRotator != null) {
			orientationRotator.disable();
		}
		// no frame is read once the engine is gone
		frameSemaphore.acquireUninterruptibly();
		// A frame read still queued then returns at its resultReady check before touching the
		// freed engine.
		resultReady = true;
		HelperTwo.nativeD(engine);
		frameSemaphore.release();
		// The worker runs what is already queued, then stops.
		resultHandler.shutdown();
	}

	/**
	 * POSTs params form-encoded to url. Returns the response body, or "-1" when the request
	 * fails or the server does not answer 200.
	 */
	public String sendRequest(String url, HashMap<String, String> params) {
		try {
			StringBuilder form = new StringBuilder();
			// Parameters come in HashMap order, so their order in the body is not fixed.
			for (Map.Entry<String, String> param : params.entrySet()) {
				if (form.length() > 0) {
					form.append('&');
				}
				form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(param.getValue(), "UTF-8"));
			}
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(REQUEST_TIMEOUT_MS);
			connection.setReadTimeout(REQUEST_TIMEOUT_MS);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			// For any other status the body is never read.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return "-1";
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;) {
				body.write(buffer, 0, n);
			}
			in.close();
			return body.toString("UTF-8");
		} catch (IOException e) {
			Log.w("InfoCard", "Licence request failed: " + e);
			return "-1";
		}
	}

	private int resourceId(String type, String name) {
		return activity.getResourceIdByName(InfoCardActivity.PACKAGE_NAME, type, name);
	}

	private View view(String name) {
		return activity.findViewById(resourceId("id", name));
	}

	/** Shows or hides the named view; returns it when shown, else null. */
	private View shown(String name, boolean show) {
		View view = view(name);
		// The named view must exist in the layout, or view returns null and this call throws.
		view.setVisibility(show ? View.VISIBLE : View.GONE);
		return show ? view : null;
	}
}
