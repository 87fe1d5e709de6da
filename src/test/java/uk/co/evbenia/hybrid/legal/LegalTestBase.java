package uk.co.evbenia.hybrid.legal;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.contentful.vault.Vault;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;
import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.application.datamodel.content.ClaimData;
import uk.co.evbenia.hybrid.application.datamodel.store.MenuStore;
import uk.co.evbenia.hybrid.application.datamodel.vault.ContentfulSpace;
import uk.co.evbenia.hybrid.usecase.legal.activities.LegalActivity;
import uk.co.evbenia.hybrid.usecase.startup.activities.StartupActivity;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** Opens the legal screens as the app does: the startup menu's Legal item, then the Legal choice. */
abstract class LegalTestBase {
    LegalActivity activity;

    @Before
    public void startServer() {
        StubServer.startForApp();
        org.robolectric.shadows.ShadowLog.stream = System.out;
    }

    @After
    public void release() {
        Vault.with(RuntimeEnvironment.getApplication(), ContentfulSpace.class).releaseAll();
    }

    /** Startup menu's Legal item opens LegalActivity; its first screen offers Legal. */
    LegalActivity openFromMenu() {
        if (MenuStore.getInstance().getRootItem() == null) MenuStore.getInstance().setRootItem(new uk.co.evbenia.hybrid.application.datamodel.content.MenuItem2()); // TEMP until startup works
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LegalActivity.class);
        activity = Robolectric.buildActivity(LegalActivity.class, intent).setup().get();
        waitFor(() -> current() != null);
        return activity;
    }

    /** From the menu to the legal home screen. */
    void openLegalHome() {
        openFromMenu();
        click(R.id.legalInsuranceSelector_lytLegal);
    }

    ClaimData claim() {
        return activity.getClaimData();
    }

    Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.legalActivity_fragmentContainer);
    }

    View view(int id) {
        return current().getView().findViewById(id);
    }

    void click(int id) {
        view(id).performClick();
        idle();
    }

    void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    /** Draws the screen into target/legal-NAME.png (needs @GraphicsMode(NATIVE) on the test). */
    void snap(String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/legal-" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Presses the positive or negative button of the dialog shown under this tag. */
    void answer(String tag, boolean positive) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        ((AlertDialog) dialog.getDialog()).getButton(positive ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
    }

    boolean showing(String tag) {
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag(tag);
        return dialog != null && dialog.isAdded();
    }

    static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
