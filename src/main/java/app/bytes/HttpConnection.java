/*
 * Wraps java.net.HttpURLConnection behind a small abstract API, and open always returns the
 * private HttpConnectionImpl. Callers set the method, headers and body first, then call execute,
 * and only afterwards read the response code, text and bytes, which execute stores in fields.
 * execute sends any body, reads the whole response, optionally decompresses it, records the status
 * and then disconnects. When the gzip flag is set, both the raw bytes and the text are kept;
 * otherwise only the text is kept and getResponseBytes stays null.
 */
package app.bytes;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URI;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public abstract class HttpConnection {

    /**
     * The constant's name is passed unchanged to HttpURLConnection.setRequestMethod, which throws
     * ProtocolException for method names it does not accept.
     */
    public enum HttpMethod {
        GET,
        POST,
        PUT,
        DELETE,
        SUBSCRIBE,
        UNSUBSCRIBE
    }

    /**
     * Opens without decoding, so only getResponseText is filled after execute.
     */
    public static HttpConnection open(URI url) throws IOException {
        return open(url, false);
    }


    /**
     * A true gzip value makes execute decompress according to Content-Encoding and keep the
     * decoded bytes. The connection is created here but not connected until execute.
     */
    public static HttpConnection open(URI url, boolean gzip) throws IOException {
        return new HttpConnectionImpl(url, gzip);
    }

    public abstract void execute() throws IOException;

    public abstract int getResponseCode();

    public abstract String getResponseText();

    public abstract byte[] getResponseBytes();

    public abstract String getHeader(String key);

    public abstract void setMethod(HttpMethod method) throws ProtocolException;

    public abstract void setHeader(String key, String value);

    public abstract void setBodyText(String body);

    public abstract void setBodyBytes(byte[] bytes);

    private static class HttpConnectionImpl extends HttpConnection {

        private int responseCode;
        private String responseText;
        private byte[] responseBytes;
        private final HttpURLConnection connection;
        private byte[] body;
        /**
         * Copied from the gzip argument. It selects the byte-reading branch in execute.
         */
        private boolean decodeBytes;

        @Override
        public void setHeader(String key, String value) {
            connection.setRequestProperty(key, value);
        }

        @Override
        public void setMethod(HttpMethod method) throws ProtocolException {
            connection.setRequestMethod(method.name());
        }

        /**
         * Encodes the text with the platform default charset. setDoOutput(true) is required before
         * execute can obtain the output stream.
         */
        @Override
        public void setBodyText(String text) {
            this.body = text.getBytes();
            connection.setDoOutput(true);
        }

        @Override
        public void setBodyBytes(byte[] bytes) {
            this.body = bytes;
            connection.setDoOutput(true);
        }

        private HttpConnectionImpl(URI url, boolean gzip) throws IOException {

            connection = (HttpURLConnection) url.toURL().openConnection();
            decodeBytes = gzip;
        }

        /**
         * The body must be written before getInputStream, because reading the response completes
         * the request. Any failure while reading, such as the IOException that HttpURLConnection
         * raises for error statuses, is swallowed. In that case the text and bytes keep their
         * earlier values, which are null on the first call, while the status code is still read
         * afterwards. A failure while writing the body propagates without setting responseCode. In
         * both cases the finally block disconnects.
         */
        public void execute() throws IOException {
            try {
                if (body != null) {
                    BufferedOutputStream out = new BufferedOutputStream(connection.getOutputStream());
                    out.write(body);
                    out.flush();
                    out.close();
                }


                try {
                    if (decodeBytes) {
                        InputStream is = connection.getInputStream();


                        InputStream gis = null;

                        // "gzip" is unwrapped with GZIPInputStream. "deflate" uses an Inflater in
                        // nowrap mode, which reads raw deflate data without a zlib header. Any
                        // other encoding, or none, is read as is.
                        String encoding = connection.getContentEncoding();
                        if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                            gis = new GZIPInputStream(is);
                        } else if (encoding != null && encoding.equalsIgnoreCase("deflate")) {
                            gis = new InflaterInputStream(connection.getInputStream(), new Inflater(true));
                        } else {
                            gis = is;
                        }

                        ByteArrayOutputStream bout = new ByteArrayOutputStream();
                        try {
                            byte[] buff = new byte[1024];
                            int read = -1;

                            while ((read = gis.read(buff)) != -1) {
                                bout.write(buff, 0, read);
                            }

                        } finally {

                            bout.flush();
                            bout.close();
                            gis.close();

                        }
                        responseBytes = bout.toByteArray();


                        // Reading line by line rebuilds the text with CRLF after every line,
                        // including the last, using the platform default charset.
                        final BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(responseBytes)));

                        String line;
                        final StringBuilder sbuff = new StringBuilder();
                        while ((line = reader.readLine()) != null) {
                            sbuff.append(line);
                            sbuff.append("\r\n");
                        }
                        reader.close();
                        responseText = sbuff.toString();

                    } else {
                        final BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));


                        String line;
                        final StringBuilder sbuff = new StringBuilder();
                        while ((line = reader.readLine()) != null) {
                            sbuff.append(line);
                            sbuff.append("\r\n");
                        }
                        reader.close();
                        responseText = sbuff.toString();
                    }
                } catch (Exception ignore) {
                }
                responseCode = connection.getResponseCode();
            } finally {
                // Runs even when writing or reading fails, so the connection is never left open by
                // execute.
                connection.disconnect();
            }
        }


        public int getResponseCode() {
            return responseCode;
        }


        public String getHeader(String key) {
            return connection.getHeaderField(key);
        }

        public String getResponseText() {
            return responseText;
        }

        public byte[] getResponseBytes() {
            return responseBytes;
        }
    }


}
