/*
 * An immutable holder of the three identity strings: the public final fields are set once by the
 * constructor, which accepts nulls unchecked.
 */
package model;

/**
 * The client identity that AppIdentity.toPayload() hands on: full name, version and type.
 */
public class IdentityInfo {
    public final String fullName;
    public final String version;
    public final String type;

    public IdentityInfo(String fullName, String version, String type) {
        this.fullName = fullName;
        this.version = version;
        this.type = type;
    }
}
