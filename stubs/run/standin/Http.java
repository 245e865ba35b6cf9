/*
 * What the HTTP stand-in TVs (runs and tests only) share around okhttp's MockWebServer: a dispatcher
 * from a handler, the JSON body of a request, and MockWebServer's own request log kept quiet.
 */
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

final class Http {
    // MockWebServer logs every request; keep its logger (and so its level) alive
    private static final Logger SERVER_LOG = Logger.getLogger(MockWebServer.class.getName());

    static {
        SERVER_LOG.setLevel(Level.WARNING);
    }

    private Http() {
    }

    /** A dispatcher that answers every request with {@code answer}. */
    static Dispatcher dispatcher(Function<RecordedRequest, MockResponse> answer) {
        return new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return answer.apply(request);
            }
        };
    }

    /** The request body as a JSON object; null if it is empty or not one. */
    static JsonObject readJson(RecordedRequest request) {
        String text = request.getBody().readUtf8();
        try {
            return text.isEmpty() ? null : JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            return null;
        }
    }
}
