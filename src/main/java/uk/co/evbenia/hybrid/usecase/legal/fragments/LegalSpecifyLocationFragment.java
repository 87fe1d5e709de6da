/*
 * Asks, through a yes/no button group, whether the user is at the scene of the incident, and
 * records the answer in the claim. onViewCreated loads the managed content and calls initViews,
 * which binds the views, sets the background and hides the continue button, then applies the
 * fonts. saveLocation, given the claim, reveals the continue button on its first call, stores the
 * current choice under "at_incident_location" and sends an analytics screen event that depends on
 * the answer.
 */
package uk.co.evbenia.hybrid.usecase.legal.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.application.animation.ViewAnimator;
import uk.co.evbenia.hybrid.application.datamodel.content.ClaimData;
import uk.co.evbenia.hybrid.application.datamodel.vault.ContentfulUtils;
import uk.co.evbenia.hybrid.application.datamodel.vault.VtInsuranceManagedContent;
import uk.co.evbenia.hybrid.application.fragments.FontManager;
import uk.co.evbenia.hybrid.application.utils.AppUtils;
import uk.co.evbenia.hybrid.listeners.MessageListener;
import uk.co.evbenia.hybrid.tagging.TagManagerHelper;

public class LegalSpecifyLocationFragment extends Fragment {

    /**
     * Assigned in onCreate and handed out by getInstance(); onDestroy here does not reset it.
     */
    private static LegalSpecifyLocationFragment instance;

    String callingActivity = "";
    /**
     * Null when no managed content is loaded, in which case the layout's own background stays.
     */
    VtInsuranceManagedContent managedContent;

    MessageListener listener;

    RelativeLayout rootLayout;
    TextView introText;
    LinearLayout yesNoButtons;
    TextView accidentLocationText;
    TextView elsewhereText;
    TextView continueText;
    RelativeLayout continueLayout;
    ImageView backgroundImage;


    public static String getFragmentTag() {
        return "LegalFragmentConfirmLocation";
    }

    public LegalSpecifyLocationFragment() {
    }

    public static LegalSpecifyLocationFragment getInstance() {
        return instance;
    }

    /**
     * Continue starts INVISIBLE rather than GONE, so it keeps its layout space, and saveLocation
     * detects the first selection by checking for INVISIBLE.
     */
    private void updateContent() {
        if (managedContent != null) {
            ContentfulUtils.setManagedImage(managedContent, managedContent.atSceneImage, backgroundImage, R.drawable.legal_insurance_background_03);
        }

        continueLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Must follow bindViews, since all four text views are dereferenced.
     */
    private void applyFonts() {
        introText.setTypeface(FontManager.getInstance().bold);
        accidentLocationText.setTypeface(FontManager.getInstance().bold);
        elsewhereText.setTypeface(FontManager.getInstance().bold);
        continueText.setTypeface(FontManager.getInstance().bold);
    }

    public void initViews(View view) {
        bindViews(view);
        applyFonts();
    }

    /**
     * The 500 ms fade-in is started only while continue is still INVISIBLE, so later selections do
     * not restart it.
     */
    public void saveLocation(ClaimData claimData) {
        if (continueLayout.getVisibility() == View.INVISIBLE) {
            ViewAnimator.getInstance().fadeIn(500L, continueLayout);
        }

        // Reads the chosen option from the yes/no group; the same lookup supplies the value stored
        // in the claim.
        final String selectedChoice = AppUtils.getSelectedChoice(yesNoButtons);

        claimData.setString("at_incident_location", AppUtils.getSelectedChoice(yesNoButtons));

        // Only POSITIVE_OPTION sends "claimscene1"; any other result, including no selection,
        // sends "claimscene2", both under the same page name.
        if (ClaimData.POSITIVE_OPTION.equals(selectedChoice)) {
            TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_legal_claim_scene_of_incident),
                    "claimscene1");
        } else {
            TagManagerHelper.getInstance().pushScreenEvent(getString(R.string.str_gtm_page_name_legal_claim_scene_of_incident),
                    "claimscene2");
        }
    }

    /**
     * Looks up the views of legal_specify_location, then calls updateContent, which needs
     * continueLayout and backgroundImage to be assigned already.
     */
    public void bindViews(View view) {
        rootLayout = view.findViewById(R.id.legalSpecifyLocation);
        introText = view.findViewById(R.id.legalSpecifyLocation_tvIntro);
        yesNoButtons = view.findViewById(R.id.legalSpecifyLocation_lytLocationYesNoButtons);
        accidentLocationText = view.findViewById(R.id.legalSpecifyLocation_tvAccidentLocation);
        elsewhereText = view.findViewById(R.id.legalSpecifyLocation_tvElsewhere);
        continueText = view.findViewById(R.id.legalSpecifyLocation_tvContinue);
        continueLayout = view.findViewById(R.id.legalSpecifyLocation_lytContinue);
        backgroundImage = view.findViewById(R.id.legalSpecifyLocation_ivBackground);

        updateContent();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Context must implement MessageListener or an error is generated
        try {
            // An activity without MessageListener makes attaching throw a RuntimeException that
            // names its class.
            listener = (MessageListener)context;
        } catch (ClassCastException e) {
            throw new RuntimeException(getActivity().getClass().getName()
                    + " must implement MessageListener to use this fragment", e);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the argument check, so it is assigned even if that check throws.
        instance = this;

        Bundle args = getArguments();

        // Requires an arguments bundle with CALLING_ACTIVITY; if the key is missing, an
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
        // attachToRoot is false; the fragment manager adds the view to the container.
        return inflater.inflate(R.layout.legal_specify_location, container, false);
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

        // Loaded before initViews so that updateContent can set the managed background.
        managedContent = ContentfulUtils.getLegalInsuranceManagedContent();

        initViews(view);
    }
}
