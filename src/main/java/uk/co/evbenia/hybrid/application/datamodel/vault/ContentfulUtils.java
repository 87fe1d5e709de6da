/*
 * Helpers that query locally stored Contentful content through Vault and load managed images with
 * Picasso. Each query opens Vault with the application context and ContentfulSpace, fetches every
 * en-GB entry of one model, and then filters or picks from that list in memory.
 */
package uk.co.evbenia.hybrid.application.datamodel.vault;

import android.net.Uri;
import android.widget.ImageView;

import com.contentful.vault.Asset;
import com.contentful.vault.FetchQuery;
import com.contentful.vault.Vault;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.List;

import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.application.ApplicationContextProvider;
import uk.co.evbenia.hybrid.extensions.PicassoProvider;

public class ContentfulUtils
{
    /**
     * True when the URL's host equals the host of any stored insurance product URL, or else starts
     * with "cycleinsurance". A URL without a host always gives false. Each call reads every
     * product from the store.
     */
    public static boolean isInsuranceProductUrl(String url) {
        Uri targetUri = Uri.parse(url);
        String targetHost = targetUri.getHost();

        FetchQuery<VtInsuranceProduct> query = Vault.with(ApplicationContextProvider.getAppContext(), ContentfulSpace.class)
                .fetch(VtInsuranceProduct.class)
                .order("`order` ASC");
        List<VtInsuranceProduct> products = query.all("en-GB");
        for (int i = 0; i < products.size(); i++) {
            VtInsuranceProduct product = products.get(i);
            String productUrl = product.url;
            if (productUrl != null && targetHost != null && targetHost.equals(Uri.parse(productUrl).getHost()))
                return true;
        }

        return (targetHost != null && targetHost.startsWith("cycleinsurance"));
    }

    /**
     * Returns the most recently created managed content entry, or null when none is stored.
     */
    public static VtInsuranceManagedContent getLegalInsuranceManagedContent() {
        FetchQuery<VtInsuranceManagedContent> query = Vault.with(ApplicationContextProvider.getAppContext(), ContentfulSpace.class)
                .fetch(VtInsuranceManagedContent.class)
                .order("created_at DESC");

        List<VtInsuranceManagedContent> list_content = query.all("en-GB");
        if (list_content != null && list_content.size() > 0)
            return list_content.get(0);

        return null;
    }

    /**
     * Does nothing for a null model or when the asset has no image path. Otherwise Picasso loads
     * the path into imageView, showing the dark placeholder while loading and errorResourceID on
     * failure.
     */
    public static void setManagedImage(VtInsuranceManagedContent model, Asset asset, ImageView imageView, int errorResourceID)
    {
        if (model == null)
            return;

        String imagePath = model.getImagePathForAsset(asset);
        if (imagePath != null && !"".equals(imagePath)) {
            Picasso picasso = PicassoProvider.getPicasso(ApplicationContextProvider.getAppContext());
            RequestCreator requestCreator = picasso.load(imagePath)
                .error(errorResourceID)
                .placeholder(R.drawable.picasso_placeholder_dark);
            requestCreator.into(imageView);
        }
    }
}
