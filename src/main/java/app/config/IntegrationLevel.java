/*
 * Three integration levels; allLevels builds a fresh array of them on each call.
 */
package app.config;

public enum IntegrationLevel {
    NONE,
    INTEGRATION,
    ALL;

    public static final IntegrationLevel[] allLevels() {
        return new IntegrationLevel[]{NONE, INTEGRATION, ALL};
    }
}
