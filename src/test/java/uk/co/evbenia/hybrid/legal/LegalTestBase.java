/*
 * Shared harness for the legal tests. Each test reaches LegalActivity the way a user does: from
 * the startup menu's Legal item, then the helpers walk the wizard forward. The activity field
 * always holds the screen under test, and every helper looks up views in the fragment in its
 * container. Every controller built through open is recorded in opened, and each test's teardown
 * destroys all of them and releases the content vault and the chosen region. The view helpers run
 * the main looper after each click so that fragment changes and dialogs are in place before the
 * next step; waitFor covers work that finishes off the main thread.
 */
package uk.co.evbenia.hybrid.legal;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.contentful.vault.Vault;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;
import uk.co.evbenia.hybrid.Waits;
import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.application.datamodel.content.AppUser;
import uk.co.evbenia.hybrid.application.datamodel.content.ClaimData;
import uk.co.evbenia.hybrid.application.datamodel.store.MenuStore;
import uk.co.evbenia.hybrid.application.datamodel.vault.ContentfulSpace;
import uk.co.evbenia.hybrid.extensions.PicassoProvider;
import uk.co.evbenia.hybrid.usecase.legal.activities.LegalActivity;
import uk.co.evbenia.hybrid.usecase.startup.activities.StartupActivity;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** Opens the legal screens as the app does: the startup menu's Legal item, then the Legal choice. */
abstract class LegalTestBase {
    /**
     * The screen under test, set by openFromMenu and reassigned by tests that recreate it.
     */
    LegalActivity activity;
    /**
     * Every controller built through open, in order, for teardown in release.
     */
    final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        StubServer.startForApp();
        // Robolectric quits background loopers after each test, so the shared Picasso of an
        // earlier test can no longer load: let the app build a new one.
        Field picasso = PicassoProvider.class.getDeclaredField("picasso");
        // setAccessible lets reflection write the field whatever its declared access.
        picasso.setAccessible(true);
        picasso.set(null, null);
    }

    @After
    public void release() {
        // Screens left open would stay reachable through the app's static instances in the next test.
        for (ActivityController<?> controller : opened) controller.pause().stop().destroy();
        Vault.with(RuntimeEnvironment.getApplication(), ContentfulSpace.class).releaseAll();
        AppUser.getInstance().clearRegion(); // the store chosen in openFromMenu
    }

    /**
     * The app's startup menu (for a UK store chosen on an earlier start): tapping its Legal item
     * opens LegalActivity, which shows its first screen.
     */
    LegalActivity openFromMenu() {
        // The country is set before the startup activity is built, so the menu loads for that
        // store.
        AppUser.getInstance().putField("country", RuntimeEnvironment.getApplication().getString(R.string.str_locale_country_iso_code_uk));
        StartupActivity startup = open(Robolectric.buildActivity(StartupActivity.class));
        // The menu loads asynchronously; its root must exist before the Legal item can be looked
        // up.
        waitFor(() -> MenuStore.getInstance().getRootItem() != null);
        // The Legal item's title is the text to search for on screen.
        String title = MenuStore.getInstance().findByTarget(LegalActivity.tag()).getString("title");
        // A one-element array lets the polling lambda store the view it finds, since a lambda
        // cannot assign a local variable.
        View[] cell = new View[1];
        waitFor(() -> (cell[0] = findText(startup.getWindow().getDecorView(), title)) != null);
        View tappable = cell[0];
        while (!tappable.hasOnClickListeners()) tappable = (View) tappable.getParent();
        tappable.performClick();
        // Robolectric only records the started intent, so that intent is used to build and open
        // LegalActivity directly.
        Intent intent = shadowOf(startup).getNextStartedActivity();
        activity = open(Robolectric.buildActivity(LegalActivity.class, intent));
        // The first fragment is added after setup, so the method waits until the container holds
        // one.
        waitFor(() -> current() != null);
        return activity;
    }

    <T extends Activity> T open(ActivityController<T> controller) {
        // The controller is recorded before setup, so teardown still covers it if setup throws.
        opened.add(controller);
        return controller.setup().get();
    }

    static View findText(View view, String text) {
        // The match is depth-first and on the whole text. The first match in child order wins, and
        // null means none was found.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** From the menu to the legal home screen. */
    void openLegalHome() {
        // The insurance selector's Legal row leads to the legal home screen.
        openFromMenu();
        click(R.id.legalInsuranceSelector_lytLegal);
    }

    /** Legal home: answers the insured question, then starts a claim. */
    void startClaim(boolean customer) {
        openLegalHome();
        click(customer ? R.id.legalHome_lytInsuranceYes : R.id.legalHome_lytInsuranceNo);
        click(R.id.legalHome_lytStartClaim);
    }

    /** A claim started away from the scene ends on the checklist. */
    void startClaimToChecklist(boolean customer) {
        startClaim(customer);
        // A customer first passes the use case selector, choosing incident. A non-customer is
        // already on the location screen, so both end by choosing elsewhere there.
        click(customer ? R.id.legalUseCaseSelector_lytReportIncident : R.id.legalSpecifyLocation_lytElsewhere);
        if (customer) click(R.id.legalSpecifyLocation_lytElsewhere);
        click(R.id.legalSpecifyLocation_lytContinue);
        // Continuing raises the start-new-claim dialog, and confirming it shows the checklist.
        answer("DIALOG_START_NEW_CLAIM", true);
    }

    void fillPersonal(String name, String phone, String email) {
        // Empty strings are typed as given; if save rejects them, the personal details screen
        // stays current.
        click(R.id.legalClaimChecklist_lytPersonalDetails);
        type(R.id.claimPersonalDetails_etName, name);
        type(R.id.claimPersonalDetails_etPhone, phone);
        type(R.id.claimPersonalDetails_etEmail, email);
        click(R.id.claimPersonalDetails_lytSave);
    }

    /** Incident details of a non-customer away from the scene, with one involved person. */
    void fillIncident() {
        click(R.id.legalClaimChecklist_lytIncidentDetails);
        click(R.id.claimIncidentDetails_tvIncidentDateValue);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so 4 is May.
        date.updateDate(2024, 4, 17);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        click(R.id.claimIncidentDetails_tvIncidentTimeValue);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Nine hours and five minutes, stored as 09:05.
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
        click(R.id.claimIncidentDetails_lytSave);
    }

    /** On the photos screen: taps the add tile and picks a new image file from the gallery or the camera. */
    String addPhoto(String name, boolean gallery) throws Exception {
        // The provider is registered under the media authority, so the app's query of the returned
        // content URI resolves to the file set in MediaProvider.path.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // A camera feature and an activity for the capture intent are registered, so the camera
        // choice has something to start.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.example";
        camera.activityInfo.name = "Camera";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(capture, camera);
        // The list rows are bound asynchronously, so the test waits for at least one before
        // searching.
        waitFor(() -> ((ListView) view(R.id.claimPhotos_lvPhotos)).getChildCount() > 0);
        ListView list = (ListView) view(R.id.claimPhotos_lvPhotos);
        View addTile = null;
        // The add tile is the first tile, in row and cell order, whose camera icon and tile are
        // both visible.
        for (int i = 0; i < list.getChildCount(); i++) {
            for (int cell : new int[]{R.id.photoRow_tvPhotoOneCamera, R.id.photoRow_tvPhotoTwoCamera, R.id.photoRow_tvPhotoThreeCamera}) {
                View icon = list.getChildAt(i).findViewById(cell);
                View tile = (View) icon.getParent();
                if (addTile == null && icon.getVisibility() == View.VISIBLE && tile.getVisibility() == View.VISIBLE) addTile = tile;
            }
        }
        addTile.performClick();
        idle();
        // The positive answer picks the gallery, the negative the camera.
        answer("DIALOG_CLAIM_ADD_EVIDENCE_PHOTO", gallery);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        // An 8 by 8 JPEG is written to the files directory, giving the app a real image to read.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        MediaProvider.path = file.getAbsolutePath();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A gallery pick returns a content URI. The camera returns RESULT_OK with no data, so the
        // app must use the file it asked the camera to fill.
        Intent result = gallery ? new Intent().setData(Uri.parse("content://media/external/images/media/7")) : null;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
        idle();
        return file.getAbsolutePath();
    }

    ClaimData claim() {
        return activity.getClaimData();
    }

    Fragment current() {
        // Null until the activity has added its first screen.
        return activity.getSupportFragmentManager().findFragmentById(R.id.legalActivity_fragmentContainer);
    }

    View view(int id) {
        return current().getView().findViewById(id);
    }

    void click(int id) {
        view(id).performClick();
        // Running the main looper lets posted fragment changes and dialogs settle before the next
        // step reads the screen.
        idle();
    }

    /** Clicks a view of the activity itself (header, back). */
    void click(int id, Activity host) {
        host.findViewById(id).performClick();
        idle();
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    /** Presses the positive or negative button of the dialog shown under this tag (null: the newest dialog). */
    void answer(String tag, boolean positive) {
        DialogFragment dialog = null;
        // Every fragment is scanned and the last match is kept, so a null tag takes the last
        // dialog fragment in the manager's list.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && (tag == null || tag.equals(f.getTag()))) dialog = (DialogFragment) f;
        }
        ((AlertDialog) dialog.getDialog()).getButton(positive ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
    }

    boolean showing(String tag) {
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag(tag);
        // A tag can still be found while the fragment is being removed, so isAdded is checked as
        // well.
        return dialog != null && dialog.isAdded();
    }

    static void idle() {
        // This runs the main looper's due tasks only; work on other threads needs waitFor.
        shadowOf(getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier condition) {
        // Delegates polling of the condition to the shared Waits helper.
        Waits.waitFor(condition);
    }
}
