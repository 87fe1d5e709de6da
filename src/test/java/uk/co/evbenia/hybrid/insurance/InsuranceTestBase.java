package uk.co.evbenia.hybrid.insurance;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.contentful.vault.Vault;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import stubserver.StubServer;
import uk.co.evbenia.hybrid.Waits;
import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.application.datamodel.store.MenuStore;
import uk.co.evbenia.hybrid.application.datamodel.vault.ContentfulSpace;
import uk.co.evbenia.hybrid.usecase.startup.activities.StartupActivity;
import uk.co.evbenia.hybrid.usecase.legal.activities.LegalActivity;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** Starts LegalActivity as the app's menu and deep links do, with the stub server answering. */
abstract class InsuranceTestBase {
    LegalActivity activity;

    @Before
    public void startServer() {
        StubServer.startForApp();
    }

    @After
    public void release() {
        System.clearProperty(StubServer.DATA_PROPERTY);
        Vault.with(RuntimeEnvironment.getApplication(), ContentfulSpace.class).releaseAll();
    }

    /**
     * Opens LegalActivity from the start menu's Legal item, with the given entry screen tag as the
     * deep links give it (null: the default selector), and waits for its first screen.
     */
    LegalActivity open(String entry) {
        StartupActivity start = Robolectric.buildActivity(StartupActivity.class).setup().get();
        waitFor(() -> MenuStore.getInstance().getRootItem() != null);
        start.onMenuTargetSelected(MenuStore.getInstance().findByTarget(LegalActivity.tag()));
        Intent intent = shadowOf(start).getNextStartedActivity();
        if (entry != null) intent.putExtra("LEGAL_USE_CASE_ENTRY_FRAGMENT", entry);
        activity = Robolectric.buildActivity(LegalActivity.class, intent).setup().get();
        waitFor(() -> current() != null);
        return activity;
    }

    Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.legalActivity_fragmentContainer);
    }

    void click(int id) {
        View view = current().getView().findViewById(id);
        view.performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Taps Quote on the insurance home screen and waits for the products. */
    ViewPager quote() {
        click(R.id.insuranceHome_lytQuote);
        ViewPager pager = current().getView().findViewById(R.id.insuranceQuote_viewPager);
        waitFor(() -> pager.getAdapter() != null);
        return pager;
    }

    ViewPager openQuote() {
        open("InsuranceFragmentHome");
        return quote();
    }

    /** The product name on the pager's card at the given position. */
    String nameAt(ViewPager pager, int position) {
        View page = (View) pager.getAdapter().instantiateItem(new FrameLayout(activity), position);
        return ((TextView) page.findViewById(R.id.insuranceQuotePage_tvProductName)).getText().toString();
    }

    /** A copy of the stub server's data that a test may change; serve it with StubServer.DATA_PROPERTY. */
    static Path copyOfStubData() throws IOException {
        Path from = Paths.get("stubs/data"), to = Files.createTempDirectory("stubdata");
        try (Stream<Path> files = Files.walk(from)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                if (!f.equals(from)) Files.copy(f, to.resolve(from.relativize(f).toString()));
            }
        }
        return to;
    }

    static void waitFor(BooleanSupplier condition) {
        Waits.waitFor(condition);
    }
}
