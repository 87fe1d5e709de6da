/*
 * Shows a selector screen with an intro line, two text options and a background image taken from
 * managed content. onCreate checks and reads the calling-activity argument, and onCreateView
 * inflates the layout. onViewCreated then fetches the managed content and runs initViews, which
 * binds the views, loads the background and applies bold typefaces. A static field keeps the most
 * recently created instance.
 */
package uk.co.evbenia.hybrid.usecase.insurance;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.application.datamodel.vault.ContentfulUtils;
import uk.co.evbenia.hybrid.application.datamodel.vault.VtInsuranceManagedContent;
import uk.co.evbenia.hybrid.application.fragments.FontManager;
import uk.co.evbenia.hybrid.listeners.MessageListener;

public class LegalInsuranceSelectorFragment extends Fragment {


    /**
     * Same key string as the quote fragment's constant. onCreate throws IllegalArgumentException
     * without it.
     */
    public static final String CALLING_ACTIVITY = "CALLING_ACTIVITY";


    // ============================================================================================
    // START Static Methods

    public static String getLogTag() {
        return "LegalInsuranceFragmentStart";
    }

    // END Static Methods
    // ============================================================================================

    //region Fields
    private static LegalInsuranceSelectorFragment instance;
    /**
     * Assigned in onAttach. A host context that is not a MessageListener makes attach throw.
     */
    MessageListener selfCloseListener;

    //region ViewHolder Items
    RelativeLayout container;
    TextView introView;
    ImageView backgroundView;
    TextView insuranceView, legalView;
    //endregion

    //region Activity parameters
    String callingActivity = "";
    //endregion

    VtInsuranceManagedContent managedContent;

    //endregion


    private void loadBackground() {
        // When managedContent is null, the image keeps whatever the layout defines. Otherwise
        // setManagedImage receives the content's image field together with a bundled drawable
        // resource.
        if (managedContent != null) {
            ContentfulUtils.setManagedImage(managedContent, managedContent.whatWouldYouLikeToDoImage, backgroundView, R.drawable.legal_insurance_background_07);
        }
    }

    private void applyTypefaces() {
        // All three labels share the bold face from the FontManager singleton.
        introView.setTypeface(FontManager.getInstance().bold);
        insuranceView.setTypeface(FontManager.getInstance().bold);
        legalView.setTypeface(FontManager.getInstance().bold);
    }


    // ============================================================================================
    // START Instance Methods

    public void initViews(View view) {
        // bindViews runs first because applyTypefaces reads the fields it assigns.
        bindViews(view);
        applyTypefaces();
    }

    public void bindViews(View view) {

        container = (RelativeLayout) view.findViewById(R.id.legalInsuranceSelector);

        introView = (TextView) view.findViewById(R.id.legalInsuranceSelector_tvIntro);
        insuranceView = (TextView) view.findViewById(R.id.legalInsuranceSelector_tvInsurance);
        legalView = (TextView) view.findViewById(R.id.legalInsuranceSelector_tvLegal);
        backgroundView = (ImageView) view.findViewById(R.id.legalInsuranceSelector_ivBackground);

        // Runs last in binding because it needs backgroundView assigned. managedContent has
        // already been fetched in onViewCreated.
        loadBackground();
    }

    // END Instance Methods
    // ============================================================================================


    // ============================================================================================
    // START Fragment Life Cycle Methods

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            selfCloseListener = (MessageListener) context;
        } catch (ClassCastException e) {
            // The message names the activity from getActivity rather than the context that failed
            // the cast.
            throw new RuntimeException(getActivity().getClass().getName() + " must implement MessageListener to use this fragment", e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // getInstance-style static holding the most recently created fragment. onDestroy clears
        // it.
        instance = this;

        // An arguments bundle is required; a null bundle fails on containsKey.
        Bundle bundle = getArguments();
        if (!bundle.containsKey(CALLING_ACTIVITY)) {
            throw new IllegalArgumentException("The " + CALLING_ACTIVITY + " must be passed as extra for the intent. " +
                    "The content of the extras is " + bundle);
        }
        this.callingActivity = bundle.getString(CALLING_ACTIVITY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view.
        View view = inflater.inflate(R.layout.legal_insurance_selector, container, false);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the static only if it still refers to this fragment, so an older instance's
        // destroy leaves a newer one in place.
        if (instance == this) {
            instance = null;
        }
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {


        super.onViewCreated(rootView, savedInstanceState);

        // Content is fetched before initViews because bindViews calls loadBackground, which reads
        // managedContent.
        managedContent = ContentfulUtils.getLegalInsuranceManagedContent();
        initViews(rootView);
    }

    // END Fragment Life Cycle Methods
    // ============================================================================================
}
