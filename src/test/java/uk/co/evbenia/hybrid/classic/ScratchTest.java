package uk.co.evbenia.hybrid.classic;

import android.view.Menu;
import android.widget.ListView;

import org.junit.Test;

import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.usecase.startup.activities.StartupActivity;
import uk.co.evbenia.hybrid.usecase.shop.classicnav.fragments.NavigationDrawerFragment;

import static org.robolectric.Shadows.shadowOf;

public class ScratchTest extends ClassicTestBase {
    @Test
    public void explore() throws Exception {
        StartupActivity startup = startup();
        startup.findViewById(R.id.startup_lytTrackMyOrder).performClick();
        login(startup, "anna.rider@mail.example", "Velo2024!");
        shopFrom(startup);
        waitFor(() -> ((ListView) shop.findViewById(R.id.orderList_lvOrderHistory)).getAdapter().getCount() == 4);
        settleDrawer();
        android.widget.TextView c = shop.getWindow().getDecorView().findViewById(R.id.menu_notificationAlert_tvAlertCounter);
        System.out.println("XX counter=" + (c == null ? null : c.getText() + " shown=" + c.isShown()) + " popup=" + shadowOf(shop.getApplication()).getLatestPopupWindow());
        android.widget.TextView cart = shop.getWindow().getDecorView().findViewById(R.id.actionBar_tvCartCounter);
        System.out.println("XX cart=" + cart);
        shadowOf(shop).clickMenuItem(R.id.action_notificationAlert);
        settleDrawer();
        System.out.println("XX open=" + NavigationDrawerFragment.getInstance().isDrawerOpen());
    }
}
