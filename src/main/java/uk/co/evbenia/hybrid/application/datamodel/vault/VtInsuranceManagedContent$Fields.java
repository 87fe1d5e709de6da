/*
 * Holds the field ids of the insurance static content type as string constants, one per field
 * declared on VtInsuranceManagedContent: ten for text and ten for image assets. Each value equals
 * the id used in the metadata and setField branches of VtInsuranceManagedContent$$ModelHelper, so
 * the constants can stand wherever a field id string is expected. Renaming a field means changing
 * the constant, the model field and the helper together.
 */
package uk.co.evbenia.hybrid.application.datamodel.vault;

import com.contentful.vault.BaseFields;

/**
 * This class provides all field IDs for this content type in an
 * easily accessible way.
 */
public final class VtInsuranceManagedContent$Fields extends BaseFields {
  public static final String NAME = "name";

  public static final String LEGAL_HELP = "legalHelp";

  public static final String INSURANCE_HELP = "insuranceHelp";

  public static final String INSURANCE_PRODUCT_HEADER = "insuranceProductHeader";

  public static final String GET_A_QUOTE_HEADER = "getAQuoteHeader";

  public static final String CLAIM_OPTIONS_HEADER = "claimOptionsHeader";

  public static final String CLAIM_SUCCESSFUL_HEADER = "claimSuccessfulHeader";

  public static final String CLAIM_SUCCESSFUL_SUBTITLE = "claimSuccessfulSubtitle";

  public static final String CLAIM_FAILED_HEADER = "claimFailedHeader";

  public static final String CLAIM_FAILED_SUBTITLE = "claimFailedSubtitle";

  /**
   * From here the ids name asset links, which have no column in the table the helper creates.
   */
  public static final String WHAT_WOULD_YOU_LIKE_TO_DO_IMAGE = "whatWouldYouLikeToDoImage";

  public static final String GET_INSURED_IMAGE = "getInsuredImage";

  public static final String INCIDENT_HELP_IMAGE = "incidentHelpImage";

  public static final String DO_NEXT_IMAGE = "doNextImage";

  public static final String AT_SCENE_IMAGE = "atSceneImage";

  public static final String HERE_TO_HELP_IMAGE = "hereToHelpImage";

  public static final String CHECKLIST_IMAGE = "checklistImage";

  public static final String FAQ_IMAGE = "faqImage";

  public static final String CLAIM_COMPLETE_IMAGE = "claimCompleteImage";

  public static final String CLAIM_FAILED_IMAGE = "claimFailedImage";
}
