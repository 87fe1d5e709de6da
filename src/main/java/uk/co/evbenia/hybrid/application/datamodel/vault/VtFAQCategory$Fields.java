package uk.co.evbenia.hybrid.application.datamodel.vault;

import com.contentful.vault.BaseFields;

/**
* Constants for interacting with fields on the {@code faqCategory} content type.
* These can be used in query methods such as those in {@link com.contentful.vault.BaseQuery}
* implementations.
*
* @see VtFAQCategory
*/
public final class VtFAQCategory$Fields extends BaseFields {
  /**
   * Maps to the {@code name} field, accepts {@code String} values.
   */
  public static final String NAME = "name";

  /**
   * Maps to the {@code visibleInLegal} field, accepts {@code Boolean} values.
   */
  public static final String VISIBLE_IN_LEGAL = "visibleInLegal";

  /**
   * Maps to the {@code visibleInInsurance} field, accepts {@code Boolean} values.
   */
  public static final String VISIBLE_IN_INSURANCE = "visibleInInsurance";

  /**
   * Maps to the {@code order} field, accepts {@code Double} values.
   */
  public static final String ORDER = "order";

}
