/*
 * Keeps a shared, synchronized list of topics, lets callers find one by its integer id, and hands
 * out a copy sorted by title. Replacing the topics through setItems also makes AppUser restore its
 * topics afterwards. Equality, hash and text form follow the stored list.
 */
package uk.co.evbenia.hybrid.application.datamodel.store;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import uk.co.evbenia.hybrid.application.datamodel.content.AppUser;
import uk.co.evbenia.hybrid.application.datamodel.content.NewsfeedCategory;

/**
 * Holds the topic data objects.
 */
public class ProductStore {

   private static ProductStore instance;
   List<NewsfeedCategory> items;

   public static ProductStore getInstance() {
      if (instance == null) {
         instance = new ProductStore();
      }
      return instance;
   }

   protected ProductStore() {
      items = Collections.synchronizedList(new ArrayList<>());
   }

   public NewsfeedCategory findById(int hashId) {
      for (int i=0;i< items.size();i++) {
         NewsfeedCategory topic = items.get(i);
         // Returns the first topic whose getId equals hashId, or null when none does.
         if (topic.getId() == hashId) {
            return topic;
         }
      }
      return null;
   }

   public void setItems(Collection<? extends NewsfeedCategory> items) {
      this.items.clear();
      this.items.addAll(items);
      // Runs after the new topics are stored, so AppUser works against the current list.
      AppUser.getInstance().restoreTopics();
   }

   public int size() {
      return items.size();
   }

   /**
    * Returns a copy of the items sorted ascending by title.
    */
   public List<NewsfeedCategory> getSortedItems() {
      // Sorting a copy leaves the stored order and the shared list untouched.
      List<NewsfeedCategory> result = new ArrayList<>();
      result.addAll(items);
      Collections.sort(result, new TitleComparator());
      return result;
   }

   /**
    * Sorts topics by title.
    */
   class TitleComparator implements Comparator {
      public int compareTitles(NewsfeedCategory first, NewsfeedCategory second) {
         String firstName = first.getString("title");
         String secondName = second.getString("title");
         // String.compareTo orders by character code and is case-sensitive: "Zebra" sorts before
         // "apple", because uppercase letters come first.
         int compareToResult = firstName.compareTo(secondName);
         return compareToResult;
      }
      public int compare(Object firstObject, Object secondObject) {
         return compareTitles((NewsfeedCategory)firstObject, (NewsfeedCategory) secondObject);
      }
   }

   public boolean equals(Object other) {
      return this == other || (other instanceof ProductStore && this.items.equals(((ProductStore) other).items));
   }

   public int hashCode() {
      return items.hashCode();
   }

   public String toString() {
      return items.toString();
   }


}
