package command;

/**
 * Handle of a subscription; the services return none yet.
 */
public interface ServiceSubscription {
}
