/*
 * Loads the stub server's events into the shared EventStore through the Contentful client, points
 * the shared EventFilter at the base class's central London coordinates, then reads the store's
 * nearby events back as one string, so each assertion checks both which events pass and in what
 * order. The recent-places test writes places into RecentPlacesManager, persists them, empties the
 * list in memory and expects an EventsActivity start to restore them. The search test types into
 * the activity's query field and inspects the latest popup window. Every test depends on
 * EventsTestBase clearing the singletons before it runs.
 */
package uk.co.evbenia.hybrid.events;

import android.location.Location;
import android.view.View;
import android.widget.ListView;

import com.contentful.java.cda.CDAEntry;
import com.contentful.java.cda.CDAResource;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.application.datamodel.content.Event;
import uk.co.evbenia.hybrid.application.datamodel.content.EventLocation;
import uk.co.evbenia.hybrid.application.datamodel.store.EventStore;
import uk.co.evbenia.hybrid.application.datamodel.store.RecentPlacesManager;
import uk.co.evbenia.hybrid.network.ContentfulClient;
import uk.co.evbenia.hybrid.usecase.events.activities.EventsActivity;
import uk.co.evbenia.hybrid.usecase.events.map.EventFilter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The rules the jobs rest on: the event filter, the recent places list and a place search without a match. */
public class EventsRulesTest extends EventsTestBase {

    /** All seven stub events (two of them past), as the app reads them, in the store. */
    private EventFilter storeAllEvents() {
        List<Event> events = new ArrayList<>();
        // Fetches every entry whose content type is "event"; each item is cast to CDAEntry, so a
        // resource of another kind would throw ClassCastException here.
        for (CDAResource r : ContentfulClient.getClient().fetch(CDAEntry.class).where("content_type", "event").all().items()) {
            events.add(new Event((CDAEntry) r));
        }
        // Replaces the store's event list, which the filter then works on.
        EventStore.getInstance().setEvents(events);
        Location london = new Location("");
        london.setLatitude(LAT);
        london.setLongitude(LON);
        // The returned filter is the shared singleton, so callers change its settings and then
        // read names().
        EventFilter filter = EventFilter.getInstance();
        filter.setLocation(london);
        return filter;
    }

    /**
     * Appends "; " after every name, the last one included, so an empty result is "" and every
     * expected string ends in "; ".
     */
    private String names() {
        StringBuilder s = new StringBuilder();
        for (Event e : EventStore.getInstance().getNearbyEvents()) s.append(e.getString("name")).append("; ");
        return s.toString();
    }

    /**
     * Calendar.add carries across month and year ends, so inDays(45) always lands 45 calendar days
     * ahead of now.
     */
    private static Date inDays(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        return c.getTime();
    }

    @Test
    public void filterKeepsSelectedTypesDatesAndDistancesFeaturedFirst() {
        // With no settings changed, five of the seven stub events are expected.
        EventFilter filter = storeAllEvents();
        assertEquals("Riverside 10K; Peak Enduro; Cotswold Sportive; Bristol Harbour Half; Highland Gravel 80; ", names());
        filter.setActivityType("Road", false);
        filter.setActivityType("MTB", false);
        assertEquals("Riverside 10K; Bristol Harbour Half; ", names());
        // storeAllEvents follows reset so the events and the filter location are set again before
        // the next case.
        filter.reset();
        storeAllEvents();
        filter.setStartDate(inDays(45));
        filter.setEndDate(inDays(60));
        assertEquals("Peak Enduro; Bristol Harbour Half; ", names());
        filter.setEndDate(inDays(30)); // an end before the start becomes the day after the start
        assertEquals("Peak Enduro; ", names());
        filter.reset();
        storeAllEvents();
        // Within a radius of 50 only Riverside 10K is expected.
        filter.setRadius(50);
        assertEquals("Riverside 10K; ", names());
        // With distance 60 and radius 200, three events are expected and Riverside 10K drops out.
        filter.setDistance(60);
        filter.setRadius(200);
        assertEquals("Peak Enduro; Cotswold Sportive; Bristol Harbour Half; ", names());
    }

    private static EventLocation place(String id, String date) {
        EventLocation p = new EventLocation();
        p.setString("google_place_id", id);
        p.setString("label", id);
        p.setString("selected_date", date);
        return p;
    }

    @Test
    public void recentPlacesKeepTheNewestFiveAndSurviveARestart() throws Exception {
        RecentPlacesManager recent = RecentPlacesManager.getInstance();
        // Places p1 to p6 on days one to six; building the date string this way works only while
        // day is a single digit.
        for (int day = 1; day <= 6; day++) recent.addPlace(place("p" + day, "2020-01-0" + day + "T10:00:00"));
        // p2 is added again with a later date: the expected order puts it first, counts it once,
        // and drops p1, the oldest, to stay at five.
        recent.addPlace(place("p2", "2020-01-09T10:00:00"));
        StringBuilder ids = new StringBuilder();
        for (EventLocation p : recent.getSortedPlaces()) ids.append(p.getString("google_place_id"));
        assertEquals("p2p6p5p4p3", ids.toString());
        recent.persist();
        // clear empties memory only after persist has written, so the five places seen afterwards
        // come from the activity's start.
        recent.clear();
        Robolectric.buildActivity(EventsActivity.class).setup();
        assertEquals(5, recent.getPlaces().size());
    }

    @Test
    public void aPlaceOutsideTheUkFindsNothing() throws Exception {
        host = Robolectric.buildActivity(EventsActivity.class).setup().get();
        idle(500);
        type(R.id.eventsSearch_etQueryString, "Paris");
        // Twenty rounds of a 50 ms real sleep plus 50 ms of looper time give the place lookup
        // about a second to answer.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            idle(50);
        }
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // No result rows are expected, and the results heading must be hidden.
        assertEquals(0, ((ListView) popup.findViewById(R.id.eventsSearch_lvPlacesResult)).getAdapter().getCount());
        assertEquals(View.GONE, popup.findViewById(R.id.eventsSearch_tvPlacesResults).getVisibility());
    }
}
