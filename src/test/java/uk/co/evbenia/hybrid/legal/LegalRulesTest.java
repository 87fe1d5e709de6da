/*
 * Checks the rules the claim wizard enforces, using the same menu-driven harness as the job tests.
 * The rules covered are: screens still open when content sync fails; checklist ticks follow the
 * completeness of each section; submit is blocked until the claim is complete and truthful; photo
 * and witness edits are kept or dropped as expected. Several tests fail a send on purpose, by
 * taking the network away or running no SMTP server. They then check how the stored claim is sent
 * later: when the network returns, from the checklist, or when an AppSession is created. The
 * status values 3 and 4 are told apart by whether the confirmation's done view is shown.
 */
package uk.co.evbenia.hybrid.legal;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import javax.mail.Multipart;

import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.application.datamodel.content.AppUser;
import uk.co.evbenia.hybrid.application.datamodel.content.ClaimData;
import uk.co.evbenia.hybrid.application.receivers.ConnectivityChangeReceiver;
import uk.co.evbenia.hybrid.application.session.AppSession;
import uk.co.evbenia.hybrid.usecase.legal.activities.LegalActivity;
import uk.co.evbenia.hybrid.usecase.legal.fragments.LegalClaimChecklistFragment;
import uk.co.evbenia.hybrid.usecase.legal.fragments.LegalClaimConfirmationFragment;
import uk.co.evbenia.hybrid.usecase.legal.fragments.LegalHomeFragment;
import uk.co.evbenia.hybrid.usecase.legal.fragments.WitnessDetailsFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the claim wizard rests on. */
@RunWith(RobolectricTestRunner.class)
public class LegalRulesTest extends LegalTestBase {

    @Test
    public void screensOpenWhenContentSyncFails() {
        // The old proxy port is kept so that finally can put it back for later tests.
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", "1"); // the content server cannot be reached
        try {
            // Only the opening of the screens runs with the unreachable proxy; the assertions run
            // after it is restored.
            openLegalHome();
        } finally {
            System.setProperty("http.proxyPort", port);
        }
        assertTrue(current() instanceof LegalHomeFragment);
        click(R.id.legalHome_lytInsuranceYes); // texts from content stored earlier, or the app's own
        // The title still has text although the sync failed.
        assertTrue(text(R.id.legalHome_tvInsuranceTitle).length() > 0);
    }

    /**
     * Checklist ticks show completeness through the selected state of their views.
     */
    boolean ticked(int id) {
        return view(id).isSelected();
    }

    @Test
    public void sectionTicksFollowCompleteness() {
        // The customer path, which also asks for a postcode.
        startClaimToChecklist(true);
        assertFalse(ticked(R.id.legalClaimChecklist_tvPersonalDetailsCheck));
        fillPersonal("Ann Rider", "01632960111", "ann@mail.example"); // customers also give a postcode
        // Save is refused because the postcode is missing. Going back leaves the section unticked,
        // which shows that partial details give no tick.
        assertNotNull(((EditText) view(R.id.claimPersonalDetails_etPostcode)).getError());
        click(R.id.legalActivity_lytBack, activity);
        assertFalse(ticked(R.id.legalClaimChecklist_tvPersonalDetailsCheck));
        click(R.id.legalClaimChecklist_lytPersonalDetails);
        type(R.id.claimPersonalDetails_etPostcode, "AB1 2CD");
        click(R.id.claimPersonalDetails_lytSave);
        assertTrue(ticked(R.id.legalClaimChecklist_tvPersonalDetailsCheck));
        assertFalse(ticked(R.id.legalClaimChecklist_tvWitnessDetailsCheck));
        click(R.id.legalClaimChecklist_lytWitnessDetails);
        // Answering no witnesses and saving completes that section on its own.
        click(R.id.claimWitnessDetails_lytWitnessNo);
        click(R.id.claimWitnessDetails_lytSave);
        assertTrue(ticked(R.id.legalClaimChecklist_tvWitnessDetailsCheck));
        assertFalse(ticked(R.id.legalClaimChecklist_tvPhotosCheck));
        click(R.id.legalClaimChecklist_lytPhotos);
        // The no-evidence row both stores NEGATIVE_OPTION under evidence and ticks photos, without
        // opening any picker.
        click(R.id.claimPhotos_lytNoEvidence);
        assertEquals(ClaimData.NEGATIVE_OPTION, claim().getString("evidence"));
        assertTrue(ticked(R.id.legalClaimChecklist_tvPhotosCheck));
        // Incident details are never entered, so that tick stays off.
        assertFalse(ticked(R.id.legalClaimChecklist_tvIncidentDetailsCheck));
    }

    String dialogTitle() {
        // Both submit refusals, incomplete and not truthful, use the DIALOG_CLAIM_NOT_COMPLETE
        // tag, so only the title tells them apart.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DIALOG_CLAIM_NOT_COMPLETE");
        return shadowOf((AlertDialog) dialog.getDialog()).getTitle().toString();
    }

    @Test
    public void submitNeedsCompleteAndTruthfulClaim() {
        startClaimToChecklist(false);
        fillPersonal("Ann Rider", "01632960111", "ann@mail.example");
        // With only personal details the claim is incomplete, giving the not-ready title.
        click(R.id.legalClaimChecklist_lytSubmit);
        assertEquals(activity.getString(R.string.legalClaimChecklist_str_claim_not_ready_title), dialogTitle());
        answer("DIALOG_CLAIM_NOT_COMPLETE", true);
        fillIncident();
        // Now complete but with the disclaimer unticked, so the title switches to
        // truthful-not-set.
        click(R.id.legalClaimChecklist_lytSubmit);
        assertEquals(activity.getString(R.string.legalClaimChecklist_str_truthful_not_set_title), dialogTitle());
        // Recreating the last controller rebuilds the activity. The field is pointed at the new
        // instance because every helper reads the current screen through it.
        activity = (LegalActivity) opened.get(opened.size() - 1).recreate().get(); // a rotation keeps the dialog
        idle();
        assertEquals(activity.getString(R.string.legalClaimChecklist_str_truthful_not_set_title), dialogTitle());
        answer("DIALOG_CLAIM_NOT_COMPLETE", true);
        // Status 0 after both refusals: no submission was started.
        assertEquals(0, claim().getInt("submission_status"));
    }

    @Test
    public void photosAreAddedAndRemoved() throws Exception {
        startClaimToChecklist(false);
        click(R.id.legalClaimChecklist_lytPhotos);
        // The first photo comes from the gallery, the second from the camera; each call returns
        // the source file's path.
        String one = addPhoto("one.jpg", true);
        String two = addPhoto("two.jpg", false);
        assertEquals(2, claim().getPhotos().size());
        // Once photos exist, the no-evidence row is hidden.
        assertEquals(View.GONE, view(R.id.claimPhotos_lytNoEvidence).getVisibility());
        // The first tile gets its listener only after its row is bound, so the test waits for it
        // before clicking.
        waitFor(() -> view(R.id.photoRow_ivBackgroundPhotoOne).hasOnClickListeners());
        view(R.id.photoRow_ivBackgroundPhotoOne).performClick();
        idle();
        // Confirming removal drops the first photo, leaving the second at index 0.
        answer("DIALOG_CLAIM_REMOVE_EVIDENCE_PHOTO", true);
        assertEquals(1, claim().getPhotos().size());
        assertEquals(two, claim().getPhotos().get(0));
        click(R.id.claimPhotos_lytSave);
        // Saving with photos stores POSITIVE_OPTION under evidence.
        assertEquals(ClaimData.POSITIVE_OPTION, claim().getString("evidence"));
        // The stored list no longer starts with the removed photo's path.
        assertFalse(one.equals(new ClaimData().loadPersistedData().getPhotos().get(0)));
    }

    @Test
    public void witnessRowsWithoutDataAreDropped() {
        startClaimToChecklist(false);
        click(R.id.legalClaimChecklist_lytWitnessDetails);
        click(R.id.claimWitnessDetails_lytWitnessYes);
        LinearLayout list = (LinearLayout) view(R.id.claimWitnessDetails_witnessList);
        // Answering yes builds one blank witness row followed by the add footer.
        assertEquals(2, list.getChildCount()); // a blank row and the add footer
        type(R.id.witnessListItem_etName, "Cat Walker");
        click(R.id.claimWitnessDetails_lytSave);
        // A name without a phone blocks the save, with an error on the first row's phone field.
        assertTrue(current() instanceof WitnessDetailsFragment); // a name without a phone
        assertNotNull(((EditText) list.getChildAt(0).findViewById(R.id.witnessListItem_etPhone)).getError());
        type(R.id.witnessListItem_etPhone, "01632960333");
        // The footer adds a row, giving three children. The new row is left blank, and a blank row
        // is dropped on save, so one witness is stored.
        list.findViewById(R.id.witnessListFooter_lytAdd).performClick();
        idle();
        assertEquals(3, list.getChildCount());
        click(R.id.claimWitnessDetails_lytSave);
        assertTrue(current() instanceof LegalClaimChecklistFragment);
        assertEquals(1, claim().getWitnesses().size());
        assertTrue(view(R.id.legalClaimChecklist_tvWitnessDetailsCheck).isSelected());
        // a complete second witness does not make up for the first one losing its phone
        click(R.id.legalClaimChecklist_lytWitnessDetails);
        LinearLayout again = (LinearLayout) view(R.id.claimWitnessDetails_witnessList);
        again.findViewById(R.id.witnessListFooter_lytAdd).performClick();
        idle();
        ((EditText) again.getChildAt(1).findViewById(R.id.witnessListItem_etName)).setText("Dan Hill");
        ((EditText) again.getChildAt(1).findViewById(R.id.witnessListItem_etPhone)).setText("01632960444");
        // This clears the first row's phone while the second row is complete.
        type(R.id.witnessListItem_etPhone, "");
        click(R.id.claimWitnessDetails_lytSave);
        // Back returns to the checklist: the claim holds both witnesses, but the section is
        // unticked because the first witness has no phone.
        click(R.id.legalActivity_lytBack, activity);
        assertEquals(2, claim().getWitnesses().size());
        assertFalse(view(R.id.legalClaimChecklist_tvWitnessDetailsCheck).isSelected());
    }

    @Test
    public void claimSavedOfflineIsSentWhenNetworkReturns() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is kept so it can be restored after the offline submit.
        NetworkInfo network = cm.getActiveNetworkInfo();
        startClaimToChecklist(false);
        fillPersonal("Ann Rider", "01632960111", "ann@mail.example");
        fillIncident();
        click(R.id.legalClaimChecklist_tvDisclaimerCheckbox);
        // With no active network the submit cannot send.
        shadowOf(cm).setActiveNetworkInfo(null);
        click(R.id.legalClaimChecklist_lytSubmit);
        waitFor(() -> current() instanceof LegalClaimConfirmationFragment);
        // Without sending, the confirmation hides the done view. Status 4, the outstanding flag
        // and an enabled connectivity receiver show the claim was kept for later.
        assertEquals(View.GONE, view(R.id.legalClaimConfirmation_tvDone).getVisibility()); // the saved state
        assertEquals(4, claim().getInt("submission_status"));
        assertTrue(AppUser.getInstance().getBoolean("legal_claim_outstanding"));
        ComponentName receiver = new ComponentName(activity, ConnectivityChangeReceiver.class);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, activity.getPackageManager().getComponentEnabledSetting(receiver));
        GreenMail mail = new GreenMail(ServerSetupTest.SMTP);
        mail.setUser("claims@localhost", "claims@localhost", "claims");
        mail.start();
        try {
            // The network is restored and a connectivity broadcast is sent, so the enabled
            // receiver retries the claim.
            shadowOf(cm).setActiveNetworkInfo(network);
            activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            // Both waits are needed: the first for the mail and the cleared flag, the second for
            // the receiver disabling itself once nothing is outstanding.
            waitFor(() -> mail.getReceivedMessages().length > 0 && !AppUser.getInstance().getBoolean("legal_claim_outstanding"));
            waitFor(() -> activity.getPackageManager().getComponentEnabledSetting(receiver) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
            // Exactly one message shows the retry sent the claim once.
            assertEquals(1, mail.getReceivedMessages().length);
        } finally {
            mail.stop();
        }
    }

    @Test
    public void claimThatFailedIsSentAgainFromTheChecklist() throws Exception {
        startClaimToChecklist(false);
        // Submit is disabled while the claim is empty.
        assertFalse(view(R.id.legalClaimChecklist_lytSubmit).isEnabled()); // an empty claim
        fillPersonal("Ann Rider", "01632960111", "ann@mail.example");
        fillIncident();
        click(R.id.legalClaimChecklist_lytPhotos);
        addPhoto("one.jpg", true);
        click(R.id.claimPhotos_lytSave);
        click(R.id.legalClaimChecklist_tvDisclaimerCheckbox);
        // The send fails because nothing listens for SMTP, yet the confirmation screen is still
        // reached.
        click(R.id.legalClaimChecklist_lytSubmit); // no mail server is running
        waitFor(() -> current() instanceof LegalClaimConfirmationFragment);
        click(R.id.legalClaimConfirmation_lytHome);
        // The controller is taken out of opened before its teardown, so release in the base class
        // does not destroy it a second time.
        opened.remove(opened.size() - 1).pause().stop().destroy(); // Android ends the finished screen
        openLegalHome();
        answer("DIALOG_EDIT_EXISTING_CLAIM", false); // continue the saved claim
        // Submit is enabled again for the stored claim.
        assertTrue(view(R.id.legalClaimChecklist_lytSubmit).isEnabled());
        GreenMail mail = new GreenMail(ServerSetupTest.SMTP);
        mail.setUser("claims@localhost", "claims@localhost", "claims");
        mail.start();
        try {
            click(R.id.legalClaimChecklist_tvDisclaimerCheckbox); // unticked on every return to the checklist
            click(R.id.legalClaimChecklist_lytSubmit);
            waitFor(() -> current() instanceof LegalClaimConfirmationFragment);
            assertEquals(View.VISIBLE, view(R.id.legalClaimConfirmation_tvDone).getVisibility()); // sent
            assertEquals(1, mail.getReceivedMessages().length);
            assertTrue(GreenMailUtil.getBody(mail.getReceivedMessages()[0]).contains("Name:Ann Rider"));
            // Two parts: the body plus the single photo added earlier.
            assertEquals(2, ((Multipart) mail.getReceivedMessages()[0].getContent()).getCount()); // body and photo
        } finally {
            mail.stop();
        }
    }

    @Test
    public void outstandingClaimIsSentAtAppStart() {
        startClaimToChecklist(false);
        fillPersonal("Ann Rider", "01632960111", "ann@mail.example");
        fillIncident();
        click(R.id.legalClaimChecklist_tvDisclaimerCheckbox);
        click(R.id.legalClaimChecklist_lytSubmit); // no mail server is running
        // Status 4 marks the failed send as stored for later, so the test waits for it before
        // starting the server.
        waitFor(() -> claim().getInt("submission_status") == 4);
        GreenMail mail = new GreenMail(ServerSetupTest.SMTP);
        mail.setUser("claims@localhost", "claims@localhost", "claims");
        mail.start();
        try {
            // Constructing an AppSession alone sends the outstanding claim. The wait ends once one
            // mail has arrived and the stored claim is gone.
            new AppSession();
            waitFor(() -> mail.getReceivedMessages().length == 1 && new ClaimData().loadPersistedData() == null);
        } finally {
            mail.stop();
        }
    }
}
