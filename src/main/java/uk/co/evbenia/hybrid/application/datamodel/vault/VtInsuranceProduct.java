/*
 * Holds one insuranceProduct entry and adds display helpers: an image URL, a name split one word
 * per line, and tag strings for two user actions keyed on the product name.
 */
package uk.co.evbenia.hybrid.application.datamodel.vault;

import com.contentful.vault.Asset;
import com.contentful.vault.ContentType;
import com.contentful.vault.Field;
import com.contentful.vault.Resource;

import java.util.List;

/**
 * This data model should match the content type definition in Contentful and should be kept
 * up-to-date accordingly.
 */
@ContentType("insuranceProduct")
public class VtInsuranceProduct extends Resource {

    @Field public String name;
    @Field public String description;
    @Field public Asset image;
    @Field public String url;
    @Field public List<String> bulletPoints;
    @Field public Double order;
    @Field public String policyBenefitsButtonText;

    /**
     * Empty for no image; a URL that starts with // gets https: in front.
     */
    public String getImagePath() {
        if (image == null) return "";

        String url = image.url();
        if (url.startsWith("//")) {
            url = "https:" + url;
        }

        return url;
    }

    /**
     * Each space becomes a newline, so a name "A B" gives "A\nB"; null stays null.
     */
    public String getDisplayName() {
        return name != null ? name.replaceAll(" ", "\n") : name;
    }

    /**
     * Only three exact, case-sensitive names map to a tag; any other name, null included, gives
     * "unknown". The benefits tags below use the same three names.
     */
    public String getGATagForQuoteClick() {
        if ("Wiggle Assist".equals(name)) return "quotemain1";
        if ("Wiggle Essential".equals(name)) return "quotemain2";
        if ("Wiggle Elite".equals(name)) return "quotemain3";

        return "unknown";
    }

    public String getGATagForViewPolicyBenefits() {
        if ("Wiggle Assist".equals(name)) return "quotemain4";
        if ("Wiggle Essential".equals(name)) return "quotemain5";
        if ("Wiggle Elite".equals(name)) return "quotemain6";

        return "unknown";
    }
}
