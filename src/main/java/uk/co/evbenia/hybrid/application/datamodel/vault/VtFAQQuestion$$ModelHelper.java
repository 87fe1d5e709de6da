/*
 * Maps the faqQuestion model between Vault's SQLite table and VtFAQQuestion objects. question and
 * answer are TEXT columns after the three fixed ones, so fromCursor reads them at indexes 3 and 4.
 * section is a link to another entry and has no column, so only setField can set it.
 */
package uk.co.evbenia.hybrid.application.datamodel.vault;

import android.database.Cursor;

import com.contentful.vault.FieldMeta;
import com.contentful.vault.ModelHelper;
import com.contentful.vault.SpaceHelper;

import java.util.ArrayList;
import java.util.List;

/**
* Internal implementation of methods for interacting with {@link VtFAQQuestion} as a Vault
* model.
*
* @see VtFAQQuestion
*/
public final class VtFAQQuestion$$ModelHelper extends ModelHelper<VtFAQQuestion> {
  final List<FieldMeta> fields = new ArrayList<>();

  public VtFAQQuestion$$ModelHelper() {
    fields.add(FieldMeta.builder().setId("question").setName("question").setSqliteType("TEXT").build());
    fields.add(FieldMeta.builder().setId("answer").setName("answer").setSqliteType("TEXT").build());
    // Described as an ENTRY link rather than by a SQLite type; the table built below has no
    // section column.
    fields.add(FieldMeta.builder().setId("section").setName("section").setLinkType("ENTRY").build());
  }

  @Override
  public VtFAQQuestion fromCursor(Cursor cursor) {
    VtFAQQuestion instance = new VtFAQQuestion();
    setContentType(instance, "faqQuestion");
    instance.question = cursor.getString(3);
    instance.answer = cursor.getString(4);
    return instance;
  }

  @Override
  public List<String> getCreateStatements(SpaceHelper spaceHelper) {
    List<String> createStatements = new ArrayList<>();
    for (String locale: spaceHelper.getLocales()) {
      // Builds one table per locale, named by appending "$" and the locale.
      createStatements.add("CREATE TABLE `entry_zmfxuxvlc3rpb24$" + locale + "` (`remote_id` STRING NOT NULL UNIQUE, `created_at` STRING NOT NULL, `updated_at` STRING, `question` TEXT, `answer` TEXT);");
    }
    return createStatements;
  }

  @Override
  public List<FieldMeta> getFields() {
    return fields;
  }

  @Override
  public String getTableName() {
    return "entry_zmfxuxvlc3rpb24";
  }

  /**
   * A section value must be a VtFAQCategory or the cast throws; an unknown field name gives false.
   */
  @Override
  public boolean setField(VtFAQQuestion instance, String fieldName, Object value) {
    if ("question".equals(fieldName)) {
      instance.question = (String) value;
      return true;
    }
    if ("answer".equals(fieldName)) {
      instance.answer = (String) value;
      return true;
    }
    if ("section".equals(fieldName)) {
      instance.section = (VtFAQCategory) value;
      return true;
    }
    return false;
  }

}
