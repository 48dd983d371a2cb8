package net.milenix.browser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLConnection;
import java.util.logging.Logger;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.callback.CefCallback;
import org.cef.callback.CefResourceReadCallback;
import org.cef.callback.CefSchemeHandlerFactory;
import org.cef.handler.CefResourceHandler;
import org.cef.handler.CefResourceHandlerAdapter;
import org.cef.misc.BoolRef;
import org.cef.misc.IntRef;
import org.cef.misc.StringRef;
import org.cef.network.CefRequest;
import org.cef.network.CefResponse;

/**
 * Serves a document for a request to jar://file/..., read through a jar:file: URL.
 */
class JarSchemeHandler implements CefSchemeHandlerFactory {

    /**
     * Scheme name that Chromium routes here; it is also the prefix that fetch replaces when
     * building the jar URL.
     */
    static final String SCHEME = "jar";

    @Override
    public CefResourceHandler create(CefBrowser browser, CefFrame frame, String schemeName, CefRequest request) {
        // An anonymous handler per request keeps data, status and offset separate for each
        // request.
        return new CefResourceHandlerAdapter() {

            private byte[] data;
            private String mimeType;
            // Stays 200 unless fetch fails.
            private int status = HttpURLConnection.HTTP_OK;
            // Index in data of the next byte to hand out; it only grows.
            private int offset;

            @Override
            public boolean open(CefRequest req, BoolRef handleRequest, CefCallback callback) {
                Logger.getLogger("milenix").fine("jar scheme: open");
                fetch(req.getURL());
                // Setting handleRequest and returning true tells CEF the response is ready now, so
                // the callback is not used.
                handleRequest.set(true);
                return true;
            }

            @Override
            public boolean processRequest(CefRequest req, CefCallback callback) {
                Logger.getLogger("milenix").fine("jar scheme: processRequest");
                fetch(req.getURL());
                // Continue lets CEF go on to ask for the headers once the data is fetched.
                callback.Continue();
                return true;
            }

            private void fetch(String requested) {
                String url = requested.replaceFirst("^" + SCHEME + "://file", "jar:file:");
                // Chromium keeps the query parameters in the URL; they are not part of the jar URL
                url = url.replaceFirst("[?#].*$", "");
                Logger.getLogger("milenix").fine("jar scheme: " + requested + " -> " + url);
                try {
                    URLConnection conn = new URI(url).toURL().openConnection();
                    try (InputStream in = conn.getInputStream()) {
                        data = in.readAllBytes();
                    }
                    // The guess goes by the name only and may be null; the check after the catch
                    // turns null into application/octet-stream.
                    mimeType = URLConnection.guessContentTypeFromName(url);
                    // Scripts and style sheets get their proper types whatever the guess was
                    if (url.endsWith(".js")) {
                        mimeType = "text/javascript";
                    } else if (url.endsWith(".css")) {
                        mimeType = "text/css";
                    }
                } catch (Exception ex) {
                    System.err.println("jar scheme: " + url + ": " + ex);
                    data = ("Not found: " + url).getBytes();
                    mimeType = "text/plain";
                    status = HttpURLConnection.HTTP_NOT_FOUND;
                }
                if (mimeType == null) {
                    mimeType = "application/octet-stream";
                }
            }

            @Override
            public void getResponseHeaders(CefResponse response, IntRef responseLength, StringRef redirectUrl) {
                Logger.getLogger("milenix").fine("jar scheme: headers, " + status + " " + mimeType + ", " + data.length
                    + " bytes");
                response.setMimeType(mimeType);
                response.setStatus(status);
                // The full length is known up front because fetch reads everything before the
                // headers are asked for.
                responseLength.set(data.length);
            }

            @Override
            public boolean read(byte[] dataOut, int bytesToRead, IntRef bytesRead, CefResourceReadCallback callback) {
                Logger.getLogger("milenix").fine("jar scheme: read " + bytesToRead + " at " + offset);
                return copy(dataOut, bytesToRead, bytesRead);
            }

            @Override
            public boolean readResponse(byte[] dataOut, int bytesToRead, IntRef bytesRead, CefCallback callback) {
                Logger.getLogger("milenix").fine("jar scheme: readResponse " + bytesToRead + " at " + offset);
                return copy(dataOut, bytesToRead, bytesRead);
            }

            @Override
            public void cancel() {
                Logger.getLogger("milenix").fine("jar scheme: cancelled");
            }

            private boolean copy(byte[] dataOut, int bytesToRead, IntRef bytesRead) {
                // Example: with 10000 bytes, offset 8192 and bytesToRead 4096, n is 1808; the next
                // call gets n = 0 and returns false, which ends the response.
                int n = Math.min(bytesToRead, data.length - offset);
                if (n <= 0) {
                    bytesRead.set(0);
                    return false;
                }
                System.arraycopy(data, offset, dataOut, 0, n);
                offset += n;
                bytesRead.set(n);
                return true;
            }
        };
    }

}
