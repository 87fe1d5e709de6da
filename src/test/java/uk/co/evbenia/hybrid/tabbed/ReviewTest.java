/*
 * Exercises the review prompt activity Alert. The shop is asked to raise the prompt, the intent it
 * started is used to build Alert under Robolectric, and then its buttons are tapped. Each answer
 * is read back from AppUser's app_review_prompt_response field. The feedback path posts to the
 * shared stub server, whose recorded posts are counted, and an @After hook restores the feedback
 * endpoint after a test changes it.
 */
package uk.co.evbenia.hybrid.tabbed;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.application.datamodel.content.AppUser;
import uk.co.evbenia.hybrid.application.datamodel.content.EncodedSettings;
import uk.co.evbenia.hybrid.network.RequestHandler;
import uk.co.evbenia.hybrid.usecase.shop.tabbednav.activities.Alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 6: the review prompt (Alert) with the store rating and the feedback form. */
public class ReviewTest extends TabbedTestBase {
    /**
     * Holds the Alert built by the latest prompt call; each call replaces it.
     */
    Alert alert;

    /** The shop raises the prompt (forced: as a tap on the breadcrumb does); it starts as Android would start it. */
    void prompt(boolean forced) {
        shop.showAppReviewPrompt(forced);
        // Robolectric does not start activities on its own, so the intent the shop issued is taken
        // and Alert is built and set up with it.
        alert = Robolectric.buildActivity(Alert.class, shadowOf(shop).getNextStartedActivity()).setup().get();
    }

    void tap(int id) {
        alert.findViewById(id).performClick();
        // The idle lets work posted by the click, and the view changes it causes, run before the
        // test checks anything.
        idle(100);
    }

    String answer() {
        return AppUser.getInstance().getString("app_review_prompt_response");
    }

    @Test
    public void thumbsUpOpensTheStoreAndLaterOrDeclineAreStored() throws Exception {
        startShop();
        prompt(false);
        tap(R.id.reviewPrompt_tvPositive);
        assertTrue(alert.findViewById(R.id.alert_lytRateUs).isShown());
        tap(R.id.rateUs_tvPositive);
        // Accepting opens the app's store listing through a market intent.
        assertEquals("market://details?id=uk.co.evbenia.hybrid", shadowOf(alert).getNextStartedActivity().getDataString());
        assertEquals("ACCEPTED", answer());
        assertTrue(alert.isFinishing());
        // Once the prompt has been accepted, an unforced prompt starts nothing, so no activity
        // intent is queued.
        shop.showAppReviewPrompt(false);
        assertNull(shadowOf(shop).getNextStartedActivity());

        // A forced prompt still appears after an earlier answer, which lets the Later and Decline
        // answers be tried in the same test.
        prompt(true);
        tap(R.id.reviewPrompt_tvPositive);
        tap(R.id.rateUs_tvNeutral);
        assertEquals("LATER", answer());
        prompt(true);
        tap(R.id.reviewPrompt_tvPositive);
        tap(R.id.rateUs_tvNegative);
        assertEquals("DECLINED", answer());
    }

    void sendFeedback(String text) {
        prompt(false);
        tap(R.id.reviewPrompt_tvNegative);
        // Thumbs down is stored straight away, before any feedback is sent.
        assertEquals("THUMBS_DOWN", answer());
        ((EditText) alert.findViewById(R.id.feedback_etVerbatim)).setText(text);
        assertTrue(alert.findViewById(R.id.feedback_btnSubmit).isShown());
        tap(R.id.feedback_btnSubmit);
    }

    @Test
    public void thumbsDownSendsTheFeedbackForm() throws Exception {
        startShop();
        // The server is static and shared across the class, so posts are counted before sending,
        // and the check looks only at the new one.
        int before = server.feedbackPosts().size();
        sendFeedback("app is slow");
        waitFor(alert::isFinishing);
        List<Map<String, String>> posts = server.feedbackPosts();
        assertEquals(before + 1, posts.size());
        // The new post sits at index before, and contains is used because the posted text can hold
        // more than the typed words.
        assertTrue(posts.get(before).get("text").contains("app is slow"));
        assertEquals(alert.getString(R.string.feedback_email_submission_success), ShadowToast.getTextOfLatestToast());
    }

    @After
    public void restoreTheFeedbackEndpoint() {
        // The endpoint is static and outlives each test, so it is reset here from the app's
        // encoded settings, which keeps a refused endpoint out of later tests.
        RequestHandler.feedbackEndpoint = new EncodedSettings().decodeValue("Color8");
    }

    @Test
    public void aFailedPostKeepsTheForm() throws Exception {
        startShop();
        // The stub refuses posts to this address, so the submission fails.
        RequestHandler.feedbackEndpoint = "http://feedback.example/refused";
        sendFeedback("app is slow");
        waitFor(() -> alert.getString(R.string.feedback_email_submission_error).equals(ShadowToast.getTextOfLatestToast()));
        // After a failed post, the form stays open with the typed text still in it, the field
        // stays editable, and the submit label returns to its normal text.
        assertTrue(alert.findViewById(R.id.alert_lytFeedback).isShown());
        assertEquals("app is slow", ((EditText) alert.findViewById(R.id.feedback_etVerbatim)).getText().toString());
        assertTrue(alert.findViewById(R.id.feedback_etVerbatim).isEnabled());
        assertEquals(alert.getString(R.string.feedback_tvSubmit), ((TextView) alert.findViewById(R.id.alert_tvSubmit)).getText().toString());
    }
}
