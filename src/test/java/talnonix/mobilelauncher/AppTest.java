package talnonix.mobilelauncher;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import stubs.FreshSocketShadow;
import stubs.GyroDevice;
import stubs.UpdateServer;
import talnonix.mobilelauncher.communication.factory.MessageFactory;
import talnonix.mobilelauncher.ui.DialogManager;
import talnonix.mobilelauncher.ui.LocaleManager;
import talnonix.mobilelauncher.util.ResourceUtil;

/** Shared set-up of the tests: fresh singletons, the saved settings, and waiting on the UI thread. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FreshSocketShadow.class)
public abstract class AppTest {
	protected File dataDir;
	protected UpdateServer server;
	private final List<ActivityController<DialogManagerActivity>> pages = new ArrayList<ActivityController<DialogManagerActivity>>();

	/**
	 * Static singletons would carry state from one test into the next, so each is cleared first.
	 */
	@Before
	public void resetApp() {
		ReflectionHelpers.setStaticField(WingstabiDevice.class, "instance", null);
		ReflectionHelpers.setStaticField(ResourceUtil.class, "strings", null);
		ReflectionHelpers.setStaticField(LocaleManager.class, "instance", null);
		ReflectionHelpers.setStaticField(MessageFactory.class, "instance", null);
		ReflectionHelpers.setStaticField(DialogManager.class, "instance", null);
		ApplicationData.developmentEnable = false;
		// Clears the recorded sockets so each test sees only its own.
		FreshSocketShadow.CREATED.clear();
		dataDir = new File(Environment.getExternalStorageDirectory(), "mobilelauncher/data");
		// Written before any screen starts, so the screen reads it on start.
		prefs().edit().putBoolean("INITIAL_UPDATE_DONE", true).commit();
	}

	/** Pages stop polling the device, and the update server stops, when the test ends. */
	@After
	public void stopPagesAndServer() throws Exception {
		if (server != null) {
			server.stop();
		}
		// Cleared so these system properties do not carry into the next test.
		System.clearProperty("https.proxyHost");
		System.clearProperty("https.proxyPort");
		// Pausing a page stops its polling. Pages that are already finishing are left alone.
		for (ActivityController<DialogManagerActivity> page : pages) {
			if (!page.get().isFinishing()) {
				page.pause();
			}
		}
		// Gives threads that are still running a moment to end before the next reset.
		Thread.sleep(50);
	}

	/** Opens the page that the given screen started last. */
	protected DialogManagerActivity openPage(Activity from) {
		// getNextStartedActivity consumes the intent, so each started page can be opened only
		// once.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(DialogManagerActivity.class.getName(), intent.getComponent().getClassName());
		// setup() takes the page through create, start and resume, as a real start would.
		ActivityController<DialogManagerActivity> page = Robolectric.buildActivity(DialogManagerActivity.class, intent).setup();
		pages.add(page);
		return page.get();
	}

	/** Opens a page from a button of the given screen. */
	protected DialogManagerActivity openPage(Activity from, String button) {
		findText(from.getWindow().getDecorView(), button).performClick();
		return openPage(from);
	}

	protected static android.content.SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("MULTIPLEX Launcher", Context.MODE_PRIVATE);
	}

	/** Runs the UI thread until the condition holds; background threads post to it. */
	protected static void waitFor(BooleanSupplier condition) {
		// Gives up after 10 seconds. idle() runs the tasks posted to the UI thread, and the sleep
		// lets background threads move on.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** A bonded, saved stand-in device with its definitions in the data folder. */
	protected GyroDevice device() throws Exception {
		GyroDevice.installDefinitions(dataDir);
		prefs().edit().putString("BTDEVICE", GyroDevice.ADDRESS).putString("BTDEVICE_NAME", GyroDevice.NAME + " ").commit();
		return new GyroDevice().bond();
	}

	protected static MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Starts the main screen and connects to the stand-in through the header icon. */
	protected static MainActivity connected() {
		MainActivity main = start();
		touch(main.findViewById(R.id.connect_icon));
		waitFor(() -> findText(main.getWindow().getDecorView(), "Live status") != null);
		return main;
	}

	/** A user's tap: down, then up, so that isPressed() holds when the click arrives. */
	protected static void touch(View view) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	protected static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		for (TextView text : all(view, TextView.class)) {
			texts.add(text.getText().toString().trim());
		}
		return texts;
	}

	/** The shown text view whose text, trimmed, starts with the given text. */
	protected static TextView findText(View view, String text) {
		for (TextView found : all(view, TextView.class)) {
			if (found.getText().toString().trim().startsWith(text)) {
				return found;
			}
		}
		return null;
	}

	/** The shown views of a type, in layout order. */
	@SuppressWarnings("unchecked")
	public static <T> List<T> all(View view, Class<T> type) {
		List<T> found = new ArrayList<T>();
		// isShown is false when any ancestor is hidden, so hidden subtrees add nothing to the
		// list.
		if (type.isInstance(view) && view.isShown()) {
			found.add((T) view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				found.addAll(all(((ViewGroup) view).getChildAt(i), type));
			}
		}
		return found;
	}

	/**
	 * Checked exceptions are turned into AssertionError so that value() can be used inside waitFor
	 * lambdas.
	 */
	protected static long value(String name) {
		try {
			return WingstabiDevice.getInstance().getLongValue(name);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
