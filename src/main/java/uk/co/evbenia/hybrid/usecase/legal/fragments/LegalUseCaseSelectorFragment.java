/*
 * Shows the legal use-case menu: report an incident, theft or damage, make a call, and FAQ and
 * about-us links. onViewCreated loads the managed content and calls initViews, which binds the
 * views, sets the background and decides whether theft reporting is shown, then applies the fonts.
 * Theft visibility reads the current claim through LegalActivity.getInstance(), so the activity
 * and its claim must exist when the view is created. The static instance is set in onCreate and
 * reset in onDestroy only while it still refers to this fragment.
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
import uk.co.evbenia.hybrid.application.datamodel.content.ClaimData;
import uk.co.evbenia.hybrid.application.datamodel.vault.ContentfulUtils;
import uk.co.evbenia.hybrid.application.datamodel.vault.VtInsuranceManagedContent;
import uk.co.evbenia.hybrid.application.fragments.FontManager;
import uk.co.evbenia.hybrid.listeners.MessageListener;
import uk.co.evbenia.hybrid.usecase.legal.activities.LegalActivity;

public class LegalUseCaseSelectorFragment extends Fragment {

    /**
     * Assigned in onCreate and handed out by getInstance(); onDestroy resets it to null.
     */
    private static LegalUseCaseSelectorFragment instance;

    String callingActivity = "";
    /**
     * May be null, in which case the layout's own background stays.
     */
    VtInsuranceManagedContent managedContent;

    MessageListener listener;

    RelativeLayout selectorLayout;
    TextView introText;
    TextView reportIncidentText;
    TextView reportTheftText;
    TextView reportDamageText;
    TextView callWiggleText;
    TextView faqText;
    TextView aboutUsText;
    RelativeLayout theftLayout;
    ImageView backgroundImage;

    public static String getFragmentTag() {
        return "LegalFragmentChooseUsecase";
    }

    /**
     * The theft row is shown only when the claim's "insurance_customer" value equals
     * POSITIVE_OPTION. A null or any other value sets it to GONE, so the row also gives up its
     * space in the layout. Calling equals on the constant keeps a missing value from throwing.
     */
    private void updateContent() {
        if (managedContent != null) {
            ContentfulUtils.setManagedImage(managedContent, managedContent.doNextImage, backgroundImage, R.drawable.legal_insurance_background_03);
        }
        ClaimData claimData = LegalActivity.getInstance().getClaimData();
        // theft reporting is only offered to insurance customers
        if (ClaimData.POSITIVE_OPTION.equals(LegalActivity.getInstance().getClaimData().getString("insurance_customer"))) {
            theftLayout.setVisibility(View.VISIBLE);
        } else {
            theftLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Must follow bindViews; the FAQ and about-us links use regular, every other label bold.
     */
    private void applyFonts() {
        introText.setTypeface(FontManager.getInstance().bold);
        reportIncidentText.setTypeface(FontManager.getInstance().bold);
        reportTheftText.setTypeface(FontManager.getInstance().bold);
        reportDamageText.setTypeface(FontManager.getInstance().bold);
        callWiggleText.setTypeface(FontManager.getInstance().bold);
        faqText.setTypeface(FontManager.getInstance().regular);
        aboutUsText.setTypeface(FontManager.getInstance().regular);
    }

    public void initViews(View view) {
        bindViews(view);
        applyFonts();
    }

    public LegalUseCaseSelectorFragment() {
    }

    /**
     * Looks up the views of legal_use_case_selector, then calls updateContent, which needs
     * theftLayout and backgroundImage to be assigned already.
     */
    public void bindViews(View view) {
        selectorLayout = view.findViewById(R.id.legalUseCaseSelector);
        introText = view.findViewById(R.id.legalUseCaseSelector_tvIntro);
        reportIncidentText = view.findViewById(R.id.legalUseCaseSelector_tvReportIncident);
        reportTheftText = view.findViewById(R.id.legalUseCaseSelector_tvReportTheft);
        reportDamageText = view.findViewById(R.id.legalUseCaseSelector_tvReportDamage);
        callWiggleText = view.findViewById(R.id.legalUseCaseSelector_tvCallWiggle);
        faqText = view.findViewById(R.id.legalUseCaseSelector_tvFAQ);
        aboutUsText = view.findViewById(R.id.legalUseCaseSelector_tvAboutUs);
        theftLayout = view.findViewById(R.id.legalUseCaseSelector_lytReportTheft);
        backgroundImage = view.findViewById(R.id.legalUseCaseSelector_ivBackground);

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
        return inflater.inflate(R.layout.legal_use_case_selector, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The check keeps a newer fragment's reference: if a second fragment ran onCreate before
        // this one is destroyed, instance already points to it and is left alone.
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
