/*
 * Keeps one shared, ordered list of newsfeed categories. setCategories replaces the whole list.
 * getItems hands out a copy, so callers can iterate or change it without touching the stored list
 * or holding its lock.
 */
package uk.co.evbenia.hybrid.application.datamodel.store;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import uk.co.evbenia.hybrid.application.datamodel.content.NewsfeedCategory;

/**
 * Holds the sports categories from the newsfeed config, in the order they were given.
 */
public class CategoryRepository {

   private static CategoryRepository instance;
   private final List<NewsfeedCategory> items = Collections.synchronizedList(new ArrayList<NewsfeedCategory>());

   public static CategoryRepository getInstance() {
      if (instance == null) {
         instance = new CategoryRepository();
      }
      return instance;
   }

   public void setCategories(Collection<? extends NewsfeedCategory> categories) {
      items.clear();
      items.addAll(categories);
   }

   /**
    * The copy is built from the synchronized list's toArray, which runs under the list's lock, so
    * it is taken in one locked step.
    */
   public List<NewsfeedCategory> getItems() {
      return new ArrayList<>(items);
   }

   public int size() {
      return items.size();
   }
}
