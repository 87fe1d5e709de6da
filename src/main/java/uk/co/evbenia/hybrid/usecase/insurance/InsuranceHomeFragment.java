/*
 * Drives the insurance home screen, which shows an intro text, quote, claim and FAQ labels over a
 * background image. The host must implement MessageListener, and the arguments must carry
 * CALLING_ACTIVITY, or attach or create fails. Once the layout is inflated, onViewCreated loads
 * the managed content first and then calls setupViews. setupViews binds the views, fills the intro
 * text and background from the managed content when it exists, and then applies fonts. A static
 * field holds the most recently created instance and is cleared on destroy.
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

public class InsuranceHomeFragment extends Fragment
{
    // Fields
    private static InsuranceHomeFragment instance = null;               // Current instance
    /**
     * Set in onAttach from the host context, so it is non-null from attach onwards.
     */
    MessageListener listener = null;                                    // Listener for message/callback functions
    RelativeLayout rootLayout = null;
    TextView introText = null;
    TextView quoteText = null;
    TextView claimText = null;
    TextView faqDescText = null;
    TextView faqText = null;
    ImageView backgroundImage = null;
    VtInsuranceManagedContent managedContent = null;
    /**
     * Stays empty until onCreate copies the CALLING_ACTIVITY argument into it.
     */
    String callingActivity = "";

    /////////////////////////////
    // Public static functions //
    /////////////////////////////

    public static String getFragmentTag()
    {
        // Kept distinct from the FAQ and quote fragments' tags, so each fragment can be told apart
        // by its tag.
        return "InsuranceFragmentHome";
    }

    //////////////////////////////
    // Private helper functions //
    //////////////////////////////

    private void applyManagedContent()
    {
        // Managed content might not be available
        if(managedContent != null)
        {
            // Text
            introText.setText(managedContent.getAQuoteHeader);

            // Images
            ContentfulUtils.setManagedImage(managedContent, managedContent.getInsuredImage,
                    backgroundImage, R.drawable.legal_insurance_background_06);
        }
    }

    /**
     * Needs bindViews to have run first, because every text field is null until then.
     */
    private void applyFonts()
    {
        // Text
        introText.setTypeface(FontManager.getInstance().regular);
        quoteText.setTypeface(FontManager.getInstance().bold);
        claimText.setTypeface(FontManager.getInstance().bold);
        faqDescText.setTypeface(FontManager.getInstance().regular);
        faqText.setTypeface(FontManager.getInstance().regular);
    }

    /////////////////////
    // Public fragment //
    /////////////////////

    public void setupViews(View view)
    {
        // Bind views
        bindViews(view);

        // Apply fonts
        applyFonts();
    }

    /**
     * Ends with applyManagedContent, so managedContent must already be assigned when this runs, as
     * onViewCreated arranges.
     */
    public void bindViews(View view)
    {
        rootLayout = view.findViewById(R.id.insuranceHome);

        // Text
        introText = view.findViewById(R.id.insuranceHome_tvIntro);
        quoteText = view.findViewById(R.id.insuranceHome_tvQuote);
        claimText = view.findViewById(R.id.insuranceHome_tvClaim);
        faqDescText = view.findViewById(R.id.insuranceHome_tvFAQDesc);
        faqText = view.findViewById(R.id.insuranceHome_tvFAQ);

        // Image
        backgroundImage = view.findViewById(R.id.insuranceHome_ivBackground);

        // When managedContent is null, the intro text and the background image keep whatever the
        // layout defines.
        applyManagedContent();
    }

    /////////////////////////
    // Fragment overrides //
    ///////////////////////

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // Verify listener
        try
        {
            // A host that does not implement MessageListener makes this cast throw. The exception
            // is rethrown naming the activity class, so the fragment never runs without a
            // listener.
            listener = (MessageListener) context;
        }
        catch (ClassCastException e)
        {
            // The hosting activity has not implemented the listener interface
            throw new RuntimeException(getActivity().getClass().getName() +
                    " must implement MessageListener to use this fragment", e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstance)
    {
        // Do the regular stuff
        super.onCreate(savedInstance);

        // Keep a reference to the current instance
        instance = this;

        // Get the elements from the bundle
        Bundle extras = getArguments();

        // The fragment must be created with an arguments bundle holding CALLING_ACTIVITY. Without
        // it, creation stops with an IllegalArgumentException that prints the bundle's contents.
        if(extras.containsKey("CALLING_ACTIVITY") == false)
        {
            throw new IllegalArgumentException(
                    "The CALLING_ACTIVITY must be passed as extra for the intent. " +
                            "The content of the extras is " + extras);
        }

        // Read the caller from the arguments
        callingActivity = extras.getString("CALLING_ACTIVITY");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.insurance_home, container, false);
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onResume()
    {
        // Do regular stuff
        super.onResume();
    }

    @Override
    public void onPause()
    {
        // Do the regular stuff
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    /**
     * The content is fetched before setupViews because binding reads managedContent straight away.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // Do regular stuff
        super.onViewCreated(view, savedInstanceState);

        // Get the managed content
        managedContent = ContentfulUtils.getLegalInsuranceManagedContent();

        // Setup the views
        setupViews(view);
    }

    @Override
    public void onDestroy()
    {
        // Do regular stuff
        super.onDestroy();
        // The reference is only cleared if it still points here. A newer instance created before
        // this one is destroyed therefore keeps its reference.
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    public void onLowMemory()
    {
        // Do regular stuff
        super.onLowMemory();
    }
}
