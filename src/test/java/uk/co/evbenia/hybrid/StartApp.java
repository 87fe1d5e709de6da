/*
 * Starts the app the way a launcher would. It finds the activity answering MAIN/LAUNCHER for this
 * package, builds and sets it up, and lets the main looper run for two seconds. It then prints
 * each visible text and renders the window to a PNG. The stub server and SMTP server start first
 * and are stopped in finally, so a failure still releases them.
 */
package uk.co.evbenia.hybrid;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import stubserver.StubServer;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app under Robolectric as Android would (the manifest's Application, then the
 * launcher activity), with the stub server and GreenMail running; prints the texts the screen shows
 * and writes target/start.png. Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dtest.quiet=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		StubServer server = StubServer.startForApp();
		GreenMail mail = new GreenMail(ServerSetupTest.SMTP);
		mail.start();
		try {
			Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setPackage(RuntimeEnvironment.getApplication().getPackageName());
			ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
					.queryIntentActivities(launch, 0).get(0);
			// The first matching activity is taken. get(0) throws if the manifest declares no
			// launcher.
			Class<? extends Activity> launcher = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
			// Lets posted work and startup callbacks run, so the screen has settled before it is
			// read.
			shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
			View root = activity.getWindow().getDecorView();
			System.out.println("== " + launcher.getSimpleName() + " shows:");
			printTexts(root);
			File png = new File("target/start.png");
			// createBitmap rejects a zero width or height, so the decor view must already be laid
			// out.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("== screen written to " + png.getAbsolutePath());
		} finally {
			mail.stop();
			server.stop();
		}
	}

	private static void printTexts(View view) {
		// A hidden or gone view skips its whole subtree, so only texts that could be on screen are
		// printed, depth first.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
		}
	}
}
