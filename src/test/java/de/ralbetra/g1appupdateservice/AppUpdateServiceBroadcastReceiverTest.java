/*
 * Checks which broadcasts make the receiver start AppUpdateService: boot completion and the
 * replacement of this app's own package each start it, and a package-added broadcast starts
 * nothing.
 */
package de.ralbetra.g1appupdateservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateServiceBroadcastReceiverTest {
    private final Application mApplication = RuntimeEnvironment.getApplication();

    @Test
    public void bootAndOwnUpdateStartTheService() {
        for (String action : new String[] {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED}) {
            mApplication.sendBroadcast(new Intent(action));
            // Broadcasts are delivered on the main looper, so it is idled before the check;
            // getNextStartedService also takes the entry off Robolectric's list, so the second
            // action's check sees only its own start.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(action, new ComponentName(mApplication, AppUpdateService.class),
                    shadowOf(mApplication).getNextStartedService().getComponent());
        }
    }

    @Test
    public void anotherActionStartsNothing() {
        // onReceive is called directly rather than through a broadcast, so the receiver's own code
        // must ignore this action.
        new AppUpdateService.AppUpdateServiceBroadcastReceiver().onReceive(mApplication,
                new Intent(Intent.ACTION_PACKAGE_ADDED));
        assertNull(shadowOf(mApplication).getNextStartedService());
    }
}
