package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import talnonix.mobilelauncher.MainActivity;
import talnonix.mobilelauncher.OnlineUpdateActivity;

/**
 * The README's start command, not part of the app: starts the update server and device
 * stand-ins, launches MainActivity under Robolectric as Android's launcher does, prints what the
 * main screen and the first start's online update show, and saves screenshots under target/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FreshSocketShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		UpdateServer server = new UpdateServer().useAsProxy();
		GyroDevice.installDefinitions(new File(Environment.getExternalStorageDirectory(), "mobilelauncher/data"));
		new GyroDevice().bond();

		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		show("Main screen", main, "target/start.png");

		Intent update = shadowOf(main).getNextStartedActivity();
		OnlineUpdateActivity online = Robolectric.buildActivity(OnlineUpdateActivity.class, update).setup().get();
		for (int i = 0; i < 500 && ((TextView) online.findViewById(talnonix.mobilelauncher.R.id.lblUpdatesFound)).length() == 0; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		show("Online update", online, "target/start-onlineupdate.png");
		server.stop();
	}

	private static void show(String title, Activity activity, String png) throws Exception {
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + title);
		print(root);
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("(screenshot: " + png + ")");
	}

	private static void print(View view) {
		if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0) {
			System.out.println("  " + ((TextView) view).getText().toString().trim());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
