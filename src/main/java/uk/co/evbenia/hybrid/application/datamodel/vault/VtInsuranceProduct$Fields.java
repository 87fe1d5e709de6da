package uk.co.evbenia.hybrid.application.datamodel.vault;

import com.contentful.vault.BaseFields;

/**
 * This class provides all field IDs for this content type in an
 * easily accessible way.
 */
public final class VtInsuranceProduct$Fields extends BaseFields {
  /**
   * Each value must equal the id used in VtInsuranceProduct$$ModelHelper. IMAGE names an asset
   * link with no table column.
   */
  public static final String NAME = "name";

  public static final String DESCRIPTION = "description";

  public static final String IMAGE = "image";

  public static final String URL = "url";

  public static final String BULLET_POINTS = "bulletPoints";

  public static final String ORDER = "order";

  public static final String POLICY_BENEFITS_BUTTON_TEXT = "policyBenefitsButtonText";
}
