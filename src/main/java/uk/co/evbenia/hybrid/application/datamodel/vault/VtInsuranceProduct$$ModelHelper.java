/*
 * Describes the insuranceProduct entry type to the vault library and moves its values between
 * SQLite and VtInsuranceProduct objects, in the same way as the managed content helper. Six fields
 * have columns, among them a list of bullet points stored as a BLOB and a numeric sort order
 * stored as DOUBLE. The image asset has no column and is set only through setField. The metadata
 * order, the template columns and the cursor indexes must agree.
 */
package uk.co.evbenia.hybrid.application.datamodel.vault;

import android.database.Cursor;

import com.contentful.vault.Asset;
import com.contentful.vault.FieldMeta;
import com.contentful.vault.ModelHelper;
import com.contentful.vault.SpaceHelper;

import java.util.ArrayList;
import java.util.List;

public final class VtInsuranceProduct$$ModelHelper extends ModelHelper<VtInsuranceProduct> {
  final List<FieldMeta> fields = new ArrayList<>();

  public VtInsuranceProduct$$ModelHelper() {
    fields.add(FieldMeta.builder()
        .setId("name")
        .setName("name")
        .setSqliteType("TEXT")
        .build());
    fields.add(FieldMeta.builder()
        .setId("description")
        .setName("description")
        .setSqliteType("TEXT")
        .build());
    fields.add(FieldMeta.builder()
        .setId("image")
        .setName("image")
        .setLinkType("ASSET")
        .build());
    fields.add(FieldMeta.builder()
        .setId("url")
        .setName("url")
        .setSqliteType("TEXT")
        .build());
    // An array field is stored as one BLOB column; setArrayType records its element class,
    // java.lang.String.
    fields.add(FieldMeta.builder()
        .setId("bulletPoints")
        .setName("bulletPoints")
        .setSqliteType("BLOB")
        .setArrayType("java.lang.String")
        .build());
    fields.add(FieldMeta.builder()
        .setId("order")
        .setName("order")
        .setSqliteType("DOUBLE")
        .build());
    fields.add(FieldMeta.builder()
        .setId("policyBenefitsButtonText")
        .setName("policyBenefitsButtonText")
        .setSqliteType("TEXT")
        .build());
  }

  @Override
  public List<FieldMeta> getFields() {
    return fields;
  }

  @Override
  public List<String> getCreateStatements(SpaceHelper spaceHelper) {
    List<String> statements = new ArrayList<>();
    // One table per locale. The first three columns are bookkeeping, so the entry fields start at
    // index 3 in fromCursor.
    String template = "CREATE TABLE `entry_aw5zdxjhbmnluhjvzhvjda$%s` (`remote_id` STRING NOT NULL UNIQUE, `created_at` STRING NOT NULL, `updated_at` STRING, `name` TEXT, `description` TEXT, `url` TEXT, `bulletPoints` BLOB, `order` DOUBLE, `policyBenefitsButtonText` TEXT);";
    for (String locale : spaceHelper.getLocales()) {
      statements.add(String.format(template, locale));
    }
    return statements;
  }

  @Override
  public String getTableName() {
    return "entry_aw5zdxjhbmnluhjvzhvjda";
  }

  @Override
  public boolean setField(VtInsuranceProduct object, String id, Object value) {
    if ("name".equals(id)) {
      object.name = (String) value;
      return true;
    } else if ("description".equals(id)) {
      object.description = (String) value;
      return true;
    } else if ("image".equals(id)) {
      object.image = (Asset) value;
      return true;
    } else if ("url".equals(id)) {
      object.url = (String) value;
      return true;
    } else if ("bulletPoints".equals(id)) {
      // Unchecked cast: the element type of the list is not verified here.
      object.bulletPoints = (List<String>) value;
      return true;
    } else if ("order".equals(id)) {
      // The value must already be a Double; another Number type such as Integer throws
      // ClassCastException.
      object.order = (Double) value;
      return true;
    } else if ("policyBenefitsButtonText".equals(id)) {
      object.policyBenefitsButtonText = (String) value;
      return true;
    }
    return false;
  }

  @Override
  public VtInsuranceProduct fromCursor(Cursor cursor) {
    VtInsuranceProduct object = new VtInsuranceProduct();
    setContentType(object, "insuranceProduct");
    object.name = cursor.getString(3);
    object.description = cursor.getString(4);
    // url sits at index 5 because image, declared between description and url, has no column.
    object.url = cursor.getString(5);
    // Bullet points are rebuilt from the BLOB column into an ArrayList by fieldFromBlob.
    object.bulletPoints = fieldFromBlob(ArrayList.class, cursor, 6);
    // getDouble returns a primitive, which is boxed into the Double field, so order is never null
    // on an object read from a row.
    object.order = cursor.getDouble(7);
    object.policyBenefitsButtonText = cursor.getString(8);
    return object;
  }
}
