/*
 * Stores an app's name, version and type and turns them into an IdentityInfo payload; only the
 * name is passed through sanitize when the object is built.
 */
package app.config;

import model.IdentityInfo;

public class AppIdentity {
    public final String name;
    public final String version;
    public final String type;

    public AppIdentity(String name, String version, String type) {
        this.name = sanitize(name);
        this.version = version;
        this.type = type;
    }

    public final String fullName() {
        if (this.version == null || this.version.isEmpty()) {
            return this.name;
        }
        return this.name + " " + this.version;
    }

    /**
     * Spaces become underscores, then the result is cut to its first 50 characters, so "My App"
     * gives "My_App"; null stays null.
     */
    public final String sanitize(String value) {
        if (value == null) {
            return null;
        }
        String sanitized = value.replace(" ", "_");
        if (sanitized.length() > 50) {
            return sanitized.substring(0, 50);
        }
        return sanitized;
    }

    /**
     * Returns null when there is no name; otherwise a null version or type becomes an empty
     * string, and the first field gets fullName, which is the name plus a space and the version
     * when a version is present.
     */
    public IdentityInfo toPayload() {
        if (this.name == null) {
            return null;
        }
        String safeVersion = this.version == null ? "" : this.version;
        String safeType = this.type == null ? "" : this.type;
        return new IdentityInfo(fullName(), safeVersion, safeType);
    }
}
