/*
 * Keeps a shared, synchronized list of news sources and compares each source's categories with the
 * topics the current AppUser has subscribed. A source counts as fully subscribed only when every
 * one of its categories is among those topics. getDefaultGroups returns the sources that are not
 * fully subscribed and are flagged default_on. getSelectedOptions returns the items of every
 * channel of the sources that are not fully subscribed. Both read the AppUser topics afresh on
 * each call.
 */
package uk.co.evbenia.hybrid.application.datamodel.store;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import uk.co.evbenia.hybrid.application.datamodel.content.AppUser;
import uk.co.evbenia.hybrid.application.datamodel.content.NewsfeedCategory;
import uk.co.evbenia.hybrid.application.datamodel.content.NewsfeedChannel;
import uk.co.evbenia.hybrid.application.datamodel.content.NewsfeedItem;
import uk.co.evbenia.hybrid.application.datamodel.content.NewsfeedSource;

public class FilterStore {

   private static FilterStore instance;
   /**
    * Replaced as a whole by setGroups; both lookups walk it in stored order.
    */
   List<NewsfeedSource> groups;

   public static FilterStore getInstance() {
      if (instance == null) {
         instance = new FilterStore();
      }
      return instance;
   }

   protected FilterStore() {
      groups = Collections.synchronizedList(new ArrayList<>());
   }

   public void setGroups(Collection<? extends NewsfeedSource> groups) {
      this.groups.clear();
      this.groups.addAll(groups);
   }

   public int size() {
      return groups.size();
   }

   /**
    * Get default (=pre-selected) news sources (aka 'filters'), excluding the ones where all sub-channels are already subscribed.
    */
   public ArrayList<NewsfeedSource> getDefaultGroups() {

      ArrayList<NewsfeedSource> filteredGroups = new ArrayList<>();
      // contains uses NewsfeedCategory equality, so a topic counts as subscribed when an equal
      // object is in this list.
      List<NewsfeedCategory> subscribedTopics = AppUser.getInstance().getTopics();

      for (int i=0;i<groups.size();i++) {

         // For help reading below code:
         // FilterOption = NewsSource
         // Channel = topic

         NewsfeedSource filterOption = groups.get(i);
         List<NewsfeedCategory> allTopics = filterOption.getCategories();

         // A source with no categories leaves this true and is therefore never returned.
         boolean allChannelsSubscribed = true;
         for (int k=0;k<allTopics.size();k++) {
            NewsfeedCategory aTopic = allTopics.get(k);
            // Stops at the first unsubscribed category, because one is enough to include the
            // source. Example: with categories A and B and only A subscribed, the flag turns false
            // at B.
            if (!subscribedTopics.contains(aTopic)) {
               allChannelsSubscribed = false;
               break;
            }
         }

         // Only add filters that don't have all channels subscribed, and that are flagged as default
         if (!allChannelsSubscribed && filterOption.getBoolean("default_on")) {
            filteredGroups.add(filterOption);
         }
      }

      return filteredGroups;
   }

   /**
    * Get selected filters, i.e. collect all items of all channels of those sources
    * whose topics are not all subscribed yet.
    */
   public ArrayList<NewsfeedItem> getSelectedOptions() {

      ArrayList<NewsfeedItem> filteredGroups = new ArrayList<>();
      List<NewsfeedCategory> subscribedTopics = AppUser.getInstance().getTopics();

      for (int i=0;i<groups.size();i++) {

         NewsfeedSource filterOption = groups.get(i);
         List<NewsfeedCategory> allTopics = filterOption.getCategories();

         boolean allChannelsSubscribed = true;
         for (int k=0;k<allTopics.size();k++) {
            NewsfeedCategory aTopic = allTopics.get(k);
            if (!subscribedTopics.contains(aTopic)) {
               allChannelsSubscribed = false;
               break;
            }
         }

         // Unlike getDefaultGroups, the default_on flag isn't checked here; items from all
         // channels of such a source are appended in channel order, duplicates included.
         if (!allChannelsSubscribed) {
            List<NewsfeedChannel> relevantChannels = filterOption.getChannels();

            for (int k=0;k<relevantChannels.size();k++) {
               NewsfeedChannel channel = relevantChannels.get(k);
               List<NewsfeedItem> channelItems = channel.getItems();
               filteredGroups.addAll(channelItems);
            }
         }
      }

      return filteredGroups;
   }


   public boolean equals(Object other) {
      return this == other || (other instanceof FilterStore && this.groups.equals(((FilterStore) other).groups));
   }

   public int hashCode() {
      return groups.hashCode();
   }

   public String toString() {
      return groups.toString();
   }

}
