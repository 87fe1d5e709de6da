/*
 * Drives the legal claim wizard end to end under Robolectric, starting each test from the startup
 * menu through the LegalTestBase helpers, then tapping views of the current fragment and answering
 * dialogs by their fragment tag. Navigation is checked by the class of the fragment in the
 * activity's container. Claim state is read from the activity's ClaimData, and stored state from a
 * fresh ClaimData's loadPersistedData. Location fixes are fed through the shadow LocationManager,
 * and asynchronous results are polled with waitFor. Mail submission is checked against a GreenMail
 * SMTP server that each mailing test starts and stops itself.
 */
package uk.co.evbenia.hybrid.legal;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.application.datamodel.content.ClaimData;
import uk.co.evbenia.hybrid.usecase.insurance.InsuranceFaqFragment;
import uk.co.evbenia.hybrid.usecase.legal.fragments.EvidencePhotosFragment;
import uk.co.evbenia.hybrid.usecase.legal.fragments.LegalClaimChecklistFragment;
import uk.co.evbenia.hybrid.usecase.legal.fragments.LegalClaimConfirmationFragment;
import uk.co.evbenia.hybrid.usecase.legal.fragments.LegalHomeFragment;
import uk.co.evbenia.hybrid.usecase.legal.fragments.LegalSpecifyLocationFragment;
import uk.co.evbenia.hybrid.usecase.legal.fragments.LegalStayCalmFragment;
import uk.co.evbenia.hybrid.usecase.legal.fragments.LegalUseCaseSelectorFragment;
import uk.co.evbenia.hybrid.usecase.legal.fragments.PersonalDetailsFragment;
import uk.co.evbenia.hybrid.usecase.legal.fragments.WitnessDetailsFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs of the legal claim wizard, each from the Legal menu item. */
@RunWith(RobolectricTestRunner.class)
public class LegalJobsTest extends LegalTestBase {

    @Test
    public void legalHomeAnswersAndStartsClaim() {
        // The home screen needs no claim yet; both insured answers are tried in turn, and only the
        // last one, No, is expected in storage.
        openLegalHome();
        click(R.id.legalHome_lytInsuranceYes);
        // Each answer swaps the start-claim label for its own string resource, so the label shows
        // which answer is selected.
        assertEquals(activity.getString(R.string.legalHome_tvStartClaim), text(R.id.legalHome_tvStartClaim));
        click(R.id.legalHome_lytInsuranceNo);
        assertEquals(activity.getString(R.string.legalHome_tvStartClaim_NO), text(R.id.legalHome_tvStartClaim));
        assertTrue(text(R.id.legalHome_tvInsuranceTitle).length() > 0);
        click(R.id.legalHome_lytStartClaim);
        // Starting as a non-customer skips the use case selector and lands on the location screen
        // with the claim typed Incident.
        assertTrue(current() instanceof LegalSpecifyLocationFragment);
        assertEquals("Incident", claim().getClaimType());
        // A new ClaimData loads what was persisted rather than the activity's copy, so this proves
        // the No answer was saved and not just held in memory.
        assertEquals(ClaimData.NEGATIVE_OPTION, new ClaimData().loadPersistedData().getString("insurance_customer"));
    }

    @Test
    public void useCaseSelectorOffersEachCase() {
        // Only the customer path shows the use case selector first.
        startClaim(true);
        assertTrue(current() instanceof LegalUseCaseSelectorFragment);
        // Each case sets its own claim type and next screen: theft goes to the location screen,
        // damage goes to the stay-calm screen.
        click(R.id.legalUseCaseSelector_lytReportTheft);
        assertEquals("Theft", claim().getClaimType());
        assertTrue(current() instanceof LegalSpecifyLocationFragment);
        // The activity's back view returns to the selector so the next row can be tried on the
        // same claim.
        click(R.id.legalActivity_lytBack, activity);
        click(R.id.legalUseCaseSelector_lytReportDamage);
        assertEquals("Accident", claim().getClaimType());
        assertTrue(current() instanceof LegalStayCalmFragment);
        click(R.id.legalActivity_lytBack, activity);
        // The phone permission is granted before the tap.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // The call row is found by its visible label and clicked through its parent.
        View callRow = findText(current().getView(), "Call our claims team");
        ((View) callRow.getParent()).performClick();
        idle();
        // A null tag answers the newest dialog fragment. Confirming starts a call intent, which is
        // checked for action and number.
        answer(null, true);
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:01632960000", call.getDataString());
        click(R.id.legalUseCaseSelector_tvAboutUs);
        // The about-us dialog must be closed before the FAQ link can be tapped on the screen below
        // it.
        assertTrue(showing("DIALOG_LEGAL_ABOUT_US"));
        answer("DIALOG_LEGAL_ABOUT_US", true);
        click(R.id.legalUseCaseSelector_tvFAQ);
        assertTrue(current() instanceof InsuranceFaqFragment);
    }

    @Test
    public void atTheSceneStayCalmRecordsLocation() {
        // Both location permissions are granted up front so that recording the location can ask
        // for fixes without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // A non-customer lands straight on the location screen. Choosing the accident location,
        // meaning at the scene, reveals the continue row.
        startClaim(false);
        click(R.id.legalSpecifyLocation_lytAccidentLocation);
        assertEquals(View.VISIBLE, view(R.id.legalSpecifyLocation_lytContinue).getVisibility());
        click(R.id.legalSpecifyLocation_lytContinue);
        assertTrue(current() instanceof LegalStayCalmFragment);
        // At the scene the stay-calm screen shows these four action rows and hides the
        // report-to-police row.
        for (int row : new int[]{R.id.legalStayCalm_lytTakePhotos, R.id.legalStayCalm_lytCallEmergencyService,
                R.id.legalStayCalm_lytWitness, R.id.legalStayCalm_lytRecordLocationRow2}) {
            assertEquals(View.VISIBLE, view(row).getVisibility());
        }
        assertEquals(View.GONE, view(R.id.legalStayCalm_lytReportToPolice).getVisibility());
        click(R.id.legalStayCalm_lytRecordLocationRow2);
        // A fix at latitude 51.5 is pushed through the shadow LocationManager. The update reaches
        // the claim asynchronously, so waitFor polls until the incident location reports that
        // latitude.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.5);
        fix.setLongitude(-0.12);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        waitFor(() -> claim().getIncident().getLocation().toLatLng().latitude == 51.5);
        click(R.id.legalStayCalm_lytTakePhotos);
        assertTrue(current() instanceof EvidencePhotosFragment);
        click(R.id.legalActivity_lytBack, activity);
        click(R.id.legalStayCalm_lytCallEmergencyService);
        assertTrue(showing("DIALOG_CALL_EMERGENCY_SERVICES"));
        // The emergency-call dialog is declined, so no call intent is expected.
        answer("DIALOG_CALL_EMERGENCY_SERVICES", false);
        // Continuing from stay-calm reaches the checklist with the start-new-claim dialog still on
        // top, which this test leaves unanswered.
        click(R.id.legalStayCalm_lytContinue);
        assertTrue(current() instanceof LegalClaimChecklistFragment);
        assertTrue(showing("DIALOG_START_NEW_CLAIM"));
    }

    @Test
    public void checklistOpensSectionsAndKeepsDisclaimer() {
        // A non-customer away from the scene, with the new-claim dialog confirmed.
        startClaimToChecklist(false);
        click(R.id.legalClaimChecklist_lytWitnessDetails);
        assertTrue(current() instanceof WitnessDetailsFragment);
        click(R.id.legalActivity_lytBack, activity);
        // Ticking the disclaimer both changes its label and stores POSITIVE_OPTION under truthful.
        click(R.id.legalClaimChecklist_tvDisclaimerCheckbox);
        assertEquals("done", text(R.id.legalClaimChecklist_tvDisclaimerCheckbox));
        assertEquals(ClaimData.POSITIVE_OPTION, claim().getString("truthful"));
        // A confirmed clear sends the user back to the legal home screen and deletes the stored
        // claim, so loading it again yields null.
        click(R.id.legalClaimChecklist_lytClearData);
        answer("DIALOG_CLEAR_CLAIM_DATA", true);
        assertTrue(current() instanceof LegalHomeFragment);
        assertNull(new ClaimData().loadPersistedData());
    }

    @Test
    public void detailScreensValidateAndSave() throws Exception {
        startClaimToChecklist(false);
        // An empty email makes save refuse: the screen stays on personal details with an error on
        // the email field. Saving again after typing one is accepted.
        fillPersonal("Ann Rider", "01632960111", "");
        assertTrue(current() instanceof PersonalDetailsFragment);
        assertNotNull(((TextView) view(R.id.claimPersonalDetails_etEmail)).getError());
        type(R.id.claimPersonalDetails_etEmail, "ann@mail.example");
        click(R.id.claimPersonalDetails_lytSave);
        // fillIncident stores time 09:05 and the involved person checked below.
        fillIncident();
        click(R.id.legalClaimChecklist_lytPhotos);
        addPhoto("one.jpg", true);
        click(R.id.claimPhotos_lytSave);
        click(R.id.legalClaimChecklist_lytWitnessDetails);
        click(R.id.claimWitnessDetails_lytWitnessYes);
        type(R.id.witnessListItem_etName, "Cat Walker");
        type(R.id.witnessListItem_etPhone, "01632960333");
        click(R.id.claimWitnessDetails_lytSave);
        assertTrue(current() instanceof LegalClaimChecklistFragment);
        // The stored claim is reloaded so that each section is proven saved. All four checklist
        // ticks must then be selected.
        ClaimData stored = new ClaimData().loadPersistedData();
        assertEquals("ann@mail.example", stored.getPersonal().getString("email"));
        assertEquals("09:05", stored.getIncident().getString("time"));
        assertEquals("Bob Driver", stored.getInvolvedPerson().getString("name"));
        assertEquals(1, stored.getPhotos().size());
        assertEquals("Cat Walker", stored.getWitnesses().get(0).getString("name"));
        for (int tick : new int[]{R.id.legalClaimChecklist_tvPersonalDetailsCheck, R.id.legalClaimChecklist_tvIncidentDetailsCheck,
                R.id.legalClaimChecklist_tvPhotosCheck, R.id.legalClaimChecklist_tvWitnessDetailsCheck}) {
            assertTrue(view(tick).isSelected());
        }
    }

    @Test
    public void incidentDetailsUseMyLocationAndBike() {
        // The permissions must precede the get-my-location tap, or no fix could be requested.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // The customer path, so the incident screen shows the object field and hides the report
        // field. The location yes/no question stays hidden until a fix arrives.
        startClaimToChecklist(true);
        click(R.id.legalClaimChecklist_lytIncidentDetails);
        assertEquals(View.VISIBLE, view(R.id.claimIncidentDetails_lytIncidentObject).getVisibility());
        assertEquals(View.GONE, view(R.id.claimIncidentDetails_lytIncidentReport).getVisibility());
        assertEquals(View.GONE, view(R.id.claimIncidentDetails_lytLocationQuestionYesNoButtons).getVisibility());
        click(R.id.claimIncidentDetails_lytGetMyLocation);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(53.4);
        fix.setLongitude(-2.2);
        fix.setTime(System.currentTimeMillis());
        // The simulated fix at 53.4 reveals the yes/no question asynchronously, hence the wait on
        // its visibility.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        waitFor(() -> view(R.id.claimIncidentDetails_lytLocationQuestionYesNoButtons).getVisibility() == View.VISIBLE);
        click(R.id.claimIncidentDetails_lytLocationCorrectYes);
        click(R.id.claimIncidentDetails_tvIncidentDateValue);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The date picker's maximum is no later than now, so a future incident date cannot be
        // picked.
        assertTrue(date.getDatePicker().getMaxDate() <= System.currentTimeMillis());
        // The default date and time are accepted unchanged; only their presence matters here.
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        click(R.id.claimIncidentDetails_tvIncidentTimeValue);
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        type(R.id.claimIncidentDetails_etIncidentObject, "Road bike, blue");
        type(R.id.claimIncidentDetails_etIncidentLocationText, "Canal path"); // asked for as the user was elsewhere
        click(R.id.claimIncidentDetails_lytInvolvedPersonNo);
        click(R.id.claimIncidentDetails_lytSave);
        assertTrue(current() instanceof LegalClaimChecklistFragment);
        assertTrue(view(R.id.legalClaimChecklist_tvIncidentDetailsCheck).isSelected());
        // Answering yes stores POSITIVE_OPTION under location_correct and keeps the fix's latitude
        // within 0.001.
        assertEquals(ClaimData.POSITIVE_OPTION, claim().getIncident().getString("location_correct"));
        assertEquals(53.4, claim().getIncident().getLocation().toLatLng().latitude, 0.001);
    }

    @Test
    public void submitMailsClaimWithPhotos() throws Exception {
        // The SMTP server runs only inside this try, and finally stops it even when an assertion
        // fails, so a later test can bind the port again.
        GreenMail mail = new GreenMail(ServerSetupTest.SMTP);
        mail.setUser("claims@localhost", "claims@localhost", "claims");
        mail.start();
        try {
            // This builds a full claim: all personal fields, the incident, two photos (one from
            // the gallery, one from the camera), no witnesses, and the disclaimer ticked.
            startClaimToChecklist(false);
            fillPersonal("Ann Rider", "01632960111", "ann@mail.example");
            fillIncident();
            click(R.id.legalClaimChecklist_lytPhotos);
            addPhoto("one.jpg", true);
            addPhoto("two.jpg", false);
            click(R.id.claimPhotos_lytSave);
            click(R.id.legalClaimChecklist_lytWitnessDetails);
            click(R.id.claimWitnessDetails_lytWitnessNo);
            click(R.id.claimWitnessDetails_lytSave);
            click(R.id.legalClaimChecklist_tvDisclaimerCheckbox);
            click(R.id.legalClaimChecklist_lytSubmit);
            // Sending runs off the main thread, so the test polls for the confirmation screen.
            waitFor(() -> current() instanceof LegalClaimConfirmationFragment);
            // Status 3 goes with the done view shown, the state the existing comment calls
            // submitted.
            assertEquals(3, claim().getInt("submission_status"));
            assertEquals(View.VISIBLE, view(R.id.legalClaimConfirmation_tvDone).getVisibility()); // the submitted state
            // The first received message is inspected for its recipient, body and parts.
            MimeMessage sent = mail.getReceivedMessages()[0];
            assertEquals("desk-two@mailhost.example", sent.getAllRecipients()[0].toString());
            String body = GreenMailUtil.getBody(sent);
            // The body carries the claimant's name, the date picked in fillIncident in
            // day/month/year form, and the involved person's name.
            assertTrue(body.contains("Name:Ann Rider") && body.contains("Date:17/05/2024") && body.contains("Name:Bob Driver"));
            // Three MIME parts: the text body plus one per photo.
            assertEquals(3, ((Multipart) sent.getContent()).getCount());
            assertTrue(body.contains("one.jpg") && body.contains("two.jpg"));
            // A successful send deletes the stored claim.
            assertNull(new ClaimData().loadPersistedData());
            click(R.id.legalClaimConfirmation_lytHome);
            // The confirmation's home row finishes the legal activity.
            assertTrue(activity.isFinishing());
        } finally {
            mail.stop();
        }
    }

    @Test
    public void storedClaimIsOfferedAgain() {
        // Only personal details are filled, so the stored claim is partial.
        startClaimToChecklist(false);
        fillPersonal("Ann Rider", "01632960111", "ann@mail.example");
        // Finishing and reopening from the menu makes the app find the stored claim and ask about
        // it.
        activity.finish();
        openLegalHome();
        assertTrue(showing("DIALOG_EDIT_EXISTING_CLAIM"));
        // The negative answer on the edit dialog continues the stored claim on the checklist with
        // its saved name and tick.
        answer("DIALOG_EDIT_EXISTING_CLAIM", false);
        assertTrue(current() instanceof LegalClaimChecklistFragment);
        assertEquals("Ann Rider", claim().getPersonal().getString("name"));
        assertTrue(view(R.id.legalClaimChecklist_tvPersonalDetailsCheck).isSelected());
        activity.finish();
        openLegalHome();
        // The positive answer on the edit dialog leads to the dismiss dialog. Its negative answer
        // returns to the legal home screen, and the claim stays stored, since the third round is
        // asked again.
        answer("DIALOG_EDIT_EXISTING_CLAIM", true);
        answer("DIALOG_DISMISS_EXISTING_CLAIM", false);
        assertTrue(current() instanceof LegalHomeFragment);
        activity.finish();
        openLegalHome();
        answer("DIALOG_EDIT_EXISTING_CLAIM", true);
        // Confirming the dismissal discards the stored claim and opens a fresh checklist, with the
        // personal name reset.
        answer("DIALOG_DISMISS_EXISTING_CLAIM", true);
        assertTrue(current() instanceof LegalClaimChecklistFragment);
        assertEquals("", claim().getPersonal().getString("name"));
    }
}
