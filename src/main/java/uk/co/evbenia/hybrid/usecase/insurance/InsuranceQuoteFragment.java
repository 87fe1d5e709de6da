package uk.co.evbenia.hybrid.usecase.insurance;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.contentful.vault.SyncCallback;
import com.contentful.vault.SyncConfig;
import com.contentful.vault.SyncResult;
import com.contentful.vault.Vault;

import java.util.List;

import me.relex.circleindicator.CircleIndicator;

import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.application.datamodel.vault.ContentfulSpace;
import uk.co.evbenia.hybrid.application.datamodel.vault.ContentfulUtils;
import uk.co.evbenia.hybrid.application.datamodel.vault.VtInsuranceManagedContent;
import uk.co.evbenia.hybrid.application.datamodel.vault.VtInsuranceProduct;
import uk.co.evbenia.hybrid.application.fragments.FontManager;
import uk.co.evbenia.hybrid.application.utils.AppUtils;
import uk.co.evbenia.hybrid.extensions.CustomViewPager;
import uk.co.evbenia.hybrid.listeners.MessageListener;
import uk.co.evbenia.hybrid.network.ContentfulClient;
import uk.co.evbenia.hybrid.tagging.TagManagerHelper;
import uk.co.evbenia.hybrid.usecase.insurancequote.InsuranceProductsPagerAdapter;
import uk.co.evbenia.hybrid.usecase.legal.activities.LegalActivity;

/**
 * Pages through the insurance products stored in the vault. Side padding lets the neighbouring
 * pages peek in. The indicator shows only when there is more than one product.
 */
public class InsuranceQuoteFragment extends Fragment
{
    /**
     * Pages outside the settled position are drawn at 95% of full size.
     */
    private float minScale = 0.95f;                                     // Scaling factor for view pager

    // Fields
    private static InsuranceQuoteFragment instance = null;              // Current instance
    MessageListener listener = null;                                    // Listener for message/callback functions
    RelativeLayout rootLayout = null;
    RelativeLayout productContainer = null;
    CustomViewPager viewPager = null;
    RelativeLayout pageIndicatorContainer = null;
    CircleIndicator circleIndicator = null;
    TextView descriptionText = null;
    InsuranceProductsPagerAdapter adapter = null;
    SyncCallback syncCallback = null;
    VtInsuranceManagedContent managedContent = null;
    String callingActivity = "";

    /////////////////////////////
    // Public static functions //
    /////////////////////////////

    public static String getFragmentTag()
    {
        return "InsuranceFragmentProducts";
    }

    //////////////////////////////
    // Private helper functions //
    //////////////////////////////
    private void applyManagedContent()
    {
        // Managed content might not be available
        if(managedContent != null)
        {
            // Bind the text from the managed content
            descriptionText.setText(managedContent.insuranceProductHeader);
        }

        // Sync up content
        requestProductSync();
    }

    private void applyFonts()
    {
        // Text
        descriptionText.setTypeface(FontManager.getInstance().bold);
    }

    /**
     * Same pattern as the FAQ sync. The callback is kept so onDestroy can cancel it, and
     * loadProducts runs on both success and failure so cached products still show.
     */
    private void requestProductSync()
    {
        // Show a waiting message
        descriptionText.setText(getString(R.string.insuranceHome_tvFAQ_pleaseWait));

        // Sync configuration using the Contentful client
        SyncConfig syncConfig = SyncConfig.builder()
                .setClient(ContentfulClient.getClient())
                .build();

        // Sync request
        Vault.with(LegalActivity.getInstance(), ContentfulSpace.class)
                .requestSync(syncConfig ,syncCallback = new SyncCallback() {
                    @Override public void onResult(SyncResult result)
                    {
                        // Everything is fine
                        if(result.isSuccessful() == true)
                        {
                            // Nothing to report
                        }
                        // Something went wrong
                        else if(result.error() != null)
                        {
                            String errorMsg = result.error().getMessage();

                            // Display it here
                            AppUtils.showMessage("Contentful error: " + errorMsg, true);
                        }

                        // Load the products into the new pager adapter
                        loadProducts();
                    }
                });
    }

    /**
     * Builds a new adapter from the vault each time, ordered by the backquoted order field for the
     * en-GB locale. The adapter receives this fragment.
     */
    private void loadProducts()
    {
        // Open the Contentful vault
        Vault vault = Vault.with(getContext(), ContentfulSpace.class);

        // Fetch the products
        List<VtInsuranceProduct> prodList =
                vault.fetch(VtInsuranceProduct.class)
		                .order("`order` ASC")
                        .all("en-GB");

        // Create a new adapter
        adapter = new InsuranceProductsPagerAdapter(this, prodList);

        // Bind the adapter directly to the view pager
        viewPager.setAdapter(adapter);

        // Padding and margin go on after the adapter is set. Pages then peek 30dp in from each
        // side with a 10dp gap between them.
        applyPagerPadding();

        // Set a transformer so the non-visible pages have scale
        viewPager.setPageTransformer(false, new ScaleTransformer());

        // Attach listener to pager
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels)
            {
            }

            @Override
            public void onPageSelected(int position)
            {
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {
            }
        });

        // Bind the page indicator to the pager
        circleIndicator.setViewPager(viewPager);

        // Update the indicator when the data changes
        adapter.registerDataSetObserver(circleIndicator.getDataSetObserver());

        // Look at the size
        int size = prodList.size();

        // Size is not enough to warrant a page indicator
        if(size <= 1)
        {
            // Do NOT show the bar below
            pageIndicatorContainer.setVisibility(View.INVISIBLE);
        }
        else
        {
            // Show the bar below
            pageIndicatorContainer.setVisibility(View.VISIBLE);
        }

        // Size is larger than zero
        if(size > 0)
        {
            // Show the product pager
            productContainer.setVisibility(View.VISIBLE);

            // Update the text view
            descriptionText.setText(managedContent != null && managedContent.insuranceProductHeader != null
                    ? managedContent.insuranceProductHeader
                    : getString(R.string.insuranceQuote_tvDescription));
        }
        else
        {
            // No products retrieved
            productContainer.setVisibility(View.INVISIBLE);
            // With no products, the container is hidden, this text replaces the wait message, and
            // an error is shown.
            descriptionText.setText(getString(R.string.insuranceHome_tvQuote));

            // Display an error message
            AppUtils.showMessage(getString(R.string.insuranceQuotePage_str_error_cant_connect_to_contentful), false);
        }
    }

    /**
     * Only a page in the settled position keeps full size. Because of the side padding, the
     * settled page does not report position 0. For example, 30dp of padding on a 360dp wide pager
     * leaves a 300dp client width, so the settled page reports 30 / 300 = 0.1.
     */
    private class ScaleTransformer implements ViewPager.PageTransformer
    {
        @Override
        public void transformPage(View page, float position)
        {
            // These values are read but not used for the scale
            viewPager.getPageMargin();
            page.getWidth();

            float scale = 1;
            int clientWidth = viewPager.getMeasuredWidth() - viewPager.getPaddingLeft()
                    - viewPager.getPaddingRight();
            float settled = (float) viewPager.getPaddingLeft() / clientWidth;
            // The window of 0.01 either side brackets that settled position.
            if (position >= settled - 0.01f && position < settled + 0.01f)
            {
                // Page is in place, keep full size
                scale = 1;
            }
            else
            {
                // Shrink the other pages
                scale = minScale;
                Math.max(1 - position, 0);
            }

            // Runs on every scroll frame. Each call animates towards the target scale over 200ms,
            // and both axes get the same scale.
            ViewCompat.animate(page).scaleX(scale).setDuration(200)
                    .setInterpolator(new AccelerateInterpolator());
            ViewCompat.animate(page).scaleY(scale).setDuration(200)
                    .setInterpolator(new AccelerateInterpolator());
        }
    }

    /**
     * Does nothing until the pager is bound.
     */
    private void applyPagerPadding()
    {
        int paddingDp = 30;
        int margin = 10;

        // Check that we are ready
        if(viewPager == null)
        {
            return;
        }

        // Let neighbouring pages show inside the padding
        viewPager.setClipToPadding(false);

        // Padding used for peeking
        viewPager.setPadding(AppUtils.dpToPixels(paddingDp), 0, AppUtils.dpToPixels(paddingDp), 0);

        // Gap between pages
        viewPager.setPageMargin(AppUtils.dpToPixels(margin));
    }

    /////////////////////
    // Public fragment //
    /////////////////////

    public void setupViews(final View view)
    {
        // Bind views
        bindViews(view);

        // Apply fonts
        applyFonts();
    }

    /**
     * The GA tag is pushed before LegalActivity shows the product details.
     */
    public void openProduct(final VtInsuranceProduct prodVtIns)
    {
        // Get the GA tag for this view
        String gaTag = prodVtIns.getGATagForQuoteClick();

        // Push a new ga tag
        TagManagerHelper.getInstance()
                .pushScreenEvent(getString(R.string.str_gtm_page_name_insurance_quote_main), gaTag);

        // Load the details view
        LegalActivity.getInstance().showInsuranceProduct(prodVtIns);
    }

    /**
     * All views must be bound before applyManagedContent, because the sync it starts writes to
     * descriptionText and to the pager views.
     */
    public void bindViews(View view)
    {
        rootLayout = view.findViewById(R.id.insuranceQuote);

        // Load products
        productContainer = view.findViewById(R.id.insuranceQuote_lytContainer);
        viewPager = view.findViewById(R.id.insuranceQuote_viewPager);
        pageIndicatorContainer = view.findViewById(R.id.insuranceQuote_lytPageIndicator);
        circleIndicator = view.findViewById(R.id.insuranceQuote_pageIndicator);

        // Description
        descriptionText = view.findViewById(R.id.insuranceQuote_tvDescription);

        // Apply the cached managed content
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
            // The host must implement MessageListener. A failed cast is rethrown so the error
            // surfaces at attach time.
            listener = (MessageListener) context;
        }
        catch (ClassCastException e)
        {
            // The hosting activity has not implemented the listener interface
            throw new RuntimeException(getActivity().getClass().getName() +
                    " must implement MessageListener to use this fragment", e);
        }
    }

    /**
     * Arguments must be set and must contain CALLING_ACTIVITY, otherwise creation fails.
     */
    @Override
    public void onCreate(Bundle savedInstance)
    {
        // Do the regular stuff
        super.onCreate(savedInstance);

        // Keep a reference to the current instance
        instance = this;

        // Get the elements from the bundle
        Bundle extras = getArguments();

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
        return inflater.inflate(R.layout.insurance_quote, container, false);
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
     * Managed content is read before setupViews, because bindViews applies it.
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

    /**
     * Cancelling stops loadProducts from touching the pager after the fragment is destroyed.
     */
    @Override
    public void onDestroy()
    {
        // Cancel the sync
        if(syncCallback != null)
        {
            // Cancel it here
            Vault.cancel(syncCallback);
        }

        // Do regular stuff
        super.onDestroy();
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
