/*
 * The start: does the device's part at boot under Robolectric, and no more. It sends
 * BOOT_COMPLETED, starts the service that the receiver asked for, runs the main looper until the
 * service has stopped itself, then destroys it. The log goes to standard output.
 * Run: mvn -q test -Dtest=DeviceBoot
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DeviceBoot {
    private static final Duration TICK = Duration.ofMillis(10);

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        boot();
    }

    /** Boots once and returns the service, already destroyed. */
    public static ServiceController<? extends Service> boot() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        application.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(application).getNextStartedService();
        ServiceController<? extends Service> service = Robolectric.buildService(
                Class.forName(started.getComponent().getClassName()).asSubclass(Service.class), started)
                .create().startCommand(0, 1);
        runUntilStopped(service);
        return service.destroy();
    }

    /** Runs the main looper, its clock in step with real time, until the service has stopped itself. */
    public static void runUntilStopped(ServiceController<? extends Service> service) throws InterruptedException {
        while (!shadowOf(service.get()).isStoppedBySelf()) {
            // Unlike on a device, the main looper and its clock move only in these 10 ms steps, so
            // anything posted with a delay waits for them.
            shadowOf(Looper.getMainLooper()).idleFor(TICK);
            Thread.sleep(TICK.toMillis());
        }
    }
}
