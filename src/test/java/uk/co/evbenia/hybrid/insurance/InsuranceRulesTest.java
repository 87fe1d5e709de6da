/*
 * Each test that changes content makes a writable copy of the stub data, edits one JSON file in
 * it, and sets StubServer.DATA_PROPERTY to the copy before opening LegalActivity, so the sync that
 * opening triggers reads the edited data. InsuranceTestBase clears that property and releases the
 * Vault after every test, keeping one test's data from reaching the next. The failed-sync test
 * reverses the order: it opens first with the normal data and only then points the server at an
 * empty directory.
 */
package uk.co.evbenia.hybrid.insurance;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.contentful.vault.Vault;

import stubserver.StubServer;
import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.Waits;
import uk.co.evbenia.hybrid.application.datamodel.vault.ContentfulUtils;
import uk.co.evbenia.hybrid.usecase.insurance.InsuranceFaqFragment;
import uk.co.evbenia.hybrid.usecase.insurance.InsuranceHomeFragment;
import uk.co.evbenia.hybrid.usecase.insurance.LegalInsuranceSelectorFragment;
import uk.co.evbenia.hybrid.usecase.shop.classicnav.activities.HybridActivity;
import uk.co.evbenia.hybrid.usecase.startup.activities.StartupActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** FAQ visibility by screen, product order and changes, and a failed sync falling back to what is stored. */
@RunWith(RobolectricTestRunner.class)
public class InsuranceRulesTest extends InsuranceTestBase {

    @Test
    public void faqFromLegalListsTheCategoriesVisibleInLegal() {
        // Opens at the legal use-case chooser and goes to FAQ from there.
        open("LegalFragmentChooseUsecase");
        click(R.id.legalUseCaseSelector_tvFAQ);
        assertTrue(current() instanceof InsuranceFaqFragment);
        ViewGroup faqs = current().getView().findViewById(R.id.insuranceFAQ_lytFAQs);
        waitFor(() -> faqs.getChildCount() > 0);
        // This screen is also expected to show two categories, with "Claims help" second.
        assertEquals(2, faqs.getChildCount());
        assertEquals("Claims help", ((TextView) faqs.getChildAt(1).findViewById(R.id.insuranceFAQCategoryButton_tvButton)).getText().toString());
    }

    @Test
    public void productsFollowTheirOrderFieldAndChanges() throws Exception {
        Path data = copyOfStubData();
        Path products = data.resolve("contentful/entries/insurance_products.json");
        String json = new String(Files.readAllBytes(products), "UTF-8");
        // Order 1 becomes 30 and order 3 becomes 10; the second pattern needs a comma right after
        // the 3, so it never matches the 30 just written. If the file writes these fields in
        // another format the edit does nothing and the order assertions fail.
        json = json.replace("\"order\": 1,", "\"order\": 30,").replace("\"order\": 3,", "\"order\": 10,");
        Files.write(products, json.getBytes("UTF-8"));
        System.setProperty(StubServer.DATA_PROPERTY, data.toString());
        ViewPager pager = openQuote();
        // Expected order after the swap: Essential, Elite, Assist.
        assertEquals("Cycle\nEssential", nameAt(pager, 0));
        assertEquals("Cycle\nElite", nameAt(pager, 1));
        assertEquals("Cycle\nAssist", nameAt(pager, 2));
        // Renames one product and removes the Elite quote url while the screen is open, so only
        // the next sync sees the change.
        Files.write(products, json.replace("Cycle Essential", "Cycle Basic")
                .replace("\"url\": \"http://insurance.shop.example/quote/elite/\",", "").getBytes("UTF-8"));
        // Leaving and tapping Quote again syncs once more, and the renamed product is expected
        // first.
        activity.onBackPressed();
        waitFor(() -> current() instanceof InsuranceHomeFragment);
        assertEquals("Cycle\nBasic", nameAt(quote(), 0));
        // a stored product without a quote url: shop pages still load, as non-insurance pages
        StartupActivity start = Robolectric.buildActivity(StartupActivity.class).setup().get();
        start.findViewById(R.id.startup_btnShop).performClick();
        HybridActivity shop = Waits.next(start, HybridActivity.class);
        WebView web = shop.findViewById(R.id.main_webView);
        // onPageStarted is called directly to stand for a shop page starting to load; the
        // breadcrumb is expected to stay hidden.
        shadowOf(web).getWebViewClient().onPageStarted(web, "http://www.evbenia.co.uk/bikes", null);
        assertEquals(View.GONE, shop.findViewById(R.id.main_tvBreadcrumb).getVisibility());
    }

    @Test
    public void contentWithoutOptionalImagesStillOpens() throws Exception {
        Path data = copyOfStubData();
        Path content = data.resolve("contentful/entries/static_content.json");
        String json = new String(Files.readAllBytes(content), "UTF-8");
        // Removes the two optional image links, each an object holding a sys object without nested
        // braces, together with the comma after it.
        json = json.replaceAll("\"(whatWouldYouLikeToDo|getInsured)Image\": \\{\\s*\"sys\": \\{[^}]*\\}\\s*\\},", "");
        Files.write(content, json.getBytes("UTF-8"));
        System.setProperty(StubServer.DATA_PROPERTY, data.toString());
        open(null);
        // The missing image leaves the managed content's image field null, and the selector still
        // opens.
        assertNull(ContentfulUtils.getLegalInsuranceManagedContent().getInsuredImage);
        assertTrue(current() instanceof LegalInsuranceSelectorFragment);
    }

    @Test
    public void failedSyncShowsTheStoredProducts() throws Exception {
        // This first open syncs with the normal data, so the products are stored.
        open(InsuranceHomeFragment.getFragmentTag());
        // An empty directory makes the next sync fail.
        System.setProperty(StubServer.DATA_PROPERTY, Files.createTempDirectory("empty").toString());
        ViewPager pager = quote();
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals(Vault.ACTION_SYNC_COMPLETE, last.getAction());
        // The default of true means a missing extra also fails this check.
        assertFalse(last.getBooleanExtra(Vault.EXTRA_SUCCESS, true));
        // The three stored products are still shown.
        assertEquals(3, pager.getAdapter().getCount());
    }
}
