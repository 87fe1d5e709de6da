package uk.co.evbenia.hybrid.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import stubserver.StubServer;
import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.application.datamodel.content.AppUser;
import uk.co.evbenia.hybrid.application.datamodel.store.MenuStore;
import uk.co.evbenia.hybrid.usecase.startup.activities.StartupActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScratchShotTest {
    static void shot(android.app.Activity a, String name) throws Exception {
        View root = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream("/tmp/" + name + ".png")) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }
    @Test
    public void shots() throws Exception {
        StubServer.startForApp();
        CoreTests.resetSingletons();
        AppUser.getInstance().putField("email", "classicnavigation");
        AppUser.getInstance().putField("country", "UK");
        MenuStore.getInstance().setRootItem(null);
        CoreTests.waitFor(() -> MenuStore.getInstance().size() == 5);
        StartupActivity a = Robolectric.buildActivity(StartupActivity.class).setup().get();
        for (int i = 0; i < 30; i++) { Thread.sleep(100); CoreTests.idle(100); }
        shot(a, "startup");
        CoreTests.click(a, R.id.startup_lytMyAccount);
        CoreTests.click(a, R.id.login_btnLogin);
        CoreTests.idle(500);
        shot(a, "login");
    }
}
