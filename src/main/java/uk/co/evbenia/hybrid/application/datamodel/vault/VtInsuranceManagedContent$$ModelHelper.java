/*
 * Describes the newInsuranceStaticContent entry type to the vault persistence library and moves
 * its values between the SQLite store and VtInsuranceManagedContent objects. The constructor
 * builds the field metadata list once, and getFields returns it. getCreateStatements and
 * getTableName name the per-locale tables, setField assigns a value by field id, and fromCursor
 * rebuilds an object from a table row. Only the ten text fields have columns, so the ten asset
 * links reach an object only through setField. The field ids, the column list in the template, the
 * setField branches and the cursor indexes must all be changed together.
 */
package uk.co.evbenia.hybrid.application.datamodel.vault;

import android.database.Cursor;

import com.contentful.vault.Asset;
import com.contentful.vault.FieldMeta;
import com.contentful.vault.ModelHelper;
import com.contentful.vault.SpaceHelper;

import java.util.ArrayList;
import java.util.List;

public final class VtInsuranceManagedContent$$ModelHelper extends ModelHelper<VtInsuranceManagedContent> {
  /**
   * Mutable metadata list filled once in the constructor. getFields returns this same instance, so
   * a caller that edits it changes what every later call sees.
   */
  final List<FieldMeta> fields = new ArrayList<>();

  public VtInsuranceManagedContent$$ModelHelper() {
    // Text fields carry an SQLite type and so get a TEXT column. They are added in the same order
    // as the columns of the create template.
    fields.add(FieldMeta.builder()
        .setId("name")
        .setName("name")
        .setSqliteType("TEXT")
        .build());
    fields.add(FieldMeta.builder()
        .setId("legalHelp")
        .setName("legalHelp")
        .setSqliteType("TEXT")
        .build());
    fields.add(FieldMeta.builder()
        .setId("insuranceHelp")
        .setName("insuranceHelp")
        .setSqliteType("TEXT")
        .build());
    fields.add(FieldMeta.builder()
        .setId("insuranceProductHeader")
        .setName("insuranceProductHeader")
        .setSqliteType("TEXT")
        .build());
    fields.add(FieldMeta.builder()
        .setId("getAQuoteHeader")
        .setName("getAQuoteHeader")
        .setSqliteType("TEXT")
        .build());
    fields.add(FieldMeta.builder()
        .setId("claimOptionsHeader")
        .setName("claimOptionsHeader")
        .setSqliteType("TEXT")
        .build());
    fields.add(FieldMeta.builder()
        .setId("claimSuccessfulHeader")
        .setName("claimSuccessfulHeader")
        .setSqliteType("TEXT")
        .build());
    fields.add(FieldMeta.builder()
        .setId("claimSuccessfulSubtitle")
        .setName("claimSuccessfulSubtitle")
        .setSqliteType("TEXT")
        .build());
    fields.add(FieldMeta.builder()
        .setId("claimFailedHeader")
        .setName("claimFailedHeader")
        .setSqliteType("TEXT")
        .build());
    fields.add(FieldMeta.builder()
        .setId("claimFailedSubtitle")
        .setName("claimFailedSubtitle")
        .setSqliteType("TEXT")
        .build());
    // From here on the fields set a link type of ASSET instead of an SQLite type, and none of them
    // appears as a column in the create template below.
    fields.add(FieldMeta.builder()
        .setId("whatWouldYouLikeToDoImage")
        .setName("whatWouldYouLikeToDoImage")
        .setLinkType("ASSET")
        .build());
    fields.add(FieldMeta.builder()
        .setId("getInsuredImage")
        .setName("getInsuredImage")
        .setLinkType("ASSET")
        .build());
    fields.add(FieldMeta.builder()
        .setId("incidentHelpImage")
        .setName("incidentHelpImage")
        .setLinkType("ASSET")
        .build());
    fields.add(FieldMeta.builder()
        .setId("doNextImage")
        .setName("doNextImage")
        .setLinkType("ASSET")
        .build());
    fields.add(FieldMeta.builder()
        .setId("atSceneImage")
        .setName("atSceneImage")
        .setLinkType("ASSET")
        .build());
    fields.add(FieldMeta.builder()
        .setId("hereToHelpImage")
        .setName("hereToHelpImage")
        .setLinkType("ASSET")
        .build());
    fields.add(FieldMeta.builder()
        .setId("checklistImage")
        .setName("checklistImage")
        .setLinkType("ASSET")
        .build());
    fields.add(FieldMeta.builder()
        .setId("faqImage")
        .setName("faqImage")
        .setLinkType("ASSET")
        .build());
    fields.add(FieldMeta.builder()
        .setId("claimCompleteImage")
        .setName("claimCompleteImage")
        .setLinkType("ASSET")
        .build());
    fields.add(FieldMeta.builder()
        .setId("claimFailedImage")
        .setName("claimFailedImage")
        .setLinkType("ASSET")
        .build());
  }

  @Override
  public List<FieldMeta> getFields() {
    return fields;
  }

  @Override
  public List<String> getCreateStatements(SpaceHelper spaceHelper) {
    List<String> statements = new ArrayList<>();
    // The $%s placeholder makes one table per locale: a locale such as en-US gives the base name,
    // a dollar sign and en-US. The first three columns hold the remote id and the creation and
    // update stamps, which is why fromCursor starts reading at index 3.
    String template = "CREATE TABLE `entry_bmv3sw5zdxjhbmnlu3rhdgljq29udgvuda$%s` (`remote_id` STRING NOT NULL UNIQUE, `created_at` STRING NOT NULL, `updated_at` STRING, `name` TEXT, `legalHelp` TEXT, `insuranceHelp` TEXT, `insuranceProductHeader` TEXT, `getAQuoteHeader` TEXT, `claimOptionsHeader` TEXT, `claimSuccessfulHeader` TEXT, `claimSuccessfulSubtitle` TEXT, `claimFailedHeader` TEXT, `claimFailedSubtitle` TEXT);";
    // An empty locale list gives an empty list, so no table is created.
    for (String locale : spaceHelper.getLocales()) {
      statements.add(String.format(template, locale));
    }
    return statements;
  }

  @Override
  public String getTableName() {
    // Base name without the locale suffix; it must equal the prefix used in the create template.
    return "entry_bmv3sw5zdxjhbmnlu3rhdgljq29udgvuda";
  }

  @Override
  public boolean setField(VtInsuranceManagedContent object, String id, Object value) {
    // Matches the id exactly, case included, and casts the value to the field's type. A value of
    // another type throws ClassCastException, and a null value clears the field.
    if ("name".equals(id)) {
      object.name = (String) value;
      return true;
    } else if ("legalHelp".equals(id)) {
      object.legalHelp = (String) value;
      return true;
    } else if ("insuranceHelp".equals(id)) {
      object.insuranceHelp = (String) value;
      return true;
    } else if ("insuranceProductHeader".equals(id)) {
      object.insuranceProductHeader = (String) value;
      return true;
    } else if ("getAQuoteHeader".equals(id)) {
      object.getAQuoteHeader = (String) value;
      return true;
    } else if ("claimOptionsHeader".equals(id)) {
      object.claimOptionsHeader = (String) value;
      return true;
    } else if ("claimSuccessfulHeader".equals(id)) {
      object.claimSuccessfulHeader = (String) value;
      return true;
    } else if ("claimSuccessfulSubtitle".equals(id)) {
      object.claimSuccessfulSubtitle = (String) value;
      return true;
    } else if ("claimFailedHeader".equals(id)) {
      object.claimFailedHeader = (String) value;
      return true;
    } else if ("claimFailedSubtitle".equals(id)) {
      object.claimFailedSubtitle = (String) value;
      return true;
    } else if ("whatWouldYouLikeToDoImage".equals(id)) {
      object.whatWouldYouLikeToDoImage = (Asset) value;
      return true;
    } else if ("getInsuredImage".equals(id)) {
      object.getInsuredImage = (Asset) value;
      return true;
    } else if ("incidentHelpImage".equals(id)) {
      object.incidentHelpImage = (Asset) value;
      return true;
    } else if ("doNextImage".equals(id)) {
      object.doNextImage = (Asset) value;
      return true;
    } else if ("atSceneImage".equals(id)) {
      object.atSceneImage = (Asset) value;
      return true;
    } else if ("hereToHelpImage".equals(id)) {
      object.hereToHelpImage = (Asset) value;
      return true;
    } else if ("checklistImage".equals(id)) {
      object.checklistImage = (Asset) value;
      return true;
    } else if ("faqImage".equals(id)) {
      object.faqImage = (Asset) value;
      return true;
    } else if ("claimCompleteImage".equals(id)) {
      object.claimCompleteImage = (Asset) value;
      return true;
    } else if ("claimFailedImage".equals(id)) {
      object.claimFailedImage = (Asset) value;
      return true;
    }
    // An unknown id leaves the object unchanged and is reported to the caller by returning false.
    return false;
  }

  @Override
  public VtInsuranceManagedContent fromCursor(Cursor cursor) {
    VtInsuranceManagedContent object = new VtInsuranceManagedContent();
    // The content type id must equal the one in the @ContentType annotation of
    // VtInsuranceManagedContent.
    setContentType(object, "newInsuranceStaticContent");
    // Indexes follow the create template: 0 to 2 are remote_id, created_at and updated_at, so name
    // is 3 and claimFailedSubtitle is 12. Asset fields are not read here and stay null.
    object.name = cursor.getString(3);
    object.legalHelp = cursor.getString(4);
    object.insuranceHelp = cursor.getString(5);
    object.insuranceProductHeader = cursor.getString(6);
    object.getAQuoteHeader = cursor.getString(7);
    object.claimOptionsHeader = cursor.getString(8);
    object.claimSuccessfulHeader = cursor.getString(9);
    object.claimSuccessfulSubtitle = cursor.getString(10);
    object.claimFailedHeader = cursor.getString(11);
    object.claimFailedSubtitle = cursor.getString(12);
    return object;
  }
}
