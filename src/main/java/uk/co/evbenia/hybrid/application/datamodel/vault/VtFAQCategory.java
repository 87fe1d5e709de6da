/*
 * Vault model for an FAQ category with a name, legal and insurance visibility flags and a sort
 * order, plus a tag string chosen by name.
 */
package uk.co.evbenia.hybrid.application.datamodel.vault;

import com.contentful.vault.ContentType;
import com.contentful.vault.Field;
import com.contentful.vault.Resource;

@ContentType("faqCategory")
public class VtFAQCategory extends Resource
{

    @Field
    public String name;

    @Field
    public Boolean visibleInLegal;

    @Field
    public Boolean visibleInInsurance;

    @Field
    public Double order;

    /**
     * Matches six exact, case-sensitive names to quotefaqs1 through quotefaqs6; any other name, or
     * null, gives "unknown".
     */
    public String getGATagForFAQTopicClick() {
        if ("General FAQs".equals(name)) {
            return "quotefaqs1";
        } else if ("Policy FAQs".equals(name)) {
            return "quotefaqs2";
        } else if ("Elite FAQs".equals(name)) {
            return "quotefaqs3";
        } else if ("Essential FAQs".equals(name)) {
            return "quotefaqs4";
        } else if ("Assist FAQs".equals(name)) {
            return "quotefaqs5";
        } else if ("Benefits FAQs".equals(name)) {
            return "quotefaqs6";
        }

        return "unknown";
    }
}
