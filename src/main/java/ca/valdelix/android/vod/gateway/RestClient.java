/*
 * Sends one JSON request with Apache httpclient and hands the outcome to a listener. A caller sets
 * the URL, the params, the listener and optionally a customer and context, then calls get() or
 * post(). That call copies the params, reads the bearer token and queues a Request task. The task
 * builds a GET or POST with Accept and Authorization headers and reads the body. It turns a
 * non-2xx status, a non-JSON body, a runtime failure or a linkage failure into an IOException,
 * then passes the JSONObject or that exception to the listener. A RestClient creates one
 * HttpClient on its first call and reuses it for every later call.
 */
package ca.valdelix.android.vod.gateway;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import ca.valdelix.android.vod.model.Session;

import net.openid.appauth.AuthState;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One JSON request. The gateway sets the URL, parameters and listener, then calls get() or post().
 * Requests run one after another on AsyncTask's serial executor, so answers arrive in the order
 * the requests were made; the listener is called on the main thread.
 */
public class RestClient {

    /**
     * The log tag for each failed request, logged with its URL.
     */
    private static final String TAG = "RestClient";
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;
    /**
     * Shared by the client default and by each request. Connecting and waiting for a pooled
     * connection both get 15000 ms, and a stalled read gets 30000 ms.
     */
    private static final RequestConfig REQUEST_CONFIG = RequestConfig.custom()
            .setConnectTimeout(CONNECT_TIMEOUT_MS)
            .setConnectionRequestTimeout(CONNECT_TIMEOUT_MS)
            .setSocketTimeout(READ_TIMEOUT_MS)
            .build();

    /**
     * Null until the first get() or post(), unless setHttpClient supplied one. After that it stays
     * set, so later calls on this RestClient share it.
     */
    private HttpClient httpClient;
    private Context context;
    /**
     * Used only with context to look up the access token. Without both, the request goes out with
     * no Authorization header.
     */
    private Session customer;
    private String url;
    /**
     * Read only when get() or post() runs. Entries with a null value are left out of the request.
     */
    private Map<String, String> params;
    /**
     * May be null, in which case the result is dropped.
     */
    private JsonResponseListener responseListener;
    /**
     * When set, post() sends the params in the query instead of a form body.
     */
    private boolean addParamsToQuery = false;

    /**
     * A new client with connect and read timeouts. Connections are not kept alive, so a client
     * that is dropped leaves no socket open.
     */
    public static HttpClient createHttpClient() {
        // Only the http and https schemes get a socket factory.
        Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", new PlainSocketFactory())
                .register("https", new TlsSocketFactory())
                .build();
        PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager(registry);
        // Pooled sockets get the same 30000 ms read limit as REQUEST_CONFIG.
        connectionManager.setDefaultSocketConfig(SocketConfig.custom().setSoTimeout(READ_TIMEOUT_MS).build());
        // useSystemProperties lets standard JVM properties, such as proxy settings, configure the
        // client.
        return HttpClientBuilder.create()
                .useSystemProperties()
                .setConnectionManager(connectionManager)
                .setDefaultRequestConfig(REQUEST_CONFIG)
                .setConnectionReuseStrategy(NoConnectionReuseStrategy.INSTANCE)
                .build();
    }

    public void setHttpClient(HttpClient httpClient) {
        this.httpClient = httpClient;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setCustomer(Session customer) {
        this.customer = customer;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    public void setResponseListener(JsonResponseListener responseListener) {
        this.responseListener = responseListener;
    }

    public void setAddParamsToQuery(boolean addParamsToQuery) {
        this.addParamsToQuery = addParamsToQuery;
    }

    /**
     * Sends the params as the query.
     */
    public void get() {
        execute(false);
    }

    /**
     * Sends the params as a url-encoded form body, or as the query after setAddParamsToQuery(true).
     */
    public void post() {
        execute(true);
    }

    private void execute(boolean post) {
        if (httpClient == null) {
            httpClient = createHttpClient();
        }
        // Copied now: callers may change their map after the call.
        Map<String, String> paramsCopy = params == null ?
                new HashMap<String, String>() : new HashMap<String, String>(params);
        // The token and the params are fixed here, so setter calls made after this line do not
        // change a request that is already queued. AsyncTask expects execute() to be called from
        // the main thread.
        new Request(httpClient, url, paramsCopy, post, addParamsToQuery, loadAccessToken(),
                responseListener).execute();
    }

    /**
     * The signed-in customer's access token, or null without a customer, context or saved sign-in.
     */
    private String loadAccessToken() {
        if (customer == null || context == null) {
            return null;
        }
        // A null AuthState means there is no saved sign-in, so the request goes out without a
        // token.
        AuthState authState = customer.loadAuthState(context);
        return authState == null ? null : authState.getAccessToken();
    }

    /**
     * Plain sockets. A connect timeout is reported as a ConnectException (see TlsSocketFactory).
     */
    private static class PlainSocketFactory implements ConnectionSocketFactory {

        @Override
        public Socket createSocket(HttpContext context) {
            // Left unconnected; connectSocket connects it.
            return new Socket();
        }

        @Override
        public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host,
                                    InetSocketAddress remoteAddress, InetSocketAddress localAddress,
                                    HttpContext context) throws IOException {
            // httpclient may pass a socket from createSocket, or null.
            Socket sock = socket != null ? socket : createSocket(context);
            if (localAddress != null) {
                sock.bind(localAddress);
            }
            try {
                // connectTimeout comes from the request config, here 15000 ms.
                sock.connect(remoteAddress, connectTimeout);
            } catch (SocketTimeoutException e) {
                // httpclient would wrap this in ConnectTimeoutException, whose constructor the
                // platform's legacy copy of that class lacks.
                sock.close();
                // A ConnectException is an IOException but not a ClientProtocolException, so
                // SodApiClient treats a timeout as an unreachable server.
                throw new ConnectException("Connect to " + host + " timed out");
            }
            // Still a plain socket; TlsSocketFactory wraps it in TLS.
            return sock;
        }
    }

    /**
     * TLS over the platform's default SSLSocketFactory (default trust store) with httpclient's
     * host name check. httpclient's own SSLConnectionSocketFactory cannot be used: its static
     * setup needs fields missing from the platform's legacy org.apache.http.conn.ssl classes.
     */
    private static class TlsSocketFactory extends PlainSocketFactory implements LayeredConnectionSocketFactory {

        /**
         * Created once per factory and used for every TLS connection it opens.
         */
        private final HostnameVerifier hostnameVerifier = new DefaultHostnameVerifier();

        @Override
        public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host,
                                    InetSocketAddress remoteAddress, InetSocketAddress localAddress,
                                    HttpContext context) throws IOException {
            // Connects through the plain factory first, so connect timeouts are reported the same
            // way for https.
            Socket sock = super.connectSocket(connectTimeout, socket, host, remoteAddress, localAddress, context);
            // The host name from the URL, not the resolved address, is what the certificate is
            // checked against.
            return createLayeredSocket(sock, host.getHostName(), remoteAddress.getPort(), context);
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context)
                throws IOException {
            SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
            // autoClose is true, so closing the TLS socket also closes the plain socket under it.
            SSLSocket sslSocket = (SSLSocket) factory.createSocket(socket, target, port, true);
            try {
                // The handshake runs now so the peer's certificate can be checked before any
                // request bytes are sent.
                sslSocket.startHandshake();
                if (!hostnameVerifier.verify(target, sslSocket.getSession())) {
                    // An SSLPeerUnverifiedException is an IOException, so the catch below closes
                    // the socket before the error goes on.
                    throw new SSLPeerUnverifiedException("Certificate does not match " + target);
                }
            } catch (IOException e) {
                sslSocket.close();
                throw e;
            }
            return sslSocket;
        }
    }

    private static List<NameValuePair> toPairs(Map<String, String> params) {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        // The pairs follow the map's iteration order. Because execute() copies params into a
        // HashMap, that order is unspecified.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // A missing value (such as a rating not loaded yet) leaves the param out.
            if (entry.getValue() != null) {
                pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
            }
        }
        return pairs;
    }

    /**
     * Runs the request in the background; the result is a JSONObject or an IOException.
     */
    private static class Request extends AsyncTask<Void, Void, Object> {

        private final HttpClient httpClient;
        private final String url;
        private final Map<String, String> params;
        private final boolean post;
        private final boolean addParamsToQuery;
        private final String accessToken;
        private final JsonResponseListener listener;

        Request(HttpClient httpClient, String url, Map<String, String> params, boolean post,
                boolean addParamsToQuery, String accessToken, JsonResponseListener listener) {
            this.httpClient = httpClient;
            this.url = url;
            this.params = params;
            this.post = post;
            this.addParamsToQuery = addParamsToQuery;
            this.accessToken = accessToken;
            this.listener = listener;
        }

        @Override
        protected Object doInBackground(Void... voids) {
            try {
                // Each failure is returned rather than thrown, because only the return value
                // reaches onPostExecute on the main thread.
                return fetch();
            } catch (IOException e) {
                Log.w(TAG, "Request failed: " + url + " " + e);
                return e;
            } catch (RuntimeException e) {
                Log.w(TAG, "Request failed: " + url, e);
                // Wrapped as a ClientProtocolException, so SodApiClient counts it as the server
                // having answered rather than being unreachable.
                return new ClientProtocolException(e.getMessage(), e);
            } catch (LinkageError e) {
                // A legacy org.apache.http class of the platform shadowed httpclient's while
                // connecting; the connection failed.
                Log.w(TAG, "Request failed: " + url, e);
                // A plain IOException, so SodApiClient counts it as an unreachable server.
                return new IOException("Connection failed: " + url, e);
            }
        }

        private JSONObject fetch() throws IOException {
            List<NameValuePair> pairs = toPairs(params);
            HttpRequestBase request;
            try {
                URIBuilder builder = new URIBuilder(url);
                // GET always sends the params in the query. POST does so only with
                // addParamsToQuery; otherwise the URL is left as given.
                if (!post || addParamsToQuery) {
                    builder.addParameters(pairs);
                }
                URI uri = builder.build();
                if (post) {
                    HttpPost httpPost = new HttpPost(uri);
                    if (!addParamsToQuery) {
                        // The body is form-encoded in UTF-8; for example {"q":"a b"} is sent as
                        // q=a+b.
                        httpPost.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
                    }
                    request = httpPost;
                } else {
                    request = new HttpGet(uri);
                }
            } catch (URISyntaxException e) {
                // A ClientProtocolException, so a bad URL is not mistaken for a network failure.
                throw new ClientProtocolException("Bad URL " + url, e);
            }
            // Set here so the client never falls back to the legacy HttpParams.
            request.setConfig(REQUEST_CONFIG);
            request.setHeader("Accept", "application/json");
            if (accessToken != null) {
                request.setHeader("Authorization", "Bearer " + accessToken);
            }

            // Blocks this background thread until the response arrives or a timeout fires.
            HttpResponse response = httpClient.execute(request);
            HttpEntity entity = response.getEntity();
            // The whole body is read, consuming the entity, before the status is checked, so error
            // responses are read too.
            String body = entity == null ? "" : EntityUtils.toString(entity, "UTF-8");
            StatusLine status = response.getStatusLine();
            // For example, a 404 becomes HttpResponseException(404, reason). A 204 passes this
            // check, but its empty body then fails to parse at the next step.
            if (status.getStatusCode() < 200 || status.getStatusCode() >= 300) {
                throw new HttpResponseException(status.getStatusCode(), status.getReasonPhrase());
            }
            try {
                // Only a top-level JSON object is accepted; a top-level array or an empty body
                // becomes a ClientProtocolException.
                return new JSONObject(body);
            } catch (JSONException e) {
                throw new ClientProtocolException("Response is not a JSON object: " + url, e);
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            if (listener == null) {
                return;
            }
            if (result instanceof JSONObject) {
                listener.onSuccess((JSONObject) result);
            } else {
                // The cast holds because doInBackground returns only a JSONObject or an
                // IOException.
                listener.onError((IOException) result);
            }
        }
    }
}
