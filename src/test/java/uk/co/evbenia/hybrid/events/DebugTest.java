package uk.co.evbenia.hybrid.events;

import android.view.View;
import android.widget.ListView;
import com.google.android.gms.maps.model.Marker;
import org.junit.Test;
import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.usecase.events.activities.EventsActivity;
import static org.robolectric.Shadows.shadowOf;

public class DebugTest extends EventsTestBase {
    @Test
    public void debug() throws Exception {
        openClassic();
        searchEvents();
        for (Marker m : EventsActivity.getInstance().getMap().getMarkers()) System.out.println("M " + m.getPosition() + " " + m.getTitle());
        System.out.println("CAM " + EventsActivity.getInstance().getMap().getCameraPosition());
        ListView list = (ListView) view(R.id.eventsSearch_lvListView);
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.eventsListRow_ivAddToCalendar).performClick();
        for (int i = 0; i < 20; i++) { Thread.sleep(100); idle(100); }
        System.out.println("NEXT " + shadowOf(host).getNextStartedActivity());
    }
}
