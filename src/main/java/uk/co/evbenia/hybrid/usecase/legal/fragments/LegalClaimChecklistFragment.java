/*
 * Shows the last checklist of a legal claim: it marks which sections (personal, incident, photos,
 * witnesses) are complete, holds a truthfulness disclaimer tick and controls whether the claim can
 * be submitted. onViewCreated loads the managed content and calls initViews, which binds the
 * views, resets the disclaimer through updateContent and then sets the typefaces. The disclaimer's
 * state exists only as the checkbox text ("done" or empty) and is copied into the shared ClaimData
 * under "truthful" whenever it is toggled, cleared or validated. The claim is read through
 * LegalActivity.getInstance(), so that activity must exist while these methods run.
 */
package uk.co.evbenia.hybrid.usecase.legal.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.application.mail.ClaimSender;
import uk.co.evbenia.hybrid.application.datamodel.content.ClaimData;
import uk.co.evbenia.hybrid.application.datamodel.content.CustomObject;
import uk.co.evbenia.hybrid.application.datamodel.vault.ContentfulUtils;
import uk.co.evbenia.hybrid.application.datamodel.vault.VtInsuranceManagedContent;
import uk.co.evbenia.hybrid.application.fragments.FontManager;
import uk.co.evbenia.hybrid.application.utils.AppUtils;
import uk.co.evbenia.hybrid.listeners.MessageListener;
import uk.co.evbenia.hybrid.usecase.legal.activities.LegalActivity;

public class LegalClaimChecklistFragment extends Fragment {

    /**
     * Most recently created fragment, assigned in onCreate and handed out by getInstance().
     */
    private static LegalClaimChecklistFragment instance;
    /**
     * Value of the CALLING_ACTIVITY argument, read in onCreate.
     */
    String callingActivity = "";
    /**
     * Fetched in onViewCreated before the views are bound; when null, updateContent leaves the
     * layout's own background in place.
     */
    VtInsuranceManagedContent managedContent;

    MessageListener listener;

    RelativeLayout rootLayout;
    TextView disclaimerCheckbox, disclaimerText;
    TextView clearDataText, submitText;
    TextView autosaveText, requiredInfoText;
    TextView photosCheck, photosText, photosContinue;
    TextView incidentCheck, incidentDetailsText, incidentContinue;
    TextView witnessCheck, witnessDetailsText, witnessContinue;
    TextView personalCheck, personalDetailsText, personalContinue;
    RelativeLayout submitLayout;
    ImageView backgroundImage;

    public static String getFragmentTag() {
        return "LegalFragmentClaimChecklist";
    }

    public LegalClaimChecklistFragment() {
    }

    public static LegalClaimChecklistFragment getInstance() {
        return instance;
    }

    /**
     * Sets the managed background when content exists, then unticks the disclaimer and recomputes
     * the section ticks and submit state. Because clearData runs here, every rebuild of the view
     * puts the claim's "truthful" value back to the negative option, even if it was ticked before.
     */
    private void updateContent() {
        if (managedContent != null) {
            ContentfulUtils.setManagedImage(managedContent, managedContent.checklistImage, backgroundImage, R.drawable.legal_insurance_background_05);
        }
        clearData();
        refreshButtons();
    }

    /**
     * The checkbox, tick and continue views use the icon typeface, so their text draws as glyphs;
     * the labels use bold or regular. This must run after bindViews, or every field is still null.
     */
    private void applyFonts() {
        disclaimerCheckbox.setTypeface(FontManager.getInstance().icons);
        disclaimerText.setTypeface(FontManager.getInstance().regular);
        clearDataText.setTypeface(FontManager.getInstance().bold);
        submitText.setTypeface(FontManager.getInstance().bold);

        autosaveText.setTypeface(FontManager.getInstance().regular);
        requiredInfoText.setTypeface(FontManager.getInstance().regular);

        photosCheck.setTypeface(FontManager.getInstance().icons);
        photosText.setTypeface(FontManager.getInstance().bold);
        photosContinue.setTypeface(FontManager.getInstance().icons);

        incidentCheck.setTypeface(FontManager.getInstance().icons);
        incidentDetailsText.setTypeface(FontManager.getInstance().bold);
        incidentContinue.setTypeface(FontManager.getInstance().icons);

        witnessCheck.setTypeface(FontManager.getInstance().icons);
        witnessDetailsText.setTypeface(FontManager.getInstance().bold);
        witnessContinue.setTypeface(FontManager.getInstance().icons);

        personalCheck.setTypeface(FontManager.getInstance().icons);
        personalDetailsText.setTypeface(FontManager.getInstance().bold);
        personalContinue.setTypeface(FontManager.getInstance().icons);
    }

    /**
     * Maps the checkbox text to a claim option: exactly "done" gives POSITIVE_OPTION, and empty or
     * any other text gives NEGATIVE_OPTION.
     */
    private String getTruthfulValue() {
        if ("done".equals(disclaimerCheckbox.getText().toString())) {
            return ClaimData.POSITIVE_OPTION;
        } else {
            return ClaimData.NEGATIVE_OPTION;
        }
    }

    /**
     * Binding comes first because applyFonts dereferences the fields that bindViews assigns.
     */
    public void initViews(View view) {
        bindViews(view);
        applyFonts();
    }

    /**
     * A claim is sent only if the disclaimer check passes. Then the activity shows the sending
     * message and ClaimSender takes the claim. If the check fails, nothing is sent and the
     * checkbox shows its field error.
     */
    public void submitClaim(ClaimData claimData) {
        if (validateAndSave(claimData)) {
            LegalActivity.getInstance().showPleaseWait(getString(R.string.str_sending_claim));
            ClaimSender.submitClaim(claimData);
        }
    }

    //return true if validated, false otherwise
    public boolean validateAndSave(CustomObject data) {
        if (validateDisclaimer()) {
            // A CustomObject that is not a ClaimData throws ClassCastException here.
            ClaimData claimData = (ClaimData) data;
            // This class only ever sets the checkbox text to "done" or "", so a passed check
            // records POSITIVE_OPTION.
            claimData.setString("truthful", getTruthfulValue());
            return true;
        } else {
            return false;
        }
    }

    /**
     * Looks up every view of legal_claim_checklist, then calls updateContent, which needs
     * submitLayout, the tick views and backgroundImage to be assigned already.
     */
    public void bindViews(View view) {
        rootLayout = view.findViewById(R.id.legalClaimChecklist);
        disclaimerCheckbox = view.findViewById(R.id.legalClaimChecklist_tvDisclaimerCheckbox);
        disclaimerText = view.findViewById(R.id.legalClaimChecklist_tvDisclaimer);
        clearDataText = view.findViewById(R.id.legalClaimChecklist_tvClearData);
        submitText = view.findViewById(R.id.legalClaimChecklist_tvSubmit);
        autosaveText = view.findViewById(R.id.legalClaimChecklist_tvAutosave);
        requiredInfoText = view.findViewById(R.id.legalClaimChecklist_tvRequiredInfo);
        photosCheck = view.findViewById(R.id.legalClaimChecklist_tvPhotosCheck);
        photosText = view.findViewById(R.id.legalClaimChecklist_tvPhotos);
        photosContinue = view.findViewById(R.id.legalClaimChecklist_tvPhotosContinue);
        incidentCheck = view.findViewById(R.id.legalClaimChecklist_tvIncidentDetailsCheck);
        incidentDetailsText = view.findViewById(R.id.legalClaimChecklist_tvIncidentDetails);
        incidentContinue = view.findViewById(R.id.legalClaimChecklist_tvIncidentDetailsContinue);
        witnessCheck = view.findViewById(R.id.legalClaimChecklist_tvWitnessDetailsCheck);
        witnessDetailsText = view.findViewById(R.id.legalClaimChecklist_tvWitnessDetails);
        witnessContinue = view.findViewById(R.id.legalClaimChecklist_tvWitnessDetailsContinue);
        personalCheck = view.findViewById(R.id.legalClaimChecklist_tvPersonalDetailsCheck);
        personalDetailsText = view.findViewById(R.id.legalClaimChecklist_tvPersonalDetails);
        personalContinue = view.findViewById(R.id.legalClaimChecklist_tvPersonalDetailsContinue);
        submitLayout = view.findViewById(R.id.legalClaimChecklist_lytSubmit);
        backgroundImage = view.findViewById(R.id.legalClaimChecklist_ivBackground);

        updateContent();
    }

    /**
     * Switches between unticked (empty text) and ticked ("done"), writes the matching option into
     * the claim, then calls refreshButtons so the submit button's enabled state follows the new
     * value.
     */
    public void toggleDisclaimer(ClaimData claimData) {
        if ("".equals(disclaimerCheckbox.getText().toString())) {
            disclaimerCheckbox.setText("done");
        } else {
            disclaimerCheckbox.setText("");
        }
        claimData.setString("truthful", getTruthfulValue());
        refreshButtons();
    }

    /**
     * The text is trimmed, so text made only of spaces counts as unticked. On failure the checkbox
     * gets the missing-information error and takes focus. On success applyFieldError is called
     * with true and no message.
     */
    public boolean validateDisclaimer() {
        View firstFailView = null;

        if ("".equals(disclaimerCheckbox.getText().toString().trim())) {
            firstFailView = disclaimerCheckbox;
            AppUtils.applyFieldError(firstFailView, false, getString(R.string.str_claim_data_capture_missing_information));
        } else {
            AppUtils.applyFieldError(disclaimerCheckbox, true, null);
        }

        if (firstFailView != null) {
            firstFailView.requestFocus();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Unticks the checkbox and, when the activity holds a claim, sets "truthful" to the negative
     * option; with no claim only the view is reset.
     */
    public void clearData() {
        disclaimerCheckbox.setText("");
        ClaimData claimData = LegalActivity.getInstance().getClaimData();

        if (claimData != null) {
            claimData.setString("truthful", ClaimData.NEGATIVE_OPTION);
        }
    }

    /**
     * With no claim nothing is changed, so the ticks and the submit button keep their current
     * state. Otherwise each section tick is selected from the claim's completion flag. Submit is
     * enabled with the orange-to-grey background when canSubmit() or canSubmitWithTruthOrNone() is
     * true, and is disabled with grey-to-orange otherwise.
     */
    public void refreshButtons() {
        ClaimData claimData = LegalActivity.getInstance().getClaimData();

        if (claimData != null) {
            personalCheck.setSelected(claimData.isPersonComplete());
            incidentCheck.setSelected(claimData.isIncidentComplete());
            photosCheck.setSelected(claimData.isEvidenceComplete());
            witnessCheck.setSelected(claimData.isWitnessComplete());

            if (claimData.canSubmit() || claimData.canSubmitWithTruthOrNone()) {
                AppUtils.setBackgroundResource(submitLayout, R.drawable.sd_button_orange_to_grey);
                submitLayout.setEnabled(true);
            } else {
                AppUtils.setBackgroundResource(submitLayout, R.drawable.sd_button_grey_to_orange);
                submitLayout.setEnabled(false);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Context must implement MessageListener or an error is generated
        try {
            // Fails fast: an activity that does not implement MessageListener makes attaching
            // throw a RuntimeException that names the activity class.
            listener = (MessageListener)context;
        } catch (ClassCastException e) {
            throw new RuntimeException(getActivity().getClass().getName()
                    + " must implement MessageListener to use this fragment", e);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The static instance is set before the argument check, so it is assigned even when that
        // check throws.
        instance = this;

        Bundle args = getArguments();

        // Requires an arguments bundle that holds CALLING_ACTIVITY; without that key an
        // IllegalArgumentException listing the bundle is thrown.
        if (args.containsKey("CALLING_ACTIVITY") == false) {
            throw new IllegalArgumentException("The CALLING_ACTIVITY must be passed as extra for the intent. The content of the extras is "
                    + args);
        } else {
            callingActivity = args.getString("CALLING_ACTIVITY");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.legal_claim_checklist, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Loaded before initViews so that updateContent can pick the managed background.
        managedContent = ContentfulUtils.getLegalInsuranceManagedContent();

        initViews(view);
    }
}
