/*
 * Immutable version value whose toString assembles the display text. For example, (2, 1, 0,
 * "beta", 3) gives "2.1.0-beta.3" and (2, 1, 0, null, 0) gives "2.1.0".
 */
package com.daldavel.module.util;

/**
 * A module's version: "major.minor.build", then "-status" when there is a status and ".revision"
 * when the revision is not 0.
 */
public class VersionEx {
    private final int major;
    private final int minor;
    private final int build;
    private final String status;
    private final int revision;

    public VersionEx(int major, int minor, int build, String status, int revision) {
        this.major = major;
        this.minor = minor;
        this.build = build;
        this.status = status;
        this.revision = revision;
    }

    @Override
    public String toString() {
        String version = major + "." + minor + "." + build;
        // A null or empty status adds nothing, so no dash appears.
        if (status != null && status.length() > 0) {
            version += "-" + status;
        }
        // Only a revision of exactly 0 is left out.
        if (revision != 0) {
            version += "." + revision;
        }
        return version;
    }
}
