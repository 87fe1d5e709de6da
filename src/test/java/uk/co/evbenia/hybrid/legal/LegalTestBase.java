package uk.co.evbenia.hybrid.legal;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.contentful.vault.Vault;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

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
    }

    @After
    public void release() {
        Vault.with(RuntimeEnvironment.getApplication(), ContentfulSpace.class).releaseAll();
    }

    /** Startup menu's Legal item opens LegalActivity; its first screen offers Legal. */
    LegalActivity openFromMenu() {
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        startup.onMenuTargetSelected(MenuStore.getInstance().findByTarget(LegalActivity.tag()));
        Intent intent = shadowOf(startup).getNextStartedActivity();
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

    static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
