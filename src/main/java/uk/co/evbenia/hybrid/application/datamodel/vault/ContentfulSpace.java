/*
 * Declares the Vault space through @Space: its id, database version 14, the en-GB locale and the
 * four content models it stores.
 */
package uk.co.evbenia.hybrid.application.datamodel.vault;

import com.contentful.vault.Space;

@Space(
        value = "CONTENTFUL_SPACE_ID",
        dbVersion = 14,
        locales = {
                "en-GB",
        },
        models = {
                VtInsuranceProduct.class,
                VtFAQCategory.class,
                VtFAQQuestion.class,
                VtInsuranceManagedContent.class,
        }
)
public class ContentfulSpace
{
}
