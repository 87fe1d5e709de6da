/*
 * Vault model for an FAQ entry, holding question and answer text and linked to its VtFAQCategory
 * through section.
 */
package uk.co.evbenia.hybrid.application.datamodel.vault;

import com.contentful.vault.ContentType;
import com.contentful.vault.Field;
import com.contentful.vault.Resource;

@ContentType("faqQuestion")
public class VtFAQQuestion extends Resource
{
    @Field()
    public String question;

    @Field
    public String answer;

    @Field
    public VtFAQCategory section;

}
