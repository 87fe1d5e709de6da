package uk.co.evbenia.hybrid.application.datamodel.vault;

import com.contentful.vault.BaseFields;

/**
* Constants for interacting with fields on the {@code faqQuestion} content type.
* These can be used in query methods such as those in {@link com.contentful.vault.BaseQuery}
* implementations.
*
* @see VtFAQQuestion
*/
public final class VtFAQQuestion$Fields extends BaseFields {
  /**
   * Maps to the {@code question} field, accepts {@code String} values.
   */
  public static final String QUESTION = "question";

  /**
   * Maps to the {@code answer} field, accepts {@code String} values.
   */
  public static final String ANSWER = "answer";

  /**
   * Maps to the {@code section} field, accepts object values.
   */
  public static final String SECTION = "section";

}
