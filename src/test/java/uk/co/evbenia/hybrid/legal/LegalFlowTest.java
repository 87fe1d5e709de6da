package uk.co.evbenia.hybrid.legal;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import javax.mail.internet.MimeMessage;

import uk.co.evbenia.hybrid.R;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LegalFlowTest extends LegalTestBase {
    @Test
    public void fullClaim() throws Exception {
        GreenMail mail = new GreenMail(ServerSetupTest.SMTP);
        mail.setUser("claims@localhost", "claims@localhost", "claims");
        mail.start();
        try {
            Robolectric.setupContentProvider(MediaProvider.class, "media");
            openLegalHome();
            click(R.id.legalHome_lytInsuranceNo);
            click(R.id.legalHome_lytStartClaim);
            click(R.id.legalSpecifyLocation_lytElsewhere);
            click(R.id.legalSpecifyLocation_lytContinue);
            System.out.println("CURRENT " + current() + " dialog " + showing("DIALOG_START_NEW_CLAIM"));
            answer("DIALOG_START_NEW_CLAIM", true);

            click(R.id.legalClaimChecklist_lytPersonalDetails);
            type(R.id.claimPersonalDetails_etName, "Ann Rider");
            type(R.id.claimPersonalDetails_etPhone, "01632960111");
            type(R.id.claimPersonalDetails_etEmail, "ann@mail.example");
            snap("personal");
            click(R.id.claimPersonalDetails_lytSave);
            System.out.println("CURRENT " + current());

            click(R.id.legalClaimChecklist_lytIncidentDetails);
            System.out.println("CURRENT " + current());
            click(R.id.claimIncidentDetails_tvIncidentDateValue);
            DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
            date.updateDate(2024, 4, 17);
            date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            click(R.id.claimIncidentDetails_tvIncidentTimeValue);
            TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
            time.updateTime(9, 5);
            time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            type(R.id.claimIncidentDetails_etIncidentLocationText, "High Street, Townsville");
            click(R.id.claimIncidentDetails_lytInvolvedPersonYes);
            type(R.id.claimIncidentDetails_etInvolvedPersonType, "Driver of the car");
            type(R.id.claimIncidentDetails_etInvolvedPersonName, "Bob Driver");
            type(R.id.claimIncidentDetails_etInvolvedPersonPhone, "01632960222");
            type(R.id.claimIncidentDetails_etInvolvedPersonRegNbr, "AB12 CDE");
            type(R.id.claimIncidentDetails_etInvolvedPersonInsurer, "Car Cover");
            type(R.id.claimIncidentDetails_etInvolvedPersonClaimNbr, "C-42");
            type(R.id.claimIncidentDetails_etIncidentReport, "A car pulled out in front of me.");
            snap("incident");
            click(R.id.claimIncidentDetails_lytSave);
            System.out.println("CURRENT " + current());

            shadowOf(RuntimeEnvironment_app()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA);
            shadowOf(activity.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA, true);
            click(R.id.legalClaimChecklist_lytPhotos);
            waitFor(() -> ((ListView) view(R.id.claimPhotos_lvPhotos)).getChildCount() > 0);
            view(R.id.photoRow_lytForegroundPhotoOne).performClick();
            idle();
            answer("DIALOG_CLAIM_ADD_EVIDENCE_PHOTO", true);
            MediaProvider.path = photo("one.jpg");
            Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
            System.out.println("PICK " + pick);
            shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
            idle();
            System.out.println("PHOTOS " + claim().getPhotos());
            snap("photos");
            click(R.id.claimPhotos_lytSave);
            System.out.println("CURRENT " + current());

            click(R.id.legalClaimChecklist_lytWitnessDetails);
            click(R.id.claimWitnessDetails_lytWitnessYes);
            type(R.id.witnessListItem_etName, "Cat Walker");
            type(R.id.witnessListItem_etPhone, "01632960333");
            snap("witness");
            click(R.id.claimWitnessDetails_lytSave);
            System.out.println("CURRENT " + current());
            click(R.id.legalClaimChecklist_tvDisclaimerCheckbox);
            snap("checklist");
            click(R.id.legalClaimChecklist_lytSubmit);
            waitFor(() -> claim().getInt("submission_status") >= 3);
            idle();
            System.out.println("STATUS " + claim().getInt("submission_status") + " CURRENT " + current());
            snap("confirmation");
            for (MimeMessage m : mail.getReceivedMessages()) {
                System.out.println("MAIL to " + java.util.Arrays.toString(m.getAllRecipients()) + " subject " + m.getSubject());
                m.writeTo(System.out);
            }
        } finally {
            mail.stop();
        }
    }

    static android.app.Application RuntimeEnvironment_app() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    static String photo(String name) throws Exception {
        File f = new File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), name);
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f.getAbsolutePath();
    }
}
