/*
 * Holds one app's installed version as an AppVersionInfo, which pairs a version name, a version
 * code and an optional apk path. AppUpdateService compares an apk's AppVersionInfo with the
 * installed one through isNewer, which decides by version code alone.
 */
package de.ralbetra.g1appupdateservice;

import java.util.Objects;

/**
 * This class acts as a record, collecting data of a certain Gira app.
 */
public class GiraAppData {

    public static class AppVersionInfo {
        public String versionName;
        public int versionCode;
        public String localFile;

        public AppVersionInfo() {}

        public AppVersionInfo(final String versionName, final int versionCode, final String localFile) {
            this.versionName = versionName;
            this.versionCode = versionCode;
            this.localFile = localFile;
        }

        /**
         * Returns true when this version code is strictly greater, or when otherApp is null; for
         * example 104 against 103 gives true and 103 against 103 gives false, so equal codes never
         * count as newer.
         */
        public boolean isNewer(final AppVersionInfo otherApp) {
            if (otherApp == null) {
                return true;
            }
            return versionCode > otherApp.versionCode;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            AppVersionInfo other = (AppVersionInfo) obj;
            // Equality uses the version code and version name only; localFile is ignored, so the
            // same version at two paths compares equal.
            if (versionCode != other.versionCode)
                return false;
            if (!Objects.equals(versionName, other.versionName))
                return false;
            return true;
        }

        @Override
        public String toString() {
            return "AppVersionInfo(" + "versionName=" + versionName + ", versionCode=" + versionCode + ")";
        }

        /**
         * Gives the text "null" for a null argument instead of failing on the instance call.
         */
        public static String toString(final AppVersionInfo appVersionInfo)
        {
            if (appVersionInfo == null) {
                return "null";
            }
            return appVersionInfo.toString();
        }

    }

    /**
     * Starts as an empty AppVersionInfo with version code 0 and null name and file until
     * setInstalledVersion replaces it.
     */
    private AppVersionInfo mInstalledVersion = new AppVersionInfo();

    public AppVersionInfo getInstalledVersion() {
        return mInstalledVersion;
    }

    public void setInstalledVersion(final AppVersionInfo installedVersion) {
        this.mInstalledVersion = installedVersion;
    }

}
