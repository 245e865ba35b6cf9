/*
 * A callback pair for asynchronous calls; T is the type of the success result.
 */
package listeners;

import command.ServiceError;

/**
 * Result of an asynchronous call: exactly one of the two methods is called.
 */
public interface ResponseListener<T> {
    void onSuccess(T object);

    void onError(ServiceError error);
}
