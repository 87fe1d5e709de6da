/*
 * Checks the application class's start-up as Robolectric runs it. The tests confirm that the app
 * context and instance are set and that analytics integration is on. They also check that the
 * pwkey password key survives a second onCreate unchanged and that the menu store fills with five
 * items from the stub server.
 */
package uk.co.evbenia.hybrid.core;

import android.content.Context;

import com.localytics.android.Localytics;
import com.security.crypto.KeyStoreHelper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;
import uk.co.evbenia.hybrid.application.ApplicationContextProvider;
import uk.co.evbenia.hybrid.application.datamodel.store.MenuStore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** ApplicationContextProvider.onCreate as the manifest runs it. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @BeforeClass
    public static void server() {
        StubServer.startForApp();
    }

    @Test
    public void startSetsTheContextLoadsTheMenuItemsAndMakesThePasswordKeyOnce() throws Exception {
        Context context = ApplicationContextProvider.getAppContext();
        assertSame(RuntimeEnvironment.getApplication(), ApplicationContextProvider.getInstance());
        assertTrue(Localytics.isIntegrated());

        // The key made by the first onCreate is read, onCreate runs again, and the same bytes must
        // come back, so a second start does not replace the key.
        byte[] key = new KeyStoreHelper(context).getKey("pwkey", null).getEncoded();
        ApplicationContextProvider.getInstance().onCreate();
        assertArrayEquals(key, new KeyStoreHelper(context).getKey("pwkey", null).getEncoded());

        // the five menuItem entries of the stub Contentful space
        CoreTests.waitFor(() -> MenuStore.getInstance().size() == 5);
    }
}
