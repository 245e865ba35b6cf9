/*
 * Root of all capability interfaces, with the two grades a service can report.
 */
package capability;

/**
 * Marker of a device capability; each service answers getPriorityLevel for the capability
 * interfaces it implements.
 */
public interface Capability {
    enum CapabilityLevel {
        NOT_SUPPORTED, HIGH
    }
}
