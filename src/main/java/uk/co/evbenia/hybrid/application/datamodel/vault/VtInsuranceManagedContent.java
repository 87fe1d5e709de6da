/*
 * Holds one localized entry of the newInsuranceStaticContent type: ten text fields and ten image
 * assets, filled by the vault library through the generated helper. Some text fields pack a title
 * and a body into one string, split at the first "__", and extractTitle and extractBody take the
 * two parts apart. getImagePathForAsset turns an asset into a loadable URL, and
 * preloadRemoteImages uses it to warm the image cache for every asset that is set.
 */
package uk.co.evbenia.hybrid.application.datamodel.vault;

import com.contentful.vault.Asset;
import com.contentful.vault.ContentType;
import com.contentful.vault.Field;
import com.contentful.vault.Resource;

import uk.co.evbenia.hybrid.application.ApplicationContextProvider;
import uk.co.evbenia.hybrid.extensions.PicassoProvider;

/**
 * This data model should match the content type definition in Contentful and should be kept
 * up-to-date accordingly.
 */
@ContentType("newInsuranceStaticContent")
public class VtInsuranceManagedContent extends Resource {
    /**
     * Public because the generated helper assigns these fields directly; each maps to a TEXT
     * column.
     */
    @Field public String name;
    @Field public String legalHelp;
    @Field public String insuranceHelp;
    @Field public String insuranceProductHeader;
    @Field public String getAQuoteHeader;
    @Field public String claimOptionsHeader;
    @Field public String claimSuccessfulHeader;
    @Field public String claimSuccessfulSubtitle;
    @Field public String claimFailedHeader;
    @Field public String claimFailedSubtitle;

    /**
     * Asset links have no table column. They are set only through the helper's setField and stay
     * null on objects read back by fromCursor.
     */
    @Field public Asset whatWouldYouLikeToDoImage;
    @Field public Asset getInsuredImage;
    @Field public Asset incidentHelpImage;
    @Field public Asset doNextImage;
    @Field public Asset atSceneImage;
    @Field public Asset hereToHelpImage;
    @Field public Asset checklistImage;
    @Field public Asset faqImage;
    @Field public Asset claimCompleteImage;
    @Field public Asset claimFailedImage;


    /**
     * Keeps the text after the first "__", drops any later "__" and turns each line that starts
     * with "- " into a bullet. For "## Title __Step one\n- a__" the result is "Step one\n• a".
     * Null, empty or text without "__" is returned unchanged.
     */
    public String extractBody(String msg) {
        if (msg != null && !"".equals(msg) && msg.contains("__")) {
            msg = msg.substring(msg.indexOf("__") + 2);

            if (msg.contains("__")) {
                msg = msg.replace("__", "");
            }

            if (msg.contains("\n- ")) {
                msg = msg.replaceAll("\n- ", "\n\u2022 ");
            }
        }

        return msg;
    }

    /**
     * Keeps the text before the first "__", removes "##" marks and trims, so "## Title __Body"
     * gives "Title". Input without "__" is returned as it is, marks included.
     */
    public String extractTitle(String msg) {
        if (msg != null && !"".equals(msg) && msg.contains("__") ) {
            msg = msg.substring(0, msg.indexOf("__"));
            if (msg.contains("##")) {
                msg = msg.replace("##", "");
            }

            msg = msg.trim();
        }

        return msg;
    }

    public String getImagePathForAsset(Asset asset) {
        if (asset == null) return "";

        String url = asset.url();
        if (url.startsWith("//")) {
            url = "https:" + url;
        }

        return url;
    }

    /**
     * fetch() has no target, so these calls only fill the cache and do not block. A missing
     * asset is skipped, as the image loader rejects the empty path it would give.
     */
    public void preloadRemoteImages() {
        // Eagerly fetch every image of this content into the image cache.
        if (whatWouldYouLikeToDoImage != null) PicassoProvider.getPicasso(ApplicationContextProvider.getAppContext()).load(getImagePathForAsset(whatWouldYouLikeToDoImage)).fetch();

        if (getInsuredImage != null) PicassoProvider.getPicasso(ApplicationContextProvider.getAppContext()).load(getImagePathForAsset(getInsuredImage)).fetch();

        if (incidentHelpImage != null) PicassoProvider.getPicasso(ApplicationContextProvider.getAppContext()).load(getImagePathForAsset(incidentHelpImage)).fetch();
        if (doNextImage != null) PicassoProvider.getPicasso(ApplicationContextProvider.getAppContext()).load(getImagePathForAsset(doNextImage)).fetch();

        if (atSceneImage != null) PicassoProvider.getPicasso(ApplicationContextProvider.getAppContext()).load(getImagePathForAsset(atSceneImage)).fetch();
        if (hereToHelpImage != null) PicassoProvider.getPicasso(ApplicationContextProvider.getAppContext()).load(getImagePathForAsset(hereToHelpImage)).fetch();
        if (checklistImage != null) PicassoProvider.getPicasso(ApplicationContextProvider.getAppContext()).load(getImagePathForAsset(checklistImage)).fetch();
        if (faqImage != null) PicassoProvider.getPicasso(ApplicationContextProvider.getAppContext()).load(getImagePathForAsset(faqImage)).fetch();

        if (claimCompleteImage != null) PicassoProvider.getPicasso(ApplicationContextProvider.getAppContext()).load(getImagePathForAsset(claimCompleteImage)).fetch();
        if (claimFailedImage != null) PicassoProvider.getPicasso(ApplicationContextProvider.getAppContext()).load(getImagePathForAsset(claimFailedImage)).fetch();
    }
}
