/*
 * Describes the Vault space to the Contentful Vault library: its local database name and version,
 * its locale, and how content-type ids map to model classes and their helpers. The constructor
 * fills both maps for the four models in the same order, and LinkedHashMap keeps that insertion
 * order for iteration. The values match the @Space annotation on ContentfulSpace.
 */
package uk.co.evbenia.hybrid.application.datamodel.vault;

import com.contentful.vault.ModelHelper;
import com.contentful.vault.Resource;
import com.contentful.vault.SpaceHelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
* Represents our specific implementation of {@link com.contentful.vault.SpaceHelper}, defining
* specifics about this space such as version and names.
*
* @see ContentfulSpace
*/
public final class ContentfulSpace$$SpaceHelper extends SpaceHelper {
  /**
   * Model class to the helper that builds instances from rows and defines the class's table.
   */
  final Map<Class<?>, ModelHelper<?>> models = new LinkedHashMap<>();

  /**
   * Content-type id to model class, for example "faqQuestion" to VtFAQQuestion.
   */
  final Map<String, Class<? extends Resource>> types = new LinkedHashMap<>();

  final List<String> locales = Arrays.asList("en-GB");

  public ContentfulSpace$$SpaceHelper() {
    models.put(VtInsuranceProduct.class, new VtInsuranceProduct$$ModelHelper());
    types.put("insuranceProduct", VtInsuranceProduct.class);
    models.put(VtFAQCategory.class, new VtFAQCategory$$ModelHelper());
    types.put("faqCategory", VtFAQCategory.class);
    models.put(VtFAQQuestion.class, new VtFAQQuestion$$ModelHelper());
    types.put("faqQuestion", VtFAQQuestion.class);
    models.put(VtInsuranceManagedContent.class, new VtInsuranceManagedContent$$ModelHelper());
    types.put("newInsuranceStaticContent", VtInsuranceManagedContent.class);
  }

  @Override
  public String getCopyPath() {
    return null;
  }

  @Override
  public String getDatabaseName() {
    return "space_cw0zbxlobtdtzzdr";
  }

  @Override
  public int getDatabaseVersion() {
    // Equal to dbVersion on ContentfulSpace.
    return 14;
  }

  @Override
  public List<String> getLocales() {
    return locales;
  }

  @Override
  public Map<Class<?>, ModelHelper<?>> getModels() {
    return models;
  }

  @Override
  public String getSpaceId() {
    return "CONTENTFUL_SPACE_ID";
  }

  @Override
  public Map<String, Class<? extends Resource>> getTypes() {
    return types;
  }
}
