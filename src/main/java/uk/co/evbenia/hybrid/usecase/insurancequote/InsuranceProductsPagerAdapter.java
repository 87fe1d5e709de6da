/*
 * ViewPager adapter that shows one flippable card per insurance product. instantiateItem inflates
 * a page and fills its front with the product's name, description, flip-button text, bullet rows
 * and an image loaded through Picasso. It then wires the clicks: both quote-now areas call
 * listener.openProduct, the front flip button pushes a Tag Manager screen event and then flips the
 * card, and the back button flips it again. The inflated page view is itself the key object, so
 * destroyItem removes it directly and isViewFromObject compares references.
 */
package uk.co.evbenia.hybrid.usecase.insurancequote;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.application.datamodel.vault.VtInsuranceProduct;
import uk.co.evbenia.hybrid.application.fragments.FontManager;
import uk.co.evbenia.hybrid.extensions.FlipAnimation;
import uk.co.evbenia.hybrid.extensions.PicassoProvider;
import uk.co.evbenia.hybrid.tagging.TagManagerHelper;
import uk.co.evbenia.hybrid.usecase.insurance.InsuranceQuoteFragment;

public class InsuranceProductsPagerAdapter extends PagerAdapter {

    /**
     * The constructor replaces this empty list with the caller's list reference.
     */
    private List<VtInsuranceProduct> products = new ArrayList<>();
    private InsuranceQuoteFragment listener;
    /**
     * Taken from the list size at construction; getCount keeps returning this value even if the
     * list later changes size.
     */
    private int productCount;
    private String tagName = "VtInsuranceProductsViewPagerAdapter";

    public InsuranceProductsPagerAdapter(InsuranceQuoteFragment listener, List<VtInsuranceProduct> products) {
        this.listener = listener;
        this.products = products;
        this.productCount = products.size();
    }

    /**
     * Appends one inflated row per bullet point, in list order; an empty list adds nothing. Needs
     * the fragment attached, since the inflater comes from its activity.
     */
    private void populateBulletPoints(LinearLayout linearLayout, final VtInsuranceProduct product){
        LayoutInflater inflater = (LayoutInflater)listener.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        List<String> bulletPointList = product.bulletPoints;
        for(int i = 0; i < bulletPointList.size(); i++){
            String productFeature = bulletPointList.get(i);
            // Inflated with no parent, so the row's root layout_ attributes are ignored until
            // addView gives it default parameters.
            LinearLayout bulletPointsView = (LinearLayout) inflater.inflate(R.layout.insurance_quote_product_feature, null);

            TextView productFeatureSymbol = (TextView)bulletPointsView.findViewById(R.id.insuranceQuotePage_tvSymbol);
            productFeatureSymbol.setTypeface(FontManager.getInstance().icons);

            TextView productFeatureText = (TextView)bulletPointsView.findViewById(R.id.insuranceQuotePage_tvPoductFeature);
            productFeatureText.setTypeface(FontManager.getInstance().regular);
            productFeatureText.setText(productFeature);

            linearLayout.addView(bulletPointsView);
        }
    }

    /**
     * When the front is already GONE the card is showing its back, so the animation is reversed to
     * turn it back to the front.
     */
    private void startFlipAnimation(final View card, final View cardFront, final View cardBack) {
        FlipAnimation flipAnimation = new FlipAnimation(cardFront, cardBack);
        if (cardFront.getVisibility() == View.GONE)
        {
            flipAnimation.reverse();
        }

        card.startAnimation(flipAnimation);
    }

    public void flipCard(final View card, final View cardFront, final View cardBack)
    {
        startFlipAnimation(card, cardFront, cardBack);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        final VtInsuranceProduct product = products.get(position);
        LayoutInflater inflater = (LayoutInflater) container.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, then inserted at index 0 of the pager container.
        View view = inflater.inflate(R.layout.insurance_quote_product_view_pager_page, null);
        container.addView(view, 0);

        final View card = view.findViewById(R.id.insuranceQuoteCard);
        final View cardFront = view.findViewById(R.id.insuranceQuotePage_cardFront);
        final View cardBack = view.findViewById(R.id.insuranceQuotePage_cardBack);

        ImageView ivImage = (ImageView) view.findViewById(R.id.insuranceQuotePage_ivImage);

        TextView tvProductName = (TextView)view.findViewById(R.id.insuranceQuotePage_tvProductName);
        tvProductName.setTypeface(FontManager.getInstance().bold);

        TextView tvProductDescription = (TextView)view.findViewById(R.id.insuranceQuotePage_tvProductDescription);
        tvProductDescription.setTypeface(FontManager.getInstance().regular);

        LinearLayout lytFlipCard = (LinearLayout)view.findViewById(R.id.insuranceQuotePage_lytFlipCard);
        TextView tvFlipCard = (TextView)view.findViewById(R.id.insuranceQuotePage_tvFlipCard);
        tvFlipCard.setTypeface(FontManager.getInstance().bold);
        TextView tvFlipCardIcon = (TextView)view.findViewById(R.id.insuranceQuotePage_tvFlipCardIcon);
        tvFlipCardIcon.setTypeface(FontManager.getInstance().icons);

        TextView tvQuoteNow = (TextView)view.findViewById(R.id.insuranceQuotePage_tvQuoteNow);
        tvQuoteNow.setTypeface(FontManager.getInstance().bold);

        RelativeLayout lytQuoteNow = (RelativeLayout)view.findViewById(R.id.insuranceQuotePage_lytQuoteNow);
        RelativeLayout lytQuoteNowBack = (RelativeLayout)view.findViewById(R.id.insuranceQuotePage_lytQuoteNowBack);
        TextView tvQuoteNowBack = (TextView)view.findViewById(R.id.insuranceQuotePage_tvQuoteNowBack);
        tvQuoteNowBack.setTypeface(FontManager.getInstance().bold);

        TextView tvFlipCardBack = (TextView)view.findViewById(R.id.insuranceQuotePage_tvFlipCardBack);
        tvFlipCardBack.setTypeface(FontManager.getInstance().icons);

        LinearLayout lytProductFeatures = (LinearLayout)view.findViewById(R.id.insuranceQuotePage_lytProductFeatures);

        // With a null product the page keeps its layout's default texts and has no bullets or
        // image, but the click listeners are still attached.
        if (product != null)
        {
            tvProductName.setText(product.getDisplayName());
            tvProductDescription.setText(product.description);
            tvFlipCard.setText(product.policyBenefitsButtonText);

            populateBulletPoints(lytProductFeatures, product);

            String imageUrl = product.getImagePath();
            // Loads only for a non-null, non-empty URL; fit().centerInside() scales the image into
            // the ImageView's bounds while keeping its aspect ratio.
            if (imageUrl != null && !"".equals(imageUrl))
                PicassoProvider.getPicasso(listener.getActivity())
                        .load(imageUrl)
                        .fit().centerInside()
                        .into(ivImage);
        }

        lytQuoteNow.setOnClickListener(null);
        lytQuoteNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Front and back quote-now areas open the same product.
                listener.openProduct(product);
            }
        });

        lytQuoteNowBack.setOnClickListener(null);
        lytQuoteNowBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.openProduct(product);
            }
        });

        lytFlipCard.setOnClickListener(null);
        lytFlipCard.setOnClickListener(new LinearLayout.OnClickListener() {
            @Override
            public void onClick(View v) {
                String eventName = product.getGATagForViewPolicyBenefits();
                // The event name comes from the product; pushScreenEvent drops the event if this
                // screen name equals the search page string.
                TagManagerHelper.getInstance().pushScreenEvent(listener.getString(R.string.str_gtm_page_name_insurance_quote_main), eventName);

                flipCard(card, cardFront, cardBack);
            }
        });

        tvFlipCardBack.setOnClickListener(null);
        tvFlipCardBack.setOnClickListener(new LinearLayout.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calls the same flipCard as the front button; startFlipAnimation picks the
                // direction from the front view's visibility.
                flipCard(card, cardFront, cardBack);
            }
        });

        // The page view is returned as the key object that destroyItem and isViewFromObject later
        // receive.
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount()
    {
        return productCount;
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1)
    {
        return arg0 == ((View) arg1);
    }
}
