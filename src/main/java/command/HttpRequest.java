/*
 * Holds one HTTP call for a DeviceService. The constructor fixes the target, payload and listener,
 * and callers may change the method and headers. send() passes the object itself to the service's
 * sendCommand, which reads everything back through the getters. Set the method and headers before
 * calling send().
 */
package command;

import java.util.HashMap;

import app.airplay.DeviceService;
import listeners.ResponseListener;

/**
 * One HTTP call of a service: send() hands it to the service's sendCommand. The method is POST
 * unless set, and the headers are empty unless set.
 */
public class HttpRequest {
    private final DeviceService service;
    private final String target;
    private final Object payload;
    private final ResponseListener responseListener;
    private String httpMethod = "POST";
    /**
     * This map is mutable and getHeaders hands it out live; setHeader writes into whichever map
     * setHeaders last installed.
     */
    private HashMap<String, String> headers = new HashMap<>();

    public HttpRequest(DeviceService service, String target, Object payload, ResponseListener listener) {
        this.service = service;
        this.target = target;
        this.payload = payload;
        this.responseListener = listener;
    }

    public void send() {
        service.sendCommand(this);
    }

    public String getTarget() {
        return target;
    }

    public Object getPayload() {
        return payload;
    }

    public ResponseListener getResponseListener() {
        return responseListener;
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    public void setHttpMethod(String httpMethod) {
        this.httpMethod = httpMethod;
    }

    public HashMap<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(HashMap<String, String> headers) {
        this.headers = headers;
    }

    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    /** A failed request is not sent again. */
    public boolean canRetry() {
        return false;
    }
}
