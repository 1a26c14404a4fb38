/*
 * Tests AppVersionInfo's value rules on the plain JVM, without Robolectric: newness is decided by
 * versionCode alone, equality covers versionName and versionCode, and the static toString accepts
 * null.
 */
package de.ralbetra.g1appupdateservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import de.ralbetra.g1appupdateservice.GiraAppData.AppVersionInfo;

import org.junit.Test;

public class GiraAppDataTest {
    private final AppVersionInfo mVersion103 = new AppVersionInfo("0.1.3", 103, null);

    @Test
    public void isNewerComparesVersionCodesOnly() {
        // Any version counts as newer than null.
        assertTrue(mVersion103.isNewer(null));
        assertTrue(new AppVersionInfo("0.1.4", 104, null).isNewer(mVersion103));
        // Same code 103 with a different name is not newer, since 103 is not greater than 103.
        assertFalse(new AppVersionInfo("0.1.3-other", 103, null).isNewer(mVersion103));
        assertFalse(new AppVersionInfo("0.1.2", 102, null).isNewer(mVersion103));
    }

    @Test
    public void equalsIgnoresTheLocalFile() {
        // The third constructor argument, the apk path, is not part of equals, so a version found
        // on disk equals the same version without a path.
        assertEquals(mVersion103, new AppVersionInfo("0.1.3", 103, "/gira/opt/gira/default/apps/a.apk"));
        assertNotEquals(mVersion103, new AppVersionInfo("0.1.3", 104, null));
        assertNotEquals(mVersion103, new AppVersionInfo("0.1.4", 103, null));
        // A null versionName on the receiving side compares as unequal rather than throwing.
        assertNotEquals(new AppVersionInfo(null, 103, null), mVersion103);
    }

    @Test
    public void toStringToleratesNull() {
        assertEquals("null", AppVersionInfo.toString(null));
        // The text names versionName and versionCode only, not the path.
        assertEquals("AppVersionInfo(versionName=0.1.3, versionCode=103)", AppVersionInfo.toString(mVersion103));
    }
}
