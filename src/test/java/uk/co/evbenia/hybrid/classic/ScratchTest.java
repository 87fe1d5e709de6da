package uk.co.evbenia.hybrid.classic;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.application.session.AppSession;
import uk.co.evbenia.hybrid.usecase.startup.activities.StartupActivity;

import static org.robolectric.Shadows.shadowOf;

public class ScratchTest extends ClassicTestBase {
    @Test
    public void explore() throws Exception {
        ShadowLog.stream = System.out;
        StartupActivity startup = startup();
        startup.findViewById(R.id.startup_lytMyAccount).performClick();
        login(startup, "anna.rider@mail.example", "Velo2024!");
        System.out.println("XX remember=" + AppSession.getInstance().isRememberCredentials() + " cust=" + AppSession.getInstance().getCustomer() + " inst=" + (StartupActivity.getInstance() == startup) + " finishing=" + startup.isFinishing());
        idle(2000);
        System.out.println("XX next=" + shadowOf(startup).getNextStartedActivity() + " finishing=" + startup.isFinishing());
    }
}
