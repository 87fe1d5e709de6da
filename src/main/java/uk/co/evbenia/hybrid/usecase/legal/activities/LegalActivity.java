/*
 * Hosts the legal claim and insurance quote screens as fragments stacked in one container, and
 * acts as the click listener, dialog listener and permission-result receiver for all of them.
 * onCreate registers a back-stack listener, binds the views and starts a Vault sync. When the sync
 * callback finishes, and the optional Picasso load of one hero image has also finished,
 * routeEntryFragment picks the first screen from an intent extra and the please-wait overlay is
 * hidden. The hosted fragments share state with this activity through the static instance, the
 * ClaimData field and the customerType string. onClick dispatches by view id to navigation,
 * analytics pushes and ClaimData updates. Dialog answers are matched by the tag string each dialog
 * was shown with, so every show call and the onPositiveClick and onNegativeClick branches must use
 * the same tag strings.
 */
package uk.co.evbenia.hybrid.usecase.legal.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.contentful.vault.SyncCallback;
import com.contentful.vault.SyncConfig;
import com.contentful.vault.SyncResult;
import com.contentful.vault.Vault;
import com.squareup.picasso.Callback;

import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.application.animation.ViewAnimator;
import uk.co.evbenia.hybrid.application.datamodel.content.ClaimData;
import uk.co.evbenia.hybrid.application.datamodel.content.MenuItem;
import uk.co.evbenia.hybrid.application.datamodel.store.MenuStore;
import uk.co.evbenia.hybrid.application.datamodel.vault.ContentfulSpace;
import uk.co.evbenia.hybrid.application.datamodel.vault.ContentfulUtils;
import uk.co.evbenia.hybrid.application.datamodel.vault.VtInsuranceManagedContent;
import uk.co.evbenia.hybrid.application.datamodel.vault.VtInsuranceProduct;
import uk.co.evbenia.hybrid.application.dialog.ConfirmDialogFragment;
import uk.co.evbenia.hybrid.application.fragments.FontManager;
import uk.co.evbenia.hybrid.application.fragments.FragmentNavigator;
import uk.co.evbenia.hybrid.application.utils.AppUtils;
import uk.co.evbenia.hybrid.extensions.PicassoProvider;
import uk.co.evbenia.hybrid.listeners.MessageListener;
import uk.co.evbenia.hybrid.network.ContentfulClient;
import uk.co.evbenia.hybrid.tagging.TagManagerHelper;
import uk.co.evbenia.hybrid.usecase.insurance.InsuranceFaqFragment;
import uk.co.evbenia.hybrid.usecase.insurance.InsuranceHomeFragment;
import uk.co.evbenia.hybrid.usecase.insurance.InsuranceQuoteFragment;
import uk.co.evbenia.hybrid.usecase.insurance.InsuranceQuoteWebviewFragment;
import uk.co.evbenia.hybrid.usecase.insurance.LegalInsuranceSelectorFragment;
import uk.co.evbenia.hybrid.usecase.legal.fragments.EvidencePhotosFragment;
import uk.co.evbenia.hybrid.usecase.legal.fragments.IncidentDetailsFragment;
import uk.co.evbenia.hybrid.usecase.legal.fragments.LegalClaimChecklistFragment;
import uk.co.evbenia.hybrid.usecase.legal.fragments.LegalClaimConfirmationFragment;
import uk.co.evbenia.hybrid.usecase.legal.fragments.LegalHomeFragment;
import uk.co.evbenia.hybrid.usecase.legal.fragments.LegalSpecifyLocationFragment;
import uk.co.evbenia.hybrid.usecase.legal.fragments.LegalStayCalmFragment;
import uk.co.evbenia.hybrid.usecase.legal.fragments.LegalUseCaseSelectorFragment;
import uk.co.evbenia.hybrid.usecase.legal.fragments.PersonalDetailsFragment;
import uk.co.evbenia.hybrid.usecase.legal.fragments.WitnessDetailsFragment;
import uk.co.evbenia.hybrid.usecase.shop.classicnav.activities.HybridActivity;

/**
 * Legal activity manages the legal claim and insurance quote use cases
 */
public class LegalActivity extends FragmentActivity implements View.OnClickListener, ConfirmDialogFragment.ConfirmDialogListener, MessageListener {

    /**
     * Holds the most recently created activity. It is set in onCreate and cleared in onDestroy.
     */
    private static LegalActivity instance;


    /**
     * The working claim shared with the hosted fragments through getClaimData and passed into
     * their save methods. restoreClaimData, startClaim and the dialog answers replace the object
     * rather than change it, so any code that kept an earlier reference would still hold the old
     * claim afterwards.
     */
    private ClaimData claimData = new ClaimData();

    /**
     * Set to true in onStart and to false in onStop, and read only through isStarted. It therefore
     * covers the whole started period, not just the resumed one.
     */
    boolean resumed = false;

    // view fpr pleaseWait
    RelativeLayout pleaseWaitLayout;
    TextView pleaseWaitText;
    ImageView pleaseWaitIcon;

    // Legal Components
    LinearLayout breadcrumbLayout;
    TextView breadcrumbText;

    /**
     * The header views are bound in bindViews. When navigation is allowed they are restyled there,
     * and updateTitle may hide the title and logo again.
     */
    View headerDivider;
    RelativeLayout headerLayout;
    ImageView logoView;

    /**
     * The cancel and back views are found here, but their clicks arrive through onClick under the
     * legalActivity_lytCancel and legalActivity_lytBack ids.
     */
    LinearLayout cancelLayout;
    TextView cancelText;
    TextView titleText;
    TextView backText;
    /**
     * This bar is looked up in bindViews by an insuranceQuoteWebview id and handed out through
     * getProgressBar.
     */
    ProgressBar progressBar;

    /**
     * Kept as a field so onDestroy can pass it to Vault.cancel. It stays null until syncContent
     * has run.
     */
    SyncCallback syncCallback;

    /**
     * The single container that receives every fragment shown through FragmentNavigator.navigate.
     * The back-stack listener sets it to GONE when the stack count reaches zero.
     */
    FrameLayout fragmentContainer;



    /**
     * The number to dial. onPositiveClick fills it from a string resource just before
     * requestCallPermission, and dialCustomerPhone reads it either at once or later from the
     * permission result. While it is empty, no call is placed.
     */
    private String callNumber = "";
    /**
     * Assigned in registerBackStackListener, which onCreate runs before bindViews and syncContent.
     * Every navigate call, onMessage and onBackPressed rely on it being set.
     */
    FragmentManager fragmentManager;

    /**
     * Starts as NEGATIVE_OPTION and is changed only through setCustomerType. startClaim,
     * showClaimConfirmation and the start-claim analytics read it, so its value when the claim
     * starts decides which path the claim takes.
     */
    String customerType = ClaimData.NEGATIVE_OPTION;






    /**
     * refresh checklist
     */
    private void refreshChecklistFragment() {
        // refresh flags if we are on checklist
        if (LegalClaimChecklistFragment.getInstance() != null && LegalClaimChecklistFragment.getInstance().isAdded()) {

            // The isAdded check limits the refresh to a checklist fragment that is attached right
            // now. When none is attached, nothing happens, so this is called freely after
            // breadcrumb changes and claim resets.
            LegalClaimChecklistFragment.getInstance().refreshButtons();
        }
    }

    /**
     * show checklist fragment
     */
    private void showClaimChecklist() {

        TagManagerHelper.getInstance().pushScreenView("App - Claim- Checklist");

        // setBreadcrumb replaces the whole arguments bundle. It therefore runs on the fresh
        // fragment before navigate, and any argument set on it before that would be lost.
        LegalClaimChecklistFragment fragment = new LegalClaimChecklistFragment();
        setBreadcrumb(fragment, getString(R.string.legalClaimChecklist_breadcrumb_text));

        // Every screen in this activity is pushed with the ADD action under the fragment's own
        // tag. The slide-in animation marks a screen reached from a click.
        FragmentNavigator.navigate(LegalActivity.this, fragmentManager, fragmentContainer, fragment,
                LegalClaimChecklistFragment.getFragmentTag(), FragmentNavigator.FragmentAction.ADD, R.anim.activity_right_slide_in, false);

    }

    /**
     * show claim next step use case fragment
     */
    private void showClaimNextStep() {

        TagManagerHelper.getInstance().pushScreenView("App - Claim- Next Step");

        // The stay calm screen serves both the damage use case and the at-the-scene answer from
        // the location screen.
        LegalStayCalmFragment fragment = new LegalStayCalmFragment();
        setBreadcrumb(fragment, getString(R.string.legalStayCalm_breadcrumb_text));

        FragmentNavigator.navigate(LegalActivity.this, fragmentManager, fragmentContainer, fragment, LegalStayCalmFragment.getFragmentTag(),
                FragmentNavigator.FragmentAction.ADD, R.anim.activity_right_slide_in, false);
    }

    /**
     * Show the Specify Location Fragment
     */
    private void showSceneOfIncident() {

        TagManagerHelper.getInstance().pushScreenView("App - Claim- Scene of Incident");

        // The scene-of-incident screen. startClaim opens it for non-customers, and the incident
        // and theft use-case clicks open it too.
        LegalSpecifyLocationFragment fragment = new LegalSpecifyLocationFragment();
        setBreadcrumb(fragment, getString(R.string.legalSpecifyLocation_breadcrumb_text));

        FragmentNavigator.navigate(LegalActivity.this, fragmentManager, fragmentContainer, fragment,
                LegalSpecifyLocationFragment.getFragmentTag(), FragmentNavigator.FragmentAction.ADD, R.anim.activity_right_slide_in, false);
    }


    /***
     * show the default fragment
     */
    private void showDefaultFragment() {

        // The selector gets an empty breadcrumb title and animation 0. It is the root screen, so
        // it does not slide in like the screens reached from clicks.
        LegalInsuranceSelectorFragment fragment = new LegalInsuranceSelectorFragment();
        setBreadcrumb(fragment, "");

        // The back-stack tag here comes from getLogTag, not getFragmentTag. routeEntryFragment
        // uses the same getLogTag value as its default.
        FragmentNavigator.navigate(this, fragmentManager, fragmentContainer, fragment, LegalInsuranceSelectorFragment.getLogTag(),
                FragmentNavigator.FragmentAction.ADD, 0, false);
    }

    /**
     * routing fragment for entry to particular fragment
     */
    private void routeEntryFragment() {

        // decide which screen to display first
        String entryFragment = getIntent().getStringExtra("LEGAL_USE_CASE_ENTRY_FRAGMENT");

        // A null or empty extra becomes the selector's log tag. That tag matches none of the three
        // named branches below, so it ends in showDefaultFragment.
        if (entryFragment == null || "".equals(entryFragment)) {
            // empty default
            entryFragment = LegalInsuranceSelectorFragment.getLogTag();
        }

            // The three known tags open their screen as the root, with isRoot true and no
            // animation. Any other string opens the default selector. For example, the
            // InsuranceHomeFragment tag calls showInsuranceWelcome(true).
            if (entryFragment.equals(LegalUseCaseSelectorFragment.getFragmentTag())) {
                showUseCaseSelector(true);
            } else if (entryFragment.equals(LegalHomeFragment.getFragmentTag())) {
                showMainLegal(true);
            } else if (entryFragment.equals(InsuranceHomeFragment.getFragmentTag())) {
                showInsuranceWelcome(true);
            } else {
                showDefaultFragment();
            }
    }

    /**
     * Restore data from store
     *
     * @return true if existing claim data present
     */
    private boolean restoreClaimData() {

        // loadPersistedData is called on the current object. The field is replaced only when it
        // returns a non-null saved claim, and otherwise keeps its existing value.
        ClaimData dbClaim = claimData.loadPersistedData();

        if (dbClaim != null) {
            claimData = dbClaim;

            // Both claim entry clicks use a true result here to ask whether to edit the restored
            // claim. A false result sends them straight to the legal home screen.
            return true;
        }

        return false;
    }

    /**
     * check phone permissions and then dial customer number
     */
    private void requestCallPermission() {

        // The same single-permission array is checked here and again in dialCustomerPhone.
        String[] permissions = new String[]{Manifest.permission.CALL_PHONE};


        // If the permission is already held, the call is dialled at once. Otherwise the system
        // prompt is raised with request code 503, and case 503 of onRequestPermissionsResult calls
        // dialCustomerPhone only when the permission is granted.
        if (AppUtils.hasPermissions(this, permissions)) {
            dialCustomerPhone();
        } else {
            // you do not have permission go request runtime permissions
            ActivityCompat.requestPermissions(this, permissions,
                    503);
        }
    }

    /**
     * Dial customer phone
     */
    private void dialCustomerPhone() {
        // A null or empty callNumber ends the method silently, so neither the intent nor the
        // denied message is produced.
        if (callNumber != null && !callNumber.equals("")) {
            Intent intent = new Intent(Intent.ACTION_CALL);
            // The number is placed after a tel: scheme to build the URI that ACTION_CALL dials
            // directly.
            intent.setData(Uri.parse("tel:" + callNumber));

            String[] permissions = new String[]{Manifest.permission.CALL_PHONE};
            // The permission is checked again because this method is also reached from the
            // permission result. ACTION_CALL needs CALL_PHONE, so without it the denied message is
            // shown instead of starting the intent.
            if (AppUtils.hasPermissions(LegalActivity.this, permissions)) {
                startActivity(intent);
            } else
                AppUtils.showPermissionsDenied(permissions);
        }
    }

    /**
     * Display the about us section
     */
    private void showAboutUs() {

        // An empty fourth label gives a single-button dialog. The DIALOG_LEGAL_ABOUT_US tag has no
        // branch in either click handler, so closing it changes nothing here.
        ConfirmDialogFragment aboutUsDialog = new ConfirmDialogFragment(
                this, getString(R.string.legalInsurance_about_us_title),
                getString(R.string.legalInsurance_about_us_message),
                getString(R.string.legalInsurance_about_us_ok_button).toUpperCase(), "");
        aboutUsDialog.show(getSupportFragmentManager(), "DIALOG_LEGAL_ABOUT_US");
    }

    /**
     * display the claim checklist not completed message
     */
    private void showChecklistIncomplete() {
        ConfirmDialogFragment incompleteDialog;

        // This is reached only from the submit click after canSubmit returned false.
        // canSubmitWithTruthOrNone then chooses between the two texts. Both variants share one tag
        // that neither click handler matches, so they only inform the user.
        if (getClaimData().canSubmitWithTruthOrNone()) {
            // warn about truthful flag only
            incompleteDialog = new ConfirmDialogFragment(
                    this,
                    getString(R.string.legalClaimChecklist_str_truthful_not_set_title),
                    getString(R.string.legalClaimChecklist_str_truthful_not_set_message),
                    getString(R.string.legalClaimChecklist_str_truthful_not_set_ok_button),
                    "");

        } else {
            // claim incomplete
            incompleteDialog = new ConfirmDialogFragment(
                    this,
                    getString(R.string.legalClaimChecklist_str_claim_not_ready_title),
                    getString(R.string.legalClaimChecklist_str_claim_not_ready_message),
                    getString(R.string.legalClaimChecklist_str_claim_not_ready_ok_button),
                    "");

        }

        incompleteDialog.show(getSupportFragmentManager(), "DIALOG_CLAIM_NOT_COMPLETE");
    }

    /**
     * Start journey of purchase new insurance quote
     */
    private void showQuoteMain() {

        // Pushes the quote screen view, then slides in the quote fragment with its breadcrumb.
        TagManagerHelper.getInstance().pushScreenView("App - Quote- Main");

        InsuranceQuoteFragment fragment = new InsuranceQuoteFragment();
        setBreadcrumb(fragment, getString(R.string.insuranceQuote_breadcrumb_text));

        FragmentNavigator.navigate(this, fragmentManager, fragmentContainer, fragment,
                InsuranceQuoteFragment.getFragmentTag(), FragmentNavigator.FragmentAction.ADD, R.anim.activity_right_slide_in, false);
    }

    /**
     * retry locating on the stay calm screen
     */
    private void continueFlow() {
        // Relies on the static stay calm instance. The only caller is the record-location rows,
        // which belong to that screen.
        LegalStayCalmFragment.getInstance().retryLocating();
    }

    /**
     * sync content and display viewPager on success or error
     */
    private void syncContent() {
        // The overlay goes up before the sync starts. onContentLoaded hides it only after routing,
        // so the user never sees an empty container.
        showPleaseWait(getString(R.string.main_tvPleaseWait));

        // do the sync, and show the Viewpager
        SyncConfig syncConfig = SyncConfig.builder().setClient(ContentfulClient.getClient()).build();

        // The callback always goes on to route, whatever the sync result. A failed sync shows a
        // message and then carries on with whatever content is already stored on the device.
        syncCallback = new SyncCallback() {
            @Override
            public void onResult(SyncResult syncResult) {
                // Preloading of the remaining remote images is started only after a successful
                // sync.
                if (syncResult.isSuccessful()) {
                    // Great, hybrid content now on device
                    preloadImages();

                } else if (syncResult.error() != null) {
                    // The sync encountered an error, we report it.
                    AppUtils.showMessage("Contentful error: " + (syncResult.error().getMessage()), true);
                }

                // The content is looked up again after the sync. When it or its hero image is
                // missing, the image step is skipped and routing goes ahead at once.
                VtInsuranceManagedContent legalContent = ContentfulUtils.getLegalInsuranceManagedContent();

                // Both Picasso callbacks call onContentLoaded, so a failed image load still
                // routes. The image only changes how long routing waits.
                if (AppUtils.isNetworkAvailable() && legalContent != null && legalContent.whatWouldYouLikeToDoImage != null) {


                    // load an image into a dummy view before showing content
                    ImageView dummyImageView = findViewById(R.id.legalActivity_ivPicassoDummy);
                    // Loading into a view of this activity's layout holds routing until this one
                    // image has either loaded or failed.
                    PicassoProvider.getPicasso(LegalActivity.this).load(legalContent.getImagePathForAsset(legalContent.whatWouldYouLikeToDoImage)).into(dummyImageView, new Callback() {
                        @Override
                        public void onSuccess() {
                            onContentLoaded();
                        }

                        @Override
                        public void onError(Exception e) {
                            onContentLoaded();
                        }
                    });


                } else {
                    // This branch covers no network, no managed content and no hero image. In each
                    // case the screen is routed without waiting.
                    onContentLoaded();
                }


            }
        };

        // requestSync starts the sync and later calls the stored callback. Because the callback is
        // kept in the field, onDestroy can cancel it.
        Vault.with(this, ContentfulSpace.class).requestSync(syncConfig, syncCallback);
    }

    /**
     * on content loaded callback
     */
    private void onContentLoaded() {

        // The first screen is routed before the overlay is hidden, so the overlay comes down onto
        // a screen that is already in place. syncContent runs only from onCreate, so this normally
        // happens once per activity.
        routeEntryFragment();

        // display fragment list of use case
        hidePleaseWait();
    }

    /**
     * preload remote images
     */
    private void preloadImages() {
        // load all images
        VtInsuranceManagedContent legalContent = ContentfulUtils.getLegalInsuranceManagedContent();
        // When the sync stored no managed legal content, nothing is preloaded.
        if (legalContent != null) {
            legalContent.preloadRemoteImages();
        }
    }

    /**
     * update title, or hide it if no menu item targets this activity
     */
    private void updateTitle() {

        // Looks for the menu entry whose target equals tag(), the "LegalActivity" string.
        MenuItem menuItem = MenuStore.getInstance().findByTarget(LegalActivity.tag());

        if (menuItem != null) {
            // we have the title
            String title = menuItem.getName();
            // The title comes from the menu entry's name. bindViews calls this only when
            // navigation is allowed.
            titleText.setText(title);

        } else {
            // no title, hide header
            titleText.setVisibility(View.GONE);
            // The logo is already GONE in that bindViews branch. Hiding the title as well leaves
            // the header without text.
            logoView.setVisibility(View.GONE);
        }
    }

    /**
     * The same string serves as the menu target in updateTitle and as the CALLING_ACTIVITY value
     * in every fragment bundle built here.
     */
    public static String tag() {
        return "LegalActivity";
    }

    /**
     * show faq screen
     *
     */
    private void showFaq(int viewId) {

        // Builds its own bundle instead of calling setBreadcrumb, because it also stores
        // CALLING_VIEW. The value is the id of the clicked view: legalUseCaseSelector_tvFAQ or
        // insuranceHome_tvFAQ are the two callers in onClick.
        InsuranceFaqFragment fragment = new InsuranceFaqFragment();
        Bundle bundle = new Bundle();
        bundle.putString("CALLING_ACTIVITY", tag());
        bundle.putString("FRAGMENT_BREADCRUMB_TITLE", getString(R.string.insuranceFAQ_breadcrumb_text));
        bundle.putInt("CALLING_VIEW", viewId);

        fragment.setArguments(bundle);

        FragmentNavigator.navigate(this, fragmentManager, fragmentContainer, fragment,
                InsuranceFaqFragment.getFragmentTag(), FragmentNavigator.FragmentAction.ADD, R.anim.activity_right_slide_in, false);
    }

    /**
     * set bundle breadcrumb title
     *
     * @param fragment to configure
     * @param title    to set
     */
    private void setBreadcrumb(Fragment fragment, String title) {

        // The new bundle replaces any existing arguments. The two keys match the ones showFaq and
        // showInsuranceProduct write by hand.
        Bundle arg = new Bundle();
        arg.putString("CALLING_ACTIVITY", tag());
        arg.putString("FRAGMENT_BREADCRUMB_TITLE", title);
        fragment.setArguments(arg);

    }

    /**
     * show checklist fragment
     *
     * @param refreshCheckList should we prompt to start a new claim
     */
    private void showChecklistAndPrompt(boolean refreshCheckList) {

        // The checklist is pushed first, so the optional new-claim dialog opens on top of it.
        showClaimChecklist();

        if (refreshCheckList) {

            // Goes through the static instance, which onCreate sets to the newest activity. For
            // the activity currently on screen, that is the same object as this.
            LegalActivity.getInstance().showNewClaimDialog();
        }
    }

    /**
     * Returns null before the first onCreate and after the current instance's onDestroy. Fragments
     * that call back into the activity depend on it being set.
     */
    public static LegalActivity getInstance() {
        return instance;
    }

    /**
     * show fragment with use case option selection
     */
    private void showUseCaseSelector(boolean isRoot) {

        // The same screen-view name that showClaimNextStep pushes.
        TagManagerHelper.getInstance().pushScreenView("App - Claim- Next Step");

        // The isRoot flag picks the animation. true, from routeEntryFragment, gives 0. false, from
        // startClaim, gives activity_right_slide_in.
        int animation = isRoot ? 0 : R.anim.activity_right_slide_in;
        LegalUseCaseSelectorFragment fragment = new LegalUseCaseSelectorFragment();

        setBreadcrumb(fragment, getString(R.string.legalUseCaseSelector_breadcrumb_text));

        FragmentNavigator.navigate(this, fragmentManager, fragmentContainer, fragment,
                LegalUseCaseSelectorFragment.getFragmentTag(), FragmentNavigator.FragmentAction.ADD, animation, false);
    }

    /**
     * display Legal tab fragment with insurance option
     */
    private void showMainLegal(boolean isRoot) {

        TagManagerHelper.getInstance().pushScreenView("App - Claim- Main");

        // Same root rule as showUseCaseSelector. The clear-claim and dismiss dialog answers call
        // this with false, so the legal home slides in.
        int animation = isRoot ? 0 : R.anim.activity_right_slide_in;

        LegalHomeFragment fragment = new LegalHomeFragment();
        setBreadcrumb(fragment, getString(R.string.legalHome_breadcrumb_text));

        FragmentNavigator.navigate(this, fragmentManager, fragmentContainer, fragment,
                LegalHomeFragment.getFragmentTag(), FragmentNavigator.FragmentAction.ADD, animation, false);
    }

    /***
     * display call details dialog
     *
     * @param dialogTag determines which number to call
     */
    private void showCallDialog(String dialogTag) {
        // The default caption belongs to the use-case selector call. Only the emergency tag
        // switches it. The same tag goes on to show(), where onPositiveClick uses it to choose
        // which number to dial.
        String caption = getString(R.string.legalUseCaseSelector_str_call_wiggle);

        if ("DIALOG_CALL_EMERGENCY_SERVICES".equals(dialogTag)) {
            caption = getString(R.string.legalStayCalm_str_call_emergency_services);
        }
        // The caption is inserted with String.format into both the title and the message
        // templates, so each template is expected to take one string argument.
        ConfirmDialogFragment callDialog = new ConfirmDialogFragment(
                this,
                String.format(getString(R.string.legalInsurance_call_phone_number_title), caption),
                String.format(getString(R.string.legalInsurance_call_phone_number_message), caption),
                getString(R.string.legalInsurance_call_phone_number_ok_button).toUpperCase(),
                getString(R.string.legalInsurance_call_phone_number_cancel_button).toUpperCase());

        callDialog.show(getSupportFragmentManager(), dialogTag);
    }

    /**
     * show view for customer selection, insurance or legal
     */
    private void showInsuranceWelcome(boolean isRoot) {

        TagManagerHelper.getInstance().pushScreenView("App - Insurance- Quote Welcome");

        // The root rule again: only the routeEntryFragment entry opens this without animation. The
        // insurance selector click passes false.
        int animation = isRoot ? 0 : R.anim.activity_right_slide_in;

        InsuranceHomeFragment fragment = new InsuranceHomeFragment();
        setBreadcrumb(fragment, getString(R.string.insuranceHome_breadcrumb_text));

        FragmentNavigator.navigate(this, fragmentManager, fragmentContainer, fragment, InsuranceHomeFragment.getFragmentTag(),
                FragmentNavigator.FragmentAction.ADD, animation, false);
    }

    // region GETTERS AND SETTERS ...................................................................

    private String getCustomerType() {
        // Read by startClaim, showClaimConfirmation's counterpart branch and the start-claim
        // analytics choice.
        return customerType;
    }

    /**
     * Display edit existing claim dialog
     */
    private void showEditClaimDialog() {
        // The positive answer opens the dismiss dialog. The negative answer keeps the restored
        // claim and goes through resetClaim to the checklist.
        ConfirmDialogFragment editClaimDialog = new ConfirmDialogFragment(
                this, getString(R.string.legalActivity_str_edit_existing_claim_title),
                getString(R.string.legalActivity_str_edit_existing_claim_message),
                getString(R.string.legalActivity_str_edit_existing_claim_ok_button).toUpperCase(),
                getString(R.string.legalActivity_str_edit_existing_claim_cancel_button).toUpperCase());

        editClaimDialog.show(getSupportFragmentManager(), "DIALOG_EDIT_EXISTING_CLAIM");
    }

    /**
     * Show dismiss existing claim dialog
     */
    private void showDismissClaimDialog() {
        // The positive answer throws away the restored claim and saves an empty one. The negative
        // answer saves the restored claim again and returns to the legal home screen.
        ConfirmDialogFragment dismissClaimDialog = new ConfirmDialogFragment(
                this, getString(R.string.legalActivity_str_dismiss_existing_claim_title),
                getString(R.string.legalActivity_str_dismiss_existing_claim_message),
                getString(R.string.legalActivity_str_dismiss_existing_claim_ok_button).toUpperCase(),
                getString(R.string.legalActivity_str_dismiss_existing_claim_cancel_button).toUpperCase());
        dismissClaimDialog.show(getSupportFragmentManager(), "DIALOG_DISMISS_EXISTING_CLAIM");
    }

    /**
     * start new claim
     */
    private void startClaim() {
        claimData = null;

        // The fresh claim records the customer type and is persisted before refreshFragments, so
        // any attached detail fragment reloads from the new empty claim.
        claimData = new ClaimData();
        claimData.setString("insurance_customer", getCustomerType());
        claimData.persistData();
        refreshFragments();

        // redirect if customer only
        if (ClaimData.POSITIVE_OPTION.equals(getCustomerType())) {
            // A POSITIVE_OPTION customer picks a use case next. Everyone else gets claim_type
            // "Incident" and goes straight to the scene of incident. That claim_type is set after
            // persistData, so it is held only in memory until the claim is saved again.
            showUseCaseSelector(false);
        } else {
            claimData.setString("claim_type", "Incident");
            showSceneOfIncident();
        }
    }



    /**
     * register on back stack listener to trap on screen exit and update breadcrumb
     */
    private void registerBackStackListener() {

        // Sets the shared fragmentManager field. onCreate calls this first, so the field is ready
        // before bindViews and syncContent.
        fragmentManager = getSupportFragmentManager();

        fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // After each back-stack change, the fragment now on top of the container is read
                // so that its breadcrumb can be shown.
                Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.legalActivity_fragmentContainer);

                // setBreadcrumbTitle also refreshes the checklist. Returning from a detail screen
                // therefore updates the checklist buttons.
                setBreadcrumbTitle(currentFragment);

                // With zero entries left, the container is hidden. onBackPressed finishes the
                // activity at one entry, so back presses alone do not normally reach this state.
                if (fragmentManager.getBackStackEntryCount() == 0) {
                    // hide fragment container
                    fragmentContainer.setVisibility(View.GONE);
                }
            }
        });

    }
    // endregion

    // region FRAGMENT CALLBACK HANDLERS ............................................................

    /**
     * validate that personal details are done and proceed to checklist
     */
    private void backIfPersonalDone() {

        // The pattern shared by the four backIf methods: the fragment writes its fields into
        // claimData and returns whether they were valid. Only a true result pops back, normally to
        // the checklist. A missing fragment instance leaves everything as it is.
        if (PersonalDetailsFragment.getInstance() != null) {
            if (PersonalDetailsFragment.getInstance().saveAndValidate(claimData)) {
                onBackPressed();
            }
        }
    }

    /**
     * validate that incident details done and proceed to checklist
     */
    private void backIfIncidentDone() {

        if (IncidentDetailsFragment.getInstance() != null) {
            // saveToModel reports the validation result. A false result keeps the user on the
            // incident screen.
            if (IncidentDetailsFragment.getInstance().saveToModel(claimData)) {
                onBackPressed();
            }
        }
    }

    /**
     * validate that witness details done and proceed to checklist
     */
    private void backIfWitnessDone() {

        if (WitnessDetailsFragment.getInstance() != null) {
            // Same rule as the incident save: the screen is popped only when saveToModel accepts
            // the witness fields.
            if (WitnessDetailsFragment.getInstance().saveToModel(claimData)) {
                onBackPressed();
            }
        }
    }

    /**
     * validate that evidence photos done and proceed to checklist
     */
    private void backIfPhotosDone() {

        if (EvidencePhotosFragment.getInstance() != null) {
            // saveEvidence also runs after the no-evidence click has set evidence to
            // NEGATIVE_OPTION, so that choice is part of what it checks.
            if (EvidencePhotosFragment.getInstance().saveEvidence(claimData)) {
                onBackPressed();
            }
        }
    }


    /**
     * refresh fragments after new claim started
     */
    private void refreshFragments() {
        // update claim checklist
        refreshChecklistFragment();

        // update incident details
        if (IncidentDetailsFragment.getInstance() != null && IncidentDetailsFragment.getInstance().isAdded()) {
            // Each block is guarded by the instance and its isAdded state. Only fragments attached
            // now reload from the claim, and the others are left untouched.
            IncidentDetailsFragment.getInstance().populateFields();
        }

        // update personal details
        if (PersonalDetailsFragment.getInstance() != null && PersonalDetailsFragment.getInstance().isAdded()) {

            // Personal details reload through loadCustomerData, unlike the other screens, which
            // reload from the claim model.
            PersonalDetailsFragment.getInstance().loadCustomerData();
        }

        // update evidence photos
        if (EvidencePhotosFragment.getInstance() != null && EvidencePhotosFragment.getInstance().isAdded()) {

            EvidencePhotosFragment.getInstance().refreshList();
        }

        // witness details
        if (WitnessDetailsFragment.getInstance() != null && WitnessDetailsFragment.getInstance().isAdded()) {

            WitnessDetailsFragment.getInstance().loadFromModel();
        }
    }

    /**
     * Clear claim data dialog
     */
    private void showClearClaimDialog() {
        // The positive answer empties the claim and its saved copy. The negative answer has no
        // branch, so it changes nothing.
        ConfirmDialogFragment clearClaimDialog = new ConfirmDialogFragment(
                this, getString(R.string.legalActivity_str_clear_claim_title),
                getString(R.string.legalActivity_str_clear_claim_message),
                getString(R.string.legalActivity_str_clear_claim_ok_button).toUpperCase(),
                getString(R.string.legalActivity_str_clear_claim_cancel_button).toUpperCase());
        clearClaimDialog.show(getSupportFragmentManager(), "DIALOG_CLEAR_CLAIM_DATA");
    }

    //finish activity
    private void finishActivity() {
        // The single finish used by exitToShop when navigation is allowed.
        finish();
    }

    /**
     * display claim confirmation
     */
    private void showClaimConfirmation() {

        // The breadcrumb defaults to the non-customer text and switches to the customer text only
        // when customerType is POSITIVE_OPTION.
        LegalClaimConfirmationFragment fragment = new LegalClaimConfirmationFragment();

        String confirmTitle = getString(R.string.legalClaimConfirmation_breadcrumb_text_no_customer);

        if (ClaimData.POSITIVE_OPTION.equals(customerType)) {
            confirmTitle = getString(R.string.legalClaimConfirmation_breadcrumb_text_customer);
        }

        setBreadcrumb(fragment, confirmTitle);

        FragmentNavigator.navigate(this, fragmentManager, fragmentContainer, fragment,
                LegalClaimConfirmationFragment.getFragmentTag(), FragmentNavigator.FragmentAction.ADD, R.anim.activity_right_slide_in, false);
    }

    @Override
    public void onPositiveClick(DialogFragment dialog) {

        // Every branch compares the dialog's show tag. A tag with no branch, such as the about-us
        // or not-complete dialogs, is ignored.
        String tag = dialog.getTag();

        if ("DIALOG_EDIT_EXISTING_CLAIM".equals(tag)) {
            // Continuing from the edit prompt does not clear anything yet. It only chains to the
            // dismiss dialog.
            TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_legal_claim_main_continue), "claimpmAnswer1.2");
            // show discard dialog
            showDismissClaimDialog();
        } else if ("DIALOG_DISMISS_EXISTING_CLAIM".equals(tag)) {
            // The restored claim is replaced with an empty saved one before resetClaim refreshes
            // fragments and opens the checklist.
            TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_legal_claim_main_continue), "claimpmAnswer1.2.2");
            // The empty claim is saved before resetClaim refreshes the fragments. The checklist
            // then opens for the new claim without the start prompt.
            claimData = new ClaimData();
            claimData.persistData();
            // refresh and show checklist
            resetClaim();
        } else if ("DIALOG_CLAIM_ADD_EVIDENCE_PHOTO".equals(tag)) {
            // add evidence photo, delegate to fragment
            EvidencePhotosFragment.getInstance().openGallery();
        } else if ("DIALOG_CLAIM_REMOVE_EVIDENCE_PHOTO".equals(tag)) {
            // remove evidence photo
            String photoFileName = dialog.getArguments().getString("DIALOG_CLAIM_REMOVE_EVIDENCE_PHOTO");
            // The file name is read from the dialog's arguments under a key equal to the tag. That
            // dialog must therefore have been created with arguments holding it.
            EvidencePhotosFragment.getInstance().removeEvidence(photoFileName);
        } else if ("DIALOG_CLEAR_CLAIM_DATA".equals(tag)) {
            // The positive answer replaces the current claim with an empty one, deletes the saved
            // claim and goes back to the legal home screen.
            claimData = new ClaimData();
            claimData.clearPersistedData();
            // Attached detail screens reload from the empty claim before the legal home screen is
            // pushed.
            refreshFragments();
            // go back to first fragment
            showMainLegal(false);
        } else if ("DIALOG_CALL_WIGGLE_LEGAL_AND_INSURANCE".equals(tag)) {
            // The number is set before the permission step, because dialCustomerPhone may run
            // later from onRequestPermissionsResult and reads it from the field.
            callNumber = getString(R.string.legalUseCaseSelector_str_call_wiggle_phone);
            requestCallPermission();
        } else if ("DIALOG_CALL_EMERGENCY_SERVICES".equals(tag)) {
            callNumber = getString(R.string.legalStayCalm_str_call_emergency_services_phone);
            // Same flow as above, but with the emergency services number.
            requestCallPermission();
        } else if ("DIALOG_START_NEW_CLAIM".equals(tag)) {
            // The start-new-claim dialog has a single button, so its answer only records an
            // analytics event.
            TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_legal_claim_get_started), "checkliststartedpmAnswer1");
        }
    }

    // endregion

    /**
     * pushes a new breadcrumb text to the breadcrumb control
     *
     * @param fragment the current fragment
     */
    public void setBreadcrumbTitle(Fragment fragment) {
        // Called by the back-stack listener with the fragment on top. A null or empty title hides
        // the whole breadcrumb layout. Any other text shows it.
        String current = FragmentNavigator.getBreadcrumbTitle(fragment);

        if (current != null && !"".equals(current)) {
            // have a text, show it
            breadcrumbText.setText(current);
            breadcrumbLayout.setVisibility(View.VISIBLE);
        } else {
            // no text, hide control
            breadcrumbLayout.setVisibility(View.GONE);
        }

        // Refreshing here keeps the checklist buttons in step with claim changes made on the
        // screen that was just popped.
        refreshChecklistFragment();
    }

    @Override
    public void onMessage(String tag) {
        // Only the top back-stack entry is popped. The tag argument does not choose which entry
        // goes.
        fragmentManager.findFragmentByTag(tag);
        fragmentManager.popBackStack();
    }

    /**
     * loads url in webview inside app
     */
    public void showInsuranceProduct(VtInsuranceProduct product) {

        // The product's name becomes the breadcrumb and its url the quote URL, so product must be
        // non-null.
        InsuranceQuoteWebviewFragment fragment = new InsuranceQuoteWebviewFragment();

        Bundle bundle = new Bundle();
        bundle.putString("CALLING_ACTIVITY", tag());
        bundle.putString("FRAGMENT_BREADCRUMB_TITLE", product.name);
        bundle.putString("INSURANCE_PRODUCT_QUOTELINE_URL", product.url);

        fragment.setArguments(bundle);

        // Like the default selector, this screen is tagged by getLogTag.
        FragmentNavigator.navigate(this, fragmentManager, fragmentContainer, fragment, InsuranceQuoteWebviewFragment.getLogTag(),
                FragmentNavigator.FragmentAction.ADD, R.anim.activity_right_slide_in, false);
    }


    @Override
    public void onNegativeClick(DialogFragment dialog) {

        String tag = dialog.getTag();
        // Declining the edit prompt keeps the restored claim and opens the checklist for it.
        if ("DIALOG_EDIT_EXISTING_CLAIM".equals(tag)) {
            TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_legal_claim_main_continue), "claimpmAnswer1.1");
            // refresh and show checklist
            resetClaim();
        } else if ("DIALOG_DISMISS_EXISTING_CLAIM".equals(tag)) {
            TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_legal_claim_main_continue), "claimpmAnswer1.2.1");
            // back to legal home
            if (claimData != null) {
                claimData.persistData();
            }
            showMainLegal(false);
        } else if ("DIALOG_CLAIM_ADD_EVIDENCE_PHOTO".equals(tag)) {
            // add evidence photo, delegate to fragment
            EvidencePhotosFragment.getInstance().openCamera();
        }
    }

    // endregion

    /**
     * Set the customerType whether yes or no has been supplied
     *
     * @param customerType yes or no
     */
    public void setCustomerType(String customerType) {
        // Fragments call this with POSITIVE_OPTION or NEGATIVE_OPTION. startClaim and the
        // confirmation breadcrumb read the value later.
        this.customerType = customerType;
    }

    public ProgressBar getProgressBar() {
        // The bar bound in bindViews. It is exposed so the hosted screens can drive it.
        return progressBar;
    }

    /**
     * Show or update the please wait message
     *
     * @param message Message to display
     */
    public void showPleaseWait(String message) {

        // Calling this again while the overlay is up only changes the text and restarts the pulse
        // on the icon.
        pleaseWaitLayout.setVisibility(View.VISIBLE);

        ViewAnimator.getInstance();
        ViewAnimator.animateWithResource(pleaseWaitIcon, R.anim.pulse);

        pleaseWaitText.setText(message);
    }

    public ClaimData getClaimData() {
        // Returns whichever object currently holds the claim. Callers that cache it miss later
        // replacements.
        return claimData;
    }

    public boolean isStarted() {
        // True between onStart and onStop, whether or not the activity is in the foreground.
        return resumed;
    }

    /**
     * apply typefaces on some fonts
     */
    public void applyTypefaces() {
        // The views must already be bound, which is why bindViews calls this as its last step.
        breadcrumbText.setTypeface(FontManager.getInstance().bold);
        pleaseWaitText.setTypeface(FontManager.getInstance().regular);
        backText.setTypeface(FontManager.getInstance().regular);
        titleText.setTypeface(FontManager.getInstance().bold);
        cancelText.setTypeface(FontManager.getInstance().regular);
    }

    /**
     * bind all views with their respective layouts/controls
     */
    public void bindViews() {
        // breadcrumb layout

        breadcrumbLayout = findViewById(R.id.legalActivity_lytBreadcrumb);
        // All header views are looked up before the navigation check below, because that branch
        // and updateTitle use them.
        breadcrumbText = findViewById(R.id.legalActivity_tvBreadcrumb);
        logoView = findViewById(R.id.legalActivity_ivLogo);
        headerLayout = findViewById(R.id.legalActivity_Header);
        cancelLayout = findViewById(R.id.legalActivity_lytCancel);
        cancelText = findViewById(R.id.legalActivity_tvCancel);
        titleText = findViewById(R.id.legalActivity_tvTitle);
        backText = findViewById(R.id.legalActivity_tvBack);
        headerDivider = findViewById(R.id.headerDivider);

        // set header visibilty in reference to nav allowed
        if (AppUtils.isNavigationAllowed()) {
            // When navigation is allowed, the header switches to the tabbed colour with a visible
            // title, divider and cancel button. updateTitle may then hide the title again if no
            // menu entry targets this activity.
            headerLayout.setBackgroundColor(getResources().getColor(R.color.tabbedNavBarBG));
            titleText.setVisibility(View.VISIBLE);
            logoView.setVisibility(View.GONE);
            headerDivider.setVisibility(View.VISIBLE);
            cancelLayout.setVisibility(View.VISIBLE);
            updateTitle();
        }

        // progress bar
        pleaseWaitLayout = findViewById(R.id.lytPleaseWaitDark);
        // The please-wait views must be bound before syncContent, which onCreate calls next and
        // which shows the overlay at once.
        pleaseWaitText = findViewById(R.id.pleaseWaitDark_tvPleaseWait);
        pleaseWaitIcon = findViewById(R.id.pleaseWaitDark_ivPleaseWait);
        fragmentContainer = findViewById(R.id.legalActivity_fragmentContainer);

        // The progress bar is found by the webview layout's id inside this activity's content
        // view.
        progressBar = findViewById(R.id.insuranceQuoteWebview_pbLoadProgress);

        // apply typefaces
        applyTypefaces();
    }

    /**
     * hides the keyboard if visible
     */
    public void hideKeyboard() {
        // hide keyboard
        InputMethodManager inputManager = (InputMethodManager) LegalActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the decor view's window token, so the keyboard is hidden whichever view has focus.
        // onBackPressed calls this first.
        inputManager.hideSoftInputFromWindow(LegalActivity.this.getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * display start new claim dialog
     */
    public void showNewClaimDialog() {
        // Single-button dialog. Its tag's only effect is the analytics push in onPositiveClick.
        ConfirmDialogFragment newClaimDialog = new ConfirmDialogFragment(
                this, getString(R.string.legalActivity_str_start_new_claim_title),
                getString(R.string.legalActivity_str_start_new_claim_message),
                getString(R.string.legalActivity_str_start_new_claim_ok_button).toUpperCase(), "");
        newClaimDialog.show(getSupportFragmentManager(), "DIALOG_START_NEW_CLAIM");
    }

    /**
     * update the confirmation view if it is shown, otherwise display it
     */
    public void submitOrConfirm() {

        // A confirmation screen that is already attached is updated in place, which avoids pushing
        // a second copy. Otherwise a new confirmation is pushed.
        if (LegalClaimConfirmationFragment.getInstance() != null && LegalClaimConfirmationFragment.getInstance().isAdded()) {

            // already in confirmation screen, update it
            LegalClaimConfirmationFragment.getInstance().updateState();

        } else {
            // show confirmation screen
            showClaimConfirmation();
        }
    }

    /**
     * resets claim and shows checklist
     */
    public void resetClaim() {

        // The checklist is shown without the start prompt. Both the keep-claim and the
        // discard-claim answers end here.
        refreshFragments();
        showChecklistAndPrompt(false);
    }

    /**
     * exit use case to shop
     */
    public void exitToShop() {

        // check if we are embedded
        if (AppUtils.isNavigationAllowed()) {
            // When navigation is allowed, this activity is simply finished, returning to whatever
            // started it.
            finishActivity();
        } else {
            // close any running hybrid activity and reopen it on the shop
            if (HybridActivity.getInstance() != null) {
                // Any running hybrid activity is finished first. A new one is then started with
                // the shop button's id as its caller key, and this activity finishes too.
                HybridActivity.getInstance().finish();
            }

            Intent intent = new Intent(this, HybridActivity.class);

            // REORDER_TO_FRONT brings an existing instance of that activity forward if one remains
            // in the task. The result request code is 0.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra(HybridActivity.webViewCallerKey, R.id.startup_btnShop);
            startActivityForResult(intent, 0);

            finish();
        }
    }

    /**
     * hide please wait layout
     */
    public void hidePleaseWait() {
        // INVISIBLE hides the overlay but keeps its space in the layout. showPleaseWait makes it
        // VISIBLE again.
        pleaseWaitLayout.setVisibility(View.INVISIBLE);
    }

    // region MENU LIFE CYCLE IMPLEMENTATION ...............................................................

    @Override
    public void onBackPressed() {

        // The order of checks matters. Webview history goes first. The confirmation screen and a
        // stack of one finish the activity. Anything else pops normally.
        hideKeyboard();
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.legalActivity_fragmentContainer);

        // The webview branch applies only while its history can go back. Once it cannot, the later
        // checks decide.
        if (currentFragment instanceof InsuranceQuoteWebviewFragment && InsuranceQuoteWebviewFragment.getInstance().canGoBack()) {
            InsuranceQuoteWebviewFragment.getInstance().goBack();
        } else if (currentFragment instanceof LegalClaimConfirmationFragment) {
            // Back from the confirmation screen closes the activity instead of returning to the
            // checklist of a submitted claim.
            finish();
        } else if (fragmentManager.getBackStackEntryCount() == 1) {
            // With only the root screen left, for example the selector opened by
            // routeEntryFragment, back finishes the activity instead of popping to an empty
            // container.
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {

        // The clickable views of all the hosted fragments are matched here by id. A new clickable
        // view needs its own case, or it falls to default and is ignored.
        switch (view.getId()) {
            // region Claim Checklist Fragment
            case R.id.legalClaimChecklist_lytPersonalDetails:
                // open personal details fragment

                TagManagerHelper.getInstance().pushScreenView("App - Claim- Personal Details");
                TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_legal_claim_checklist), "claimchecklist1");

                // Personal details are tagged with getScreenName, while the other detail screens
                // use getLogTag.
                FragmentNavigator.navigate(this, fragmentManager, fragmentContainer, new PersonalDetailsFragment(),
                        PersonalDetailsFragment.getScreenName(), FragmentNavigator.FragmentAction.ADD, R.anim.activity_right_slide_in, false);

                break;


            case R.id.legalClaimChecklist_lytIncidentDetails:

                TagManagerHelper.getInstance().pushScreenView("App - Claim- Incident Details");
                TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_legal_claim_checklist), "claimchecklist2");

                FragmentNavigator.navigate(this, fragmentManager, fragmentContainer, new IncidentDetailsFragment(),
                        IncidentDetailsFragment.getLogTag(), FragmentNavigator.FragmentAction.ADD, R.anim.activity_right_slide_in, false);

                break;


            case R.id.legalClaimChecklist_lytPhotos:
                // open photo upload fragment
                TagManagerHelper.getInstance().pushScreenView("App - Claim- Photo Upload");
                TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_legal_claim_checklist), "claimchecklist3");

                FragmentNavigator.navigate(this, fragmentManager, fragmentContainer, new EvidencePhotosFragment(),
                        EvidencePhotosFragment.getLogTag(), FragmentNavigator.FragmentAction.ADD, R.anim.activity_right_slide_in, false);

                break;

            case R.id.legalClaimChecklist_lytWitnessDetails:
                // open witness details fragment
                TagManagerHelper.getInstance().pushScreenView("App - Claim- Witness Details");
                TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_legal_claim_checklist), "claimchecklist4");
                FragmentNavigator.navigate(this, fragmentManager, fragmentContainer, new WitnessDetailsFragment(),
                        WitnessDetailsFragment.getLogTag(), FragmentNavigator.FragmentAction.ADD, R.anim.activity_right_slide_in, false);

                break;

            case R.id.legalClaimChecklist_lytClearData:

                // clear data dialog
                TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_legal_claim_checklist), "claimchecklist5");
                // Only the dialog is opened here. The claim is cleared in onPositiveClick.
                showClearClaimDialog();

                break;
            case R.id.legalClaimChecklist_tvDisclaimerCheckbox:
                // toggle disclaimer
                LegalClaimChecklistFragment.getInstance().toggleDisclaimer(claimData);
                break;
            case R.id.legalClaimChecklist_lytSubmit:
                // canSubmit gates the submission. When it fails, showChecklistIncomplete picks the
                // message.
                if (claimData.canSubmit()) {

                    TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_legal_claim_checklist), "claimchecklist6");
                    LegalClaimChecklistFragment.getInstance().submitClaim(claimData);

                } else {
                    // claim is not complete, notify user
                    showChecklistIncomplete();
                }

                break;
            // endregion

            // region Claim Confirmation fragment
            case R.id.legalClaimConfirmation_lytHome:

                // The submission status selects which screen view and event are pushed: 3 and 4
                // each have their own pair, and any other value pushes neither. Every value then
                // leads to exitToShop.
                int submitStatus = claimData.getInt("submission_status");

                if (3 == submitStatus) {
                    TagManagerHelper.getInstance().pushScreenView("App - Claim- Submitted");
                    TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_legal_claim_confirmation_positive), "claimsubmitted1");
                } else if (4 == submitStatus) {
                    TagManagerHelper.getInstance().pushScreenView("App - Claim- Offline");
                    TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_legal_claim_confirmation_negative), "claimoffline1");
                }

                exitToShop();
                break;
            // endregion

            // region Main Legal Fragments....................................................................
            case R.id.legalHome_lytStartClaim:

                // update event based on logic
                if (ClaimData.POSITIVE_OPTION.equals(getCustomerType())) {
                    // The analytics event depends on the current customerType. startClaim reads
                    // the same value just after.
                    TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_legal_claim_main), "claimmain3");
                } else {
                    TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_legal_claim_main), "claimmain4");
                }

                // proceed to start claim
                startClaim();
                break;

            // custom radio buttons for customer type
            case R.id.legalHome_lytInsuranceYes:
            case R.id.legalHome_lytInsuranceNo:
                // refreshChoiceGroup is called with the tapped option of the custom radio pair
                // before the fragment reads the choice back.
                AppUtils.refreshChoiceGroup(view);
                LegalHomeFragment.getInstance().updateInsuranceChoice();
                break;
            // endregion

            // region Conrete Use Case Fragments .............................................................
            case R.id.legalUseCaseSelector_lytReportIncident:

                TagManagerHelper.getInstance().pushScreenView("App - Claim- Incident Help");
                TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_legal_claim_next_step), "claimnextstep1");

                // claim_type is set in memory before navigating. Incident and Theft both go to the
                // scene of incident, while Accident, below, goes straight to the stay calm screen.
                claimData.setString("claim_type", "Incident");
                showSceneOfIncident();
                break;

            case R.id.legalUseCaseSelector_lytReportTheft:

                TagManagerHelper.getInstance().pushScreenView("App - Claim- Theft Help");
                TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_legal_claim_next_step), "claimnextstep2");

                claimData.setString("claim_type", "Theft");
                showSceneOfIncident();

                break;
            case R.id.legalUseCaseSelector_lytReportDamage:

                TagManagerHelper.getInstance().pushScreenView("App - Claim- Damage Help");
                TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_legal_claim_next_step), "claimnextstep3");

                claimData.setString("claim_type", "Accident");
                showClaimNextStep();

                break;
            case R.id.legalUseCaseSelector_lytCallWiggle:
                TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_legal_claim_next_step), "claimnextstep4");
                showCallDialog("DIALOG_CALL_WIGGLE_LEGAL_AND_INSURANCE");
                break;
            case R.id.legalUseCaseSelector_tvFAQ:
                TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_legal_claim_next_step), "claimnextstep5");

                // The clicked view's id is passed through, so the FAQ screen receives CALLING_VIEW
                // for this entry point.
                showFaq(view.getId());

                break;

            case R.id.legalUseCaseSelector_tvAboutUs:
                TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_legal_claim_next_step), "claimnextstep6");
                showAboutUs();
                break;
            // endregion

            // region Specify location fragment ..............................................................
            case R.id.legalSpecifyLocation_lytElsewhere:
            case R.id.legalSpecifyLocation_lytAccidentLocation:
                // The chosen option is marked first. saveLocation then writes to claimData, and
                // the continue case reads at_incident_location from it.
                AppUtils.refreshChoiceGroup(view);
                LegalSpecifyLocationFragment.getInstance().saveLocation(claimData);
                break;

            case R.id.legalSpecifyLocation_lytContinue:

                TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_legal_claim_scene_of_incident), "claimscene3");
                // validate
                String incidentChoice = claimData.getString("at_incident_location");

                // Only POSITIVE_OPTION leads to the next step. Any other value, including an unset
                // one read as null, goes to the checklist and asks the user to start a new claim.
                if (ClaimData.POSITIVE_OPTION.equals(incidentChoice)) {
                    // they have choosen at the incident , go to next claim step
                    showClaimNextStep();

                } else {

                    // show checklist and ask to start new claim
                    showChecklistAndPrompt(true);
                }

                break;
            // endregion

            // region Stay Calm Fragment .....................................................................
            case R.id.legalStayCalm_lytRecordLocationRow1:
            case R.id.legalStayCalm_lytRecordLocationRow2:

                // The claim type only picks the analytics event. An unknown type pushes nothing,
                // and continueFlow still runs.
                if ("Incident".equals(claimData.getClaimType())) {
                    TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_legal_claim_incident_help), "claimincidenthelp4");
                } else if ("Theft".equals(claimData.getClaimType())) {
                    TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_legal_claim_theft_help), "claimthefthelp3");
                } else if ("Accident".equals(claimData.getClaimType())) {
                    TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_legal_claim_accident_help), "claimdamage2");
                }

                continueFlow();
                break;
            case R.id.legalStayCalm_lytTakePhotos:

                // The same per-type event choice as above, with different event names. The
                // evidence screen opens whatever the type.
                if ("Incident".equals(claimData.getClaimType())) {
                    TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_legal_claim_incident_help), "claimincidenthelp2");
                } else if ("Theft".equals(claimData.getClaimType())) {
                    TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_legal_claim_theft_help), "claimthefthelp1");
                } else if ("Accident".equals(claimData.getClaimType())) {
                    TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_legal_claim_accident_help), "claimdamage1");
                }

                FragmentNavigator.navigate(this, fragmentManager, fragmentContainer, new EvidencePhotosFragment(),
                        EvidencePhotosFragment.getLogTag(), FragmentNavigator.FragmentAction.ADD, R.anim.activity_right_slide_in, false);


                break;
            case R.id.legalStayCalm_lytReportToPolice:
                // Shows a message. Only a Theft claim also pushes an event.
                AppUtils.showMessage("Report to police", true);
                if ("Theft".equals(claimData.getClaimType())) {
                    TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_legal_claim_theft_help), "claimthefthelp2");
                }
                break;
            case R.id.legalStayCalm_lytWitness:
                // open witness screen
                FragmentNavigator.navigate(this, fragmentManager, fragmentContainer, new WitnessDetailsFragment(),
                        WitnessDetailsFragment.getLogTag(), FragmentNavigator.FragmentAction.ADD, R.anim.activity_right_slide_in, false);

                break;

            case R.id.legalStayCalm_lytCallEmergencyService:
                TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_legal_claim_incident_help), "claimincidenthelp1");
                // The emergency tag makes showCallDialog swap the caption. onPositiveClick dials
                // the emergency number for it.
                showCallDialog("DIALOG_CALL_EMERGENCY_SERVICES");
                break;
            case R.id.legalStayCalm_lytContinue:

                if ("Incident".equals(claimData.getClaimType())) {
                    TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_legal_claim_incident_help), "claimincidenthelp5");
                } else if ("Theft".equals(claimData.getClaimType())) {
                    TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_legal_claim_theft_help), "claimthefthelp4");
                } else if ("Accident".equals(claimData.getClaimType())) {
                    TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_legal_claim_accident_help), "claimdamage3");
                }

                // Continuing from stay calm reaches the checklist with the new-claim prompt on top
                // of it.
                showChecklistAndPrompt(true);
                break;
            // endregion

            // region Incident Details fragment ..............................................................
            case R.id.claimIncidentDetails_tvIncidentDateValue:

                // The incident-detail cases all go through the static IncidentDetailsFragment
                // instance, which is on screen when its views are clicked.
                IncidentDetailsFragment.getInstance().openDatePicker();
                break;
            case R.id.claimIncidentDetails_tvIncidentTimeValue:

                IncidentDetailsFragment.getInstance().openTimePicker();
                break;

            case R.id.claimIncidentDetails_lytInvolvedPersonYes:
            case R.id.claimIncidentDetails_lytInvolvedPersonNo:
                // The involved-person pair: mark the tapped option, then let the fragment show or
                // hide its fields.
                AppUtils.refreshChoiceGroup(view);
                IncidentDetailsFragment.getInstance().updateInvolvedPersonFields();
                break;

            case R.id.claimIncidentDetails_lytLocationCorrectYes:
                TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_legal_claim_incident_detail), "claimincidentdetails1");
                // Confirming the location stops location updates. Rejecting it, below, shows the
                // static map and clears the location text before marking the choice.
                IncidentDetailsFragment.getInstance().stopLocationUpdates();
                AppUtils.refreshChoiceGroup(view);
                break;

            case R.id.claimIncidentDetails_lytLocationCorrectNo:
                TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_legal_claim_incident_detail), "claimincidentdetails2");
                IncidentDetailsFragment.getInstance().showStaticMap();
                IncidentDetailsFragment.getInstance().setLocationText("");
                AppUtils.refreshChoiceGroup(view);

                break;
            case R.id.claimIncidentDetails_lytGetMyLocation:

                IncidentDetailsFragment.getInstance().onMyLocationButtonClick();

                break;

            case R.id.claimIncidentDetails_lytSave:

                TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_legal_claim_incident_detail), "claimincidentdetails4");
                backIfIncidentDone();
                break;

            // endregion

            // region Photos fragment ........................................................................
            case R.id.claimPhotos_lytNoEvidence:
                TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_legal_claim_photos), "claimphoto2");
                // evidence is set to NEGATIVE_OPTION before backIfPhotosDone, so saveEvidence sees
                // the no-evidence choice.
                claimData.setString("evidence", ClaimData.NEGATIVE_OPTION);
                backIfPhotosDone();
                break;
            case R.id.claimPhotos_lytSave:
                TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_legal_claim_photos), "claimphoto3");
                backIfPhotosDone();
                break;
            // endregion

            // region Witness fragment............................................................................
            case R.id.claimWitnessDetails_lytWitnessYes:
            case R.id.claimWitnessDetails_lytWitnessNo:
                AppUtils.refreshChoiceGroup(view);
                // The witness yes/no pair marks the tapped option, then calls onYesNoChanged with
                // true.
                WitnessDetailsFragment.getInstance().onYesNoChanged(true);
                break;
            case R.id.claimWitnessDetails_lytSave:
                TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_legal_claim_witness_detail), "claimwitness4");
                backIfWitnessDone();
                break;
            // endregion

            // region PERSONAL DETAILS FRAGMENT .......................................................................
            case R.id.claimPersonalDetails_lytSave:
                TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_legal_claim_personal_detail), "claimpersonaldetails1");
                backIfPersonalDone();
                break;
            // endregion

            // region INSURANCE SELECTOR FRAGMENT .................................................................
            case R.id.legalInsuranceSelector_lytInsurance:

                // direct to welcome screen to allow selection of activity insurance or legal activity insurance
                TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_insurance_welcome), "insurancewelcome1");

                showInsuranceWelcome(false);
                break;
            case R.id.legalInsuranceSelector_lytLegal:
                TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_insurance_welcome), "insurancewelcome2");
                // we are direct to Start a claim

                if (restoreClaimData()) {

                    // restoreClaimData has already loaded any saved claim into the field by this
                    // point. The insurance home claim entry below behaves the same way.
                    TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_legal_claim_main_continue), "claimpmload");
                    // claim exists
                    showEditClaimDialog();

                } else {
                    showMainLegal(false);
                }

                break;
            // endregion

            // region INSURANCE HOME FRAGMENT ...................................................................
            case R.id.insuranceHome_lytClaim:

                // move to claim
                TagManagerHelper.getInstance().pushScreenView("App - Claim- Main");
                // This claim entry also pushes the claim main screen view before checking for a
                // saved claim.
                TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_insurance_quote_welcome), "insurancewelcome2");

                if (restoreClaimData()) {

                    // tag loading of saved claim
                    TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_legal_claim_main_continue), "claimpmload");

                    // claim exists
                    showEditClaimDialog();

                } else {
                    showMainLegal(false);
                }

                break;
            case R.id.insuranceHome_lytQuote:

                TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_insurance_quote_welcome), "insurancewelcome1");
                // Opens the quote flow from insurance home.
                showQuoteMain();

                break;
            case R.id.insuranceHome_tvFAQ:
                TagManagerHelper.getInstance().pushScreenView("App - Quote - FAQs");
                TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_insurance_quote_welcome), "insurancewelcome3");
                showFaq(view.getId());
                break;
            // endregion

            case R.id.legalActivity_lytCancel:
                // Cancel finishes the activity directly, without going through onBackPressed or
                // its webview and back-stack checks.
                finish();
                break;
            case R.id.legalActivity_ivLogo:
                // The logo is tinted with the accent colour just before the activity finishes.
                logoView.setColorFilter(getResources().getColor(R.color.orangeButton));// set accent to button
                finish();
                break;

            case R.id.legalActivity_lytBack:
                // The on-screen back view shares every rule of the hardware back button.
                onBackPressed();
                break;
            default:
                break;
        }
    }

    // endregion

    // region LIFE CYCLE IMPLEMENTATION .............................................................................
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before anything else runs, because code reached from here, such as
        // showChecklistAndPrompt or a fragment restored by super.onCreate, goes back through
        // getInstance().
        instance = this;
        // requestWindowFeature must come before setContentView, which Android requires for window
        // features.
        super.onCreate(savedInstanceState);
        // setup window with no title
        requestWindowFeature(Window.FEATURE_NO_TITLE);


        setContentView(R.layout.legal_activity);

        // The order of these calls is required. The listener sets fragmentManager, bindViews finds
        // the views, and syncContent then shows the overlay and later routes with both in place.
        registerBackStackListener();

        bindViews();

        syncContent();

    }

    @Override
    public void onDestroy() {
        // Cancelling the stored callback stops a late sync result from routing or touching views
        // of a destroyed activity.
        if (syncCallback != null) {
            Vault.cancel(syncCallback);
        }
        // The static field is cleared only if it still points here. A newer activity may already
        // have replaced it in its own onCreate.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();


    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        // Each request code is handled by one screen. An empty grantResults array is treated as a
        // denial in every branch.
        switch (requestCode) {

            // Both outcomes go through the static IncidentDetailsFragment instance. Grant sets up
            // the map, and denial resets the location.
            case 502: {
                if ((grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    // claim permission granted, set map area
                    IncidentDetailsFragment.getInstance().requestMapSetup();
                    TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_legal_claim_location_permission), "locationpmAnswer1.1");
                } else {
                    // set text as is
                    IncidentDetailsFragment.getInstance().requestLocationReset();
                    TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_legal_claim_location_permission), "locationpmAnswer1.2");
                }
            }
            break;

            // The stay calm screen starts locating on grant and refreshes on denial.
            case 504: {
                if ((grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    // claim permission granted, request location
                    LegalStayCalmFragment.getInstance().requestStart();
                    TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_legal_claim_location_permission), "locationpmAnswer1.1");
                } else {
                    // set text as is
                    LegalStayCalmFragment.getInstance().requestRefresh();
                    TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_legal_claim_location_permission), "locationpmAnswer1.2");
                }
            }
            break;

            // The evidence screen continues to its choice dialog on grant, or to
            // requestAddEvidence on denial.
            case 500: {
                if ((grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    EvidencePhotosFragment.getInstance().requestChoiceDialog();
                } else {
                    // set text as is
                    EvidencePhotosFragment.getInstance().requestAddEvidence();
                }
            }
            break;

            // On grant the camera capture goes ahead. On denial the gallery pick is used instead.
            case 501: {
                if ((grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_legal_claim_photos_permission), "photopmAnswer1.2");
                    EvidencePhotosFragment.getInstance().requestCameraCapture();

                } else {
                    // set text as is
                    TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_legal_claim_photos_permission), "photopmAnswer1.1");
                    EvidencePhotosFragment.getInstance().requestGalleryPick();

                }
            }
            break;

            // 503 is the code requestCallPermission uses. A denial does nothing further, so no
            // call and no message follow.
            case 503:
                if ((grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // initiate phone call
                    dialCustomerPhone();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();


    }

    @Override
    protected void onStart() {
        super.onStart();
        // The flag is true from onStart to onStop, so isStarted reports true while the activity is
        // started, paused or not.
        resumed = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cleared when the activity stops, so isStarted reports false while it is in the
        // background.
        resumed = false; //we are in background
    }

    // endregion
}
