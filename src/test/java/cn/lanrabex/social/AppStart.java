/*
 * Starts Backend and CinServer, reports a connected Wi-Fi network, then launches the app's launch
 * activity under Robolectric and follows the activities it starts, up to eight screens. For each
 * screen it lets the main looper and background threads run, gathers the visible texts through
 * collectTexts and prints them. When the window has a size, it draws the decor view into a PNG
 * file.
 */
package cn.lanrabex.social;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import stubs.backend.Backend;
import stubs.cin.CinServer;

/**
 * The start command (README): starts the stand-in servers, then the app from its manifest
 * (GDApplication and the launcher activity) under Robolectric, follows each activity the app starts,
 * prints each screen's class and texts and saves a screenshot of it under target/screens/.
 * Not a test: its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		Backend.start();
		CinServer.start(CinServer.PORT, CinServer.HTTP_PORT);
		// The machine's network, as a device reports it (Wi-Fi)
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// Set by reflection so that getTypeName() on this network returns WIFI, as it would on a
		// device.
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
		// The launcher intent from the manifest; if it is null, the loop does not run and no
		// screen is taken.
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		File dir = new File("target/screens");
		dir.mkdirs();
		// Stops after 8 screens, or when the previous activity started none.
		for (int screen = 1; intent != null && screen <= 8; screen++) {
			Activity activity = Robolectric.buildActivity(
					Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
			// Twenty rounds of a 50 ms real sleep, for background threads, and 100 ms of idled
			// main-looper time: about 1 s real and 2 s of scheduled main-thread work per screen.
			for (int i = 0; i < 20; i++) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			}
			View root = activity.getWindow().getDecorView();
			StringBuilder texts = new StringBuilder();
			collectTexts(root, texts);
			System.out.println("screen " + screen + ": " + activity.getClass().getName() + texts);
			// A view that was never laid out has zero size, and createBitmap rejects a zero width
			// or height.
			if (root.getWidth() > 0 && root.getHeight() > 0) {
				Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
				root.draw(new Canvas(bitmap));
				// Screen 3 with an activity class named Main is saved as
				// target/screens/3-Main.png.
				File png = new File(dir, screen + "-" + activity.getClass().getSimpleName() + ".png");
				try (FileOutputStream out = new FileOutputStream(png)) {
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
				System.out.println("  screenshot: " + png);
			}
			// The next intent the activity asked to start, or null when it started none.
			intent = shadowOf(activity).getNextStartedActivity();
		}
	}

	private static void collectTexts(View view, StringBuilder texts) {
		// A view that is not VISIBLE is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.append("\n  [").append(((TextView) view).getText()).append(']');
		// Depth first and in child order, so the texts come out in view-tree order.
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
	}
}
