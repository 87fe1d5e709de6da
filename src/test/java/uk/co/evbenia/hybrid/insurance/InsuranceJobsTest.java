/*
 * Each test opens LegalActivity through InsuranceTestBase, either at its default selector or at a
 * named entry screen, then reads whichever fragment sits in the activity's container through
 * current(). Clicks go through the base class, which idles the main looper, while transitions that
 * settle later are awaited with waitFor. The quote tests go on from the product pager to the quote
 * web view and call its WebViewClient directly to check link handling. The helpers below all read
 * from the current fragment's view, so they follow the screen as it changes.
 */
package uk.co.evbenia.hybrid.insurance;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.contentful.vault.Vault;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.application.datamodel.vault.ContentfulSpace;
import uk.co.evbenia.hybrid.application.datamodel.vault.ContentfulUtils;
import uk.co.evbenia.hybrid.application.datamodel.vault.VtFAQQuestion;
import uk.co.evbenia.hybrid.application.datamodel.vault.VtInsuranceProduct;
import uk.co.evbenia.hybrid.application.utils.AppUtils;
import uk.co.evbenia.hybrid.usecase.insurance.InsuranceFaqFragment;
import uk.co.evbenia.hybrid.usecase.insurance.InsuranceHomeFragment;
import uk.co.evbenia.hybrid.usecase.insurance.InsuranceQuoteFragment;
import uk.co.evbenia.hybrid.usecase.insurance.InsuranceQuoteWebviewFragment;
import uk.co.evbenia.hybrid.usecase.insurance.LegalInsuranceSelectorFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The insurance jobs from LegalActivity's start, with the stub server's Contentful space. */
@RunWith(RobolectricTestRunner.class)
public class InsuranceJobsTest extends InsuranceTestBase {

    @Test
    public void syncStoresContentAndShowsManagedTexts() {
        // Passing the home fragment's tag skips the selector and opens insurance home first.
        open(InsuranceHomeFragment.getFragmentTag());
        assertTrue(current() instanceof InsuranceHomeFragment);
        // Reads the synced data through Vault: the stub space is expected to hold three products
        // and six FAQ questions.
        Vault vault = Vault.with(activity, ContentfulSpace.class);
        assertEquals(3, vault.fetch(VtInsuranceProduct.class).all().size());
        assertEquals(6, vault.fetch(VtFAQQuestion.class).all().size());
        // The intro text must equal the header in the stored managed content.
        String header = ContentfulUtils.getLegalInsuranceManagedContent().getAQuoteHeader;
        assertEquals(header, text(R.id.insuranceHome_tvIntro));
    }

    @Test
    public void selectorLeadsToInsuranceHomeAndItsChoices() {
        // A null entry opens the default selector screen.
        open(null);
        assertTrue(current() instanceof LegalInsuranceSelectorFragment);
        click(R.id.legalInsuranceSelector_lytInsurance);
        assertTrue(current() instanceof InsuranceHomeFragment);
        quote();
        assertTrue(current() instanceof InsuranceQuoteFragment);
        activity.onBackPressed();
        // Back is awaited rather than asserted at once, because the fragment swap may land after
        // onBackPressed returns.
        waitFor(() -> current() instanceof InsuranceHomeFragment);
        click(R.id.insuranceHome_tvFAQ);
        assertTrue(current() instanceof InsuranceFaqFragment);
        // FAQ rows arrive after the screen appears, so the test waits for the first one.
        waitFor(() -> ((ViewGroup) current().getView().findViewById(R.id.insuranceFAQ_lytFAQs)).getChildCount() > 0);
        activity.onBackPressed();
        waitFor(() -> current() instanceof InsuranceHomeFragment);
        click(R.id.insuranceHome_lytClaim);
        // The claim option is checked by the fragment's tag, "LegalFragmentHome".
        assertEquals("LegalFragmentHome", current().getTag());
    }

    @Test
    public void quoteShowsProductsFlipsAndOpensTheQuotePage() {
        ViewPager pager = openQuote();
        // One pager page per stub product.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("Choose the cover that suits your riding.", text(R.id.insuranceQuote_tvDescription));
        assertEquals(View.VISIBLE, current().getView().findViewById(R.id.insuranceQuote_lytPageIndicator).getVisibility());
        // The name on each card has a line break between its two words.
        View page = page(pager, "Cycle\nAssist");
        assertEquals(3, ((LinearLayout) page.findViewById(R.id.insuranceQuotePage_lytProductFeatures)).getChildCount());
        page.findViewById(R.id.insuranceQuotePage_lytFlipCard).performClick();
        // The flip is an animation, so finishAnimation runs it to its end before the front and
        // back visibilities are checked.
        finishAnimation(page.findViewById(R.id.insuranceQuoteCard));
        assertEquals(View.VISIBLE, page.findViewById(R.id.insuranceQuotePage_cardBack).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.insuranceQuotePage_cardFront).getVisibility());
        page.findViewById(R.id.insuranceQuotePage_tvFlipCardBack).performClick();
        finishAnimation(page.findViewById(R.id.insuranceQuoteCard));
        assertEquals(View.VISIBLE, page.findViewById(R.id.insuranceQuotePage_cardFront).getVisibility());
        page.findViewById(R.id.insuranceQuotePage_lytQuoteNowBack).performClick();
        waitFor(() -> current() instanceof InsuranceQuoteWebviewFragment);
        // The quote-now button on the card's back is expected to load the Assist product's quote
        // address in the web view.
        assertEquals("http://insurance.shop.example/quote/assist/", shadowOf(webView()).getLastLoadedUrl());
    }

    @Test
    public void quotePageHandlesLinksAndBack() {
        ViewPager pager = openQuote();
        page(pager, "Cycle\nAssist").findViewById(R.id.insuranceQuotePage_lytQuoteNow).performClick();
        waitFor(() -> current() instanceof InsuranceQuoteWebviewFragment);
        WebView web = webView();
        // The web view's user agent is expected to carry the app's version name.
        assertTrue(web.getSettings().getUserAgentString().contains(AppUtils.getAppVersionName()));
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The client is called directly, and true means the web view does not load the link
        // itself; a tel: link is expected to start an activity with that same address as its data.
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:01234567890"));
        assertEquals("tel:01234567890", shadowOf(activity).getNextStartedActivity().getDataString());
        // A PDF link is expected to start an activity typed application/pdf.
        assertTrue(client.shouldOverrideUrlLoading(web, "http://insurance.shop.example/policy.pdf"));
        assertEquals("application/pdf", shadowOf(activity).getNextStartedActivity().getType());
        ShadowWebView shadow = shadowOf(web);
        // With history faked as present, back is expected to go back once in the web view instead
        // of leaving the screen.
        shadow.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadow.getGoBackInvocations());
        // A basket link on the shop's own site is expected to finish the activity.
        assertTrue(client.shouldOverrideUrlLoading(web, "http://www.evbenia.co.uk/basket"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void faqFromInsuranceListsItsCategoriesAndOpensAnAnswer() {
        open(InsuranceHomeFragment.getFragmentTag());
        click(R.id.insuranceHome_tvFAQ);
        waitFor(() -> faqs().getChildCount() > 0);
        // The insurance FAQ shows two categories, the first titled "General questions".
        assertEquals(2, faqs().getChildCount());
        View general = faqs().getChildAt(0);
        assertEquals("General questions", ((TextView) general.findViewById(R.id.insuranceFAQCategoryButton_tvButton)).getText().toString());
        // Tapping a category shows its two questions, and tapping a question shows its answer.
        general.findViewById(R.id.insuranceFAQCategoryButton_lytButton).performClick();
        ViewGroup questions = general.findViewById(R.id.insuranceFAQCategoryButton_lytAllFAQs);
        assertEquals(View.VISIBLE, questions.getVisibility());
        assertEquals(2, questions.getChildCount());
        View qa = questions.getChildAt(0);
        qa.findViewById(R.id.insuranceFAQ_QA_Pair_lytQuestion).performClick();
        assertEquals(View.VISIBLE, qa.findViewById(R.id.insuranceFAQ_QA_Pair_tvAnswer).getVisibility());
    }

    /**
     * Looked up again on each call, since the current fragment changes between steps.
     */
    ViewGroup faqs() {
        return current().getView().findViewById(R.id.insuranceFAQ_lytFAQs);
    }

    /**
     * Unlike the events base class, text is read from the current fragment's view, not from the
     * activity.
     */
    String text(int id) {
        return ((TextView) current().getView().findViewById(id)).getText().toString();
    }

    /**
     * The web view is taken to be the first child of its container.
     */
    WebView webView() {
        ViewGroup container = current().getView().findViewById(R.id.insuranceQuoteWebview_lytWebviewContainer);
        return (WebView) container.getChildAt(0);
    }

    /**
     * Searches only the pages the pager currently holds as children, matching the name shown on
     * each card, and fails the test with AssertionError when no held page matches.
     */
    static View page(ViewPager pager, String name) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            TextView title = page.findViewById(R.id.insuranceQuotePage_tvProductName);
            if (name.equals(title.getText().toString())) return page;
        }
        throw new AssertionError("no page " + name);
    }

    /** Runs a view's pending animation to its end, as frames would. */
    static void finishAnimation(View view) {
        Animation animation = view.getAnimation();
        long now = AnimationUtils.currentAnimationTimeMillis();
        animation.getTransformation(now, new Transformation());
        animation.getTransformation(now + animation.getDuration() + 1, new Transformation());
    }
}
