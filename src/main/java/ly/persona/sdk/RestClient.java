/*
 * Sends an ApiRequest over HttpURLConnection and returns the body and status code in an
 * HttpResult. execute has openConnection build the URL, set timeouts, apply the request's own
 * settings, write any JSON body and connect. It then reads the whole reply as text and logs each
 * step. Failures do not reach the caller: they are logged and leave the result's data null and
 * code 0.
 */
package ly.persona.sdk;

import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

class RestClient {

    private final String requestArrow = " ---> ";
    private final String responseArrow = " <--- ";
    private final String codeLabel = " code: ";
    private final String errorLabel = " error ";

    protected RestClient() {
    }

    /**
     * A null request returns an empty result at once, with data null and code 0, which isError
     * treats as success.
     */
    final HttpResult execute(@NonNull ApiRequest request) {
        HttpResult buffer = new HttpResult();
        if (request == null) {
            return buffer;
        }
        try {

            if (!TextUtils.isEmpty(request.getJsonBody())){
                PersonaLog.debug("RestClient", request.getTag() + requestArrow + request.getJsonBody());
            }

            HttpURLConnection conn = openConnection(request);

            InputStream is;
            int code = conn.getResponseCode();
            // Any status of 300 or above reads the error stream and is logged as an error. This is
            // the same threshold HttpResult.isError uses.
            if (code >= HttpURLConnection.HTTP_MULT_CHOICE) {
                is = conn.getErrorStream();
                PersonaLog.error("RestClient", request.getTag() + errorLabel + codeLabel + code);
            } else {
                is = conn.getInputStream();
                PersonaLog.debug("RestClient", request.getTag() + codeLabel + code);
            }

            // readLine drops line breaks, so a multi-line body comes back joined with no
            // separators. An error status with no error body gives a null stream, the reader
            // throws, and the result stays empty.
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            String line;
            StringBuffer stringBuffer = new StringBuffer();
            while ((line = rd.readLine()) != null) {
                stringBuffer.append(line);
            }
            rd.close();
            is.close();
            conn.disconnect();

            String response = stringBuffer.toString();

            if (!TextUtils.isEmpty(response)){
                PersonaLog.debug("RestClient", request.getTag()+ responseArrow + response);
            }

            buffer.populate(response, code);

        } catch(Throwable e) {
            PersonaLog.logException("RestClient", request.getTag()+ " Connection exception: ", e);
        }

        return buffer;
    }

    @VisibleForTesting
    protected HttpURLConnection openConnection(ApiRequest request) throws Exception {
        String requestURL = request.getBaseUrl() + request.getUrl() + request.getQueryString();
        PersonaLog.debug("RestClient", request.getTag() + " " + request.getMethod() + " " + requestURL);

        URL url = new URL(requestURL);

        HttpURLConnection conn = null;
        // The check looks for "https" anywhere in the URL, and the cast to HttpsURLConnection
        // throws if the opened connection is not one.
        if (requestURL.contains("https")) {
            conn = (HttpsURLConnection) url.openConnection();
        } else {
            conn = (HttpURLConnection) url.openConnection();
        }

        // Both timeouts are 15 seconds and are set before configure, so any timeout configure sets
        // takes precedence.
        conn.setReadTimeout(15000);
        conn.setConnectTimeout(15000);

        request.configure(conn);

        conn.setDoInput(true);

        // Output is enabled for any method other than GET; an empty method leaves it off.
        if (!TextUtils.isEmpty(request.getMethod()) && !request.getMethod().equalsIgnoreCase("GET")) {
            conn.setDoOutput(true);
        }

        // getOutputStream already opens the connection, so when a body is written the later
        // connect call has no further effect.
        if (!TextUtils.isEmpty(request.getJsonBody())) {
            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(request.getJsonBody());
            writer.flush();
            writer.close();
            os.close();
        }

        conn.connect();

        return conn;
    }

    /**
     * execute does not call this factory. It sets a two-minute read timeout (120000 ms) and a
     * 15-second connect timeout.
     */
    protected HttpURLConnection createConnection(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setReadTimeout((int) TimeUnit.MINUTES.toMillis(2));
        connection.setConnectTimeout(15000);
        return connection;
    }

    static class HttpResult {
        private String data;
        private int code;

        @VisibleForTesting
        protected HttpResult populate(String data, int code) {
            this.data = data;
            this.code = code;
            return this;
        }

        public String getData() {
            return data;
        }

        public int getCode() {
            return code;
        }

        /**
         * A null result and the unset code 0 both count as success, as does every 2xx code.
         */
        public static boolean isError(HttpResult buffer){
            return buffer != null && buffer.code >= HttpURLConnection.HTTP_MULT_CHOICE;
        }
    }
}
