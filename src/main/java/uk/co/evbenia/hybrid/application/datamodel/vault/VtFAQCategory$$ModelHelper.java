/*
 * Maps the faqCategory model between Vault's SQLite table and VtFAQCategory objects. The field
 * list, the create statement and fromCursor's column indexes have to agree. Each table starts with
 * remote_id, created_at and updated_at, so name, visibleInLegal, visibleInInsurance and order sit
 * at columns 3 to 6. setField assigns values to an instance by field id.
 */
package uk.co.evbenia.hybrid.application.datamodel.vault;

import android.database.Cursor;

import com.contentful.vault.FieldMeta;
import com.contentful.vault.ModelHelper;
import com.contentful.vault.SpaceHelper;

import java.util.ArrayList;
import java.util.List;

/**
* Internal implementation of methods for interacting with {@link VtFAQCategory} as a Vault
* model.
*
* @see VtFAQCategory
*/
public final class VtFAQCategory$$ModelHelper extends ModelHelper<VtFAQCategory> {
  /**
   * Listed in the same order as the columns that follow the three fixed ones.
   */
  final List<FieldMeta> fields = new ArrayList<>();

  public VtFAQCategory$$ModelHelper() {
    fields.add(FieldMeta.builder().setId("name").setName("name").setSqliteType("TEXT").build());
    fields.add(FieldMeta.builder().setId("visibleInLegal").setName("visibleInLegal").setSqliteType("BOOL").build());
    fields.add(FieldMeta.builder().setId("visibleInInsurance").setName("visibleInInsurance").setSqliteType("BOOL").build());
    fields.add(FieldMeta.builder().setId("order").setName("order").setSqliteType("DOUBLE").build());
  }

  @Override
  public VtFAQCategory fromCursor(Cursor cursor) {
    VtFAQCategory instance = new VtFAQCategory();
    setContentType(instance, "faqCategory");
    instance.name = cursor.getString(3);
    // Booleans are stored as integers and only 1 reads as true, so 0 or any other value gives
    // false.
    instance.visibleInLegal = Integer.valueOf(1).equals(cursor.getInt(4));
    instance.visibleInInsurance = Integer.valueOf(1).equals(cursor.getInt(5));
    instance.order = cursor.getDouble(6);
    return instance;
  }

  @Override
  public List<String> getCreateStatements(SpaceHelper spaceHelper) {
    List<String> createStatements = new ArrayList<>();
    for (String locale: spaceHelper.getLocales()) {
      // Builds one table per locale, named by appending "$" and the locale; with only en-GB this
      // yields a single statement.
      createStatements.add("CREATE TABLE `entry_zmfxq2f0zwdvcnk$" + locale + "` (`remote_id` STRING NOT NULL UNIQUE, `created_at` STRING NOT NULL, `updated_at` STRING, `name` TEXT, `visibleInLegal` BOOL, `visibleInInsurance` BOOL, `order` DOUBLE);");
    }
    return createStatements;
  }

  @Override
  public List<FieldMeta> getFields() {
    return fields;
  }

  @Override
  public String getTableName() {
    return "entry_zmfxq2f0zwdvcnk";
  }

  /**
   * Returns false for an unknown field name and leaves the instance untouched. A value of the
   * wrong type makes its cast throw ClassCastException, for example an Integer passed for order.
   */
  @Override
  public boolean setField(VtFAQCategory instance, String fieldName, Object value) {
    if ("name".equals(fieldName)) {
      instance.name = (String) value;
      return true;
    }
    if ("visibleInLegal".equals(fieldName)) {
      instance.visibleInLegal = (Boolean) value;
      return true;
    }
    if ("visibleInInsurance".equals(fieldName)) {
      instance.visibleInInsurance = (Boolean) value;
      return true;
    }
    if ("order".equals(fieldName)) {
      instance.order = (Double) value;
      return true;
    }
    return false;
  }

}
