/*
 * Keeps one shared, synchronized list of events that setEvents replaces as a whole, and derives
 * views from it for the list, map and featured displays. getNearbyEvents drops events whose type,
 * date or distance doesn't match the shared EventFilter settings, then returns the rest featured
 * first and then by ascending date. getFeaturedEvents keeps the featured events in stored order.
 * Both build new lists, while getEvents hands out the stored list itself. Equality, hash and text
 * form are those of the event list.
 */
package uk.co.evbenia.hybrid.application.datamodel.store;

import android.location.Location;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import uk.co.evbenia.hybrid.application.datamodel.content.Event;
import uk.co.evbenia.hybrid.application.utils.AppUtils;
import uk.co.evbenia.hybrid.usecase.events.map.EventFilter;

/**
 * Holds the loaded event data objects.
 */
public class EventStore {

   /**
    * Created on the first getInstance call and returned by every later call.
    */
   private static EventStore instance;
   List<Event> events;

   public static EventStore getInstance() {
      if (instance == null) {
         instance = new EventStore();
      }
      return instance;
   }

   protected EventStore() {
      events = Collections.synchronizedList(new ArrayList<>());
   }

   /**
    * Clears before adding, so the store holds exactly the given events; a null collection throws
    * from addAll after the old events are already gone.
    */
   public void setEvents(Collection<? extends Event> events) {
      this.events.clear();
      this.events.addAll(events);
   }

   public int size() {
      return events.size();
   }

   /**
    * Return all events, unsorted, and including past dates.
    */
   public List<Event> getEvents() {
      // Returns the stored list itself, so callers see later setEvents changes, and anything they
      // add or remove changes the store.
      return events;
   }

   /**
    * Return a filtered and sorted collection of events, for events list or map.
    * This removes events belonging to unwanted types, events outside the selected date range,
    * and events outside the selected distance interval.
    */
   public List<Event> getNearbyEvents() {
      EventFilter eventFilter = EventFilter.getInstance();
      List<Event> result = new ArrayList<>();
      for (int i=0;i<events.size();i++) {
         Event event = events.get(i);

         // Types are matched by exact string against the filter's activity types; an event whose
         // type isn't listed is dropped.
         String eventType = event.getString("eventType");
         if (!eventFilter.getActivityTypes().contains(eventType)) {
            continue;
         }

         if (!event.isDateInRange(eventFilter.getStartDate(), eventFilter.getEndDate())) {
            continue;
         }

         Location userLocation = EventFilter.getInstance().getLocation();
         if (userLocation == null) {
            // Without a location the distance filter is skipped and the event is kept.
         } else {
            // The straight-line metres from Location.distanceTo become whole miles through
            // AppUtils.metersToMiles before the limits are applied.
            Location eventLocation = event.toAndroidLocation();
            float distanceInMeters = eventLocation.distanceTo(userLocation);
            int distanceInMiles = AppUtils.metersToMiles(distanceInMeters);

            int lowerDistanceLimit = EventFilter.getInstance().getDistance();
            int upperDistanceLimit = EventFilter.getInstance().getRadius();

            // Both limits are inclusive: with getDistance 5 and getRadius 20, events at 5 and 20
            // miles are kept, while events at 4 or 21 miles are skipped.
            if (distanceInMiles < lowerDistanceLimit || distanceInMiles > upperDistanceLimit) {
               continue;
            }
         }

         result.add(event);
      }

      // Sorting runs after filtering, so only the kept events are compared.
      Collections.sort(result, new EventDateComparator());

      return result;
   }

   /**
    * Returns all events that are flagged as featured.
    */
   public ArrayList<Event> getFeaturedEvents() {
      ArrayList<Event> result = new ArrayList<>();
      for (int i=0;i<events.size();i++) {
         Event event = events.get(i);
         if (!event.isFeatured()) {
            continue;
         }
         result.add(event);
      }
      return result;
   }

   /********************************************************************************************************************************************************
    * Adapters
    ********************************************************************************************************************************************************/

   /**
    * Sorts featured events first, then by date ascending.
    */
   class EventDateComparator implements Comparator {
      /**
       * Featured status decides first; only when both or neither are featured do the dates decide,
       * earlier first. Example: a featured event dated next month sorts before a plain event dated
       * tomorrow, while two plain events order by date.
       */
      public int compareEvents(Event first, Event second) {
         if (first.isFeatured() && !second.isFeatured()) {
            return -1;
         } else if (!first.isFeatured() && second.isFeatured()) {
            return 1;
         }
         Date firstDate = first.getDate();
         Date secondDate = second.getDate();
         // Equal dates give 0, and Collections.sort is stable, so such events keep their stored
         // order.
         if (firstDate.equals(secondDate)) {
            return 0;
         }
         int compareToResult = firstDate.compareTo(secondDate);
         return compareToResult;
      }
      public int compare(Object firstObject, Object secondObject) {
         return compareEvents((Event)firstObject, (Event)secondObject);
      }
   }

   public boolean equals(Object other) {
      if (this == other) {
         return true;
      }
      if (!(other instanceof EventStore)) {
         return false;
      }
      return this.events.equals(((EventStore) other).events);
   }

   public int hashCode() {
      return events.hashCode();
   }

   public String toString() {
      return events.toString();
   }

}
