/*
 * Carries a numeric code with the message for response and pairing callbacks, and the factories
 * fix the code: notSupported() gives 503, generalError() gives 500, and fromStatusCode(404) gives
 * the message "HTTP status 404". Because it extends Error it is unchecked and is not caught by
 * catch (Exception).
 */
package command;

/**
 * Error reported to a ResponseListener. code is the HTTP status where there is one, 0 for a
 * transport failure.
 */
public class ServiceError extends Error {
    private final int code;
    private final Object payload;

    public ServiceError(String message) {
        this(0, message, null);
    }

    public ServiceError(int code, String message, Object payload) {
        super(message);
        this.code = code;
        this.payload = payload;
    }

    public static ServiceError notSupported() {
        return new ServiceError(503, "not supported", null);
    }

    public static ServiceError generalError() {
        return new ServiceError(500, "General error", null);
    }

    public static ServiceError fromStatusCode(int code) {
        return new ServiceError(code, "HTTP status " + code, null);
    }

    public int getCode() {
        return code;
    }
}
