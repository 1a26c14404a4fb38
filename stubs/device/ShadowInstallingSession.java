/*
 * Device stand-in: under Robolectric a committed PackageInstaller session installs nothing and no
 * package broadcast follows. This shadow of PackageInstaller.Session keeps the bytes written to the
 * session and, at commit, does the device's part: it parses them as an apk, installs that package
 * into Robolectric's package manager and broadcasts ACTION_PACKAGE_ADDED for it. As on a device,
 * the install finishes a while after commit has returned: INSTALL_TIME later on the main looper.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.time.Duration;

@Implements(PackageInstaller.Session.class)
public class ShadowInstallingSession extends ShadowPackageInstaller.ShadowSession {
    public static final Duration INSTALL_TIME = Duration.ofSeconds(1);

    private final ByteArrayOutputStream mWritten = new ByteArrayOutputStream();

    @Implementation
    @Override
    protected OutputStream openWrite(String name, long offsetBytes, long lengthBytes) throws IOException {
        return new FilterOutputStream(super.openWrite(name, offsetBytes, lengthBytes)) {
            @Override
            public void write(int b) {
                mWritten.write(b);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                mWritten.write(b, off, len);
            }
        };
    }

    @Implementation
    @Override
    protected void commit(IntentSender statusReceiver) {
        super.commit(statusReceiver);
        Context context = RuntimeEnvironment.getApplication();
        PackageInfo packageInfo;
        try {
            File apk = File.createTempFile("session", ".apk");
            Files.write(apk.toPath(), mWritten.toByteArray());
            packageInfo = context.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
            apk.delete();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // What doesn't parse as an apk is not installed, and no broadcast follows.
        if (packageInfo == null) {
            return;
        }
        // Unlike a device, which refuses unsigned apks and version downgrades, this installs any
        // apk that parses, so the unsigned apks that aapt builds for the tests still go in.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            shadowOf(context.getPackageManager()).installPackage(packageInfo);
            context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED,
                    Uri.fromParts("package", packageInfo.packageName, null)));
        }, INSTALL_TIME.toMillis());
    }
}
