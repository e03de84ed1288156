/*
 * Builds and caches the OkHttp clients the app uses, and offers small GET, POST and JSON helpers
 * on top of them. getClient and getInsecureClient each keep one client together with the settings
 * key it was built from. Every call recomputes that key from the proxy properties and stubsurl,
 * and rebuilds the client when the key differs, so a settings change takes effect on the next
 * call. Built clients get the shared timeouts, the proxy from applyProxy and, when stubsurl is
 * set, an interceptor that rewrites outside hosts' URLs through route. routedUrl and
 * createApacheClient apply the same rewrite for code that opens its own connections.
 */
package com.prilelia.common.http;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import lombok.SneakyThrows;

import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.jetbrains.annotations.NotNull;

import com.prilelia.desktop.persistency.PropertyUtils;

// Shared OkHttp clients (rebuilt when the proxy settings change) and small HTTP/JSON helpers.
public final class HttpClientFactory {
    /**
     * Cached default client; it is only replaced inside the synchronized getClient.
     */
    private static OkHttpClient client;
    /**
     * proxyConfigKey() value at the time client was built; getClient compares it on every call to
     * decide whether to rebuild.
     */
    private static String clientConfigKey;
    /**
     * Cached client from getInsecureClient, kept apart from client so the two never share SSL
     * settings.
     */
    private static OkHttpClient insecureClient;
    /**
     * Settings key for insecureClient, checked the same way as clientConfigKey.
     */
    private static String insecureClientConfigKey;

    // Fetch a URL with optional Authorization header; returns response body string or null
    @SneakyThrows
    public static String fetchWithAuth(String url, String auth) {
        // @SneakyThrows lets the IOExceptions below reach callers unchecked, although the
        // signature declares none. Going through getClient means the current proxy and stubsurl
        // settings apply.
        OkHttpClient client = HttpClientFactory.getClient();
        Response resp = client.newCall(newRequest(url, auth).build()).execute();
        // A 404 gets its own message so callers can tell a missing resource from other failures.
        // Both error branches close the response before throwing, which releases the connection.
        if (resp.code() == 404) {
            resp.close();
            throw new IOException("HTTP 404 not found");
        } else if (!resp.isSuccessful()) {
            resp.close();
            throw new IOException("Not successful: " + url);
        } else {
            // Stays null only when OkHttp reports no body.
            String str = null;
            if (resp.body() != null) {
                // The body is decoded as UTF-8 whatever charset the server declares, and is then
                // closed.
                str = resp.body().source().readString(StandardCharsets.UTF_8);
                resp.body().close();
            }
            return str;
        }
    }

    /**
     * JSON media type with UTF-8 charset, meant to be passed as contentType to postBytes.
     */
    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    // POST bytes with optional Authorization, returns response body string or null
    public static String postBytes(String url, String auth, byte[] body, MediaType contentType) throws IOException {
        OkHttpClient c = HttpClientFactory.getClient();
        Request.Builder builder = newRequest(url, auth);
        builder.post(RequestBody.create(contentType, body));
        Request req = builder.build();
        // Unlike fetchWithAuth, this does not check the status code, so the body of an error
        // response is returned as well.
        Response resp = c.newCall(req).execute();
        ResponseBody responseBody = resp.body();
        String str = null;
        if (responseBody != null) {
            str = responseBody.source().readString(StandardCharsets.UTF_8);
            responseBody.close();
        }
        return str;
    }

    public static Request.Builder newRequest(String url, String authorization) {
        // Every request built here carries this User-Agent. The Authorization header is added only
        // when authorization is non-null.
        Request.Builder result = (new Request.Builder()).addHeader("User-Agent", "PrileLiaDesktop (gzip)")
                .url(url);
        if (null != authorization)
            result.addHeader("Authorization", authorization);
        return result;
    }

    private static String proxyConfigKey() {
        // Joins every setting that shapes a built client into one string. A change to any of them,
        // including the proxy password or stubsurl, yields a different key and so a rebuilt
        // client. stubsUrl() is part of the key, so building the key reads cg.properties when the
        // system property is unset.
        return PropertyUtils.getBooleanProperty("useproxy", false) + ";" +
                PropertyUtils.getIntegerProperty("proxyport", Integer.valueOf(8080)) + ";" +
                PropertyUtils.getProperty("proxyhost") + ";" +
                PropertyUtils.getProperty("proxyuser") + ";" +
                PropertyUtils.getProperty("proxypassword") + ";" +
                stubsUrl();
    }

    @NotNull
    public static synchronized OkHttpClient getClient() {
        // The key is recomputed on every call, so the properties are re-read each time even when
        // the cached client is returned.
        if (client != null && StringUtils.equals(HttpClientFactory.clientConfigKey, proxyConfigKey()))
            return HttpClientFactory.client;
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Order of assembly: first timeouts, then the stubs interceptor (if any), then the proxy.
        HttpClientFactory.applyTimeouts(builder);
        HttpClientFactory.applyStubsUrl(builder);
        HttpClientFactory.client = HttpClientFactory.applyProxy(builder).build();
        // Recorded after the build so the next call compares against the settings this client was
        // made with.
        HttpClientFactory.clientConfigKey = proxyConfigKey();
        return HttpClientFactory.client;
    }

    private static void applyTimeouts(OkHttpClient.Builder b) {
        // Connect, read and write each time out after 145 seconds, and redirects are followed.
        b.connectTimeout(145L, TimeUnit.SECONDS)
                .readTimeout(145L, TimeUnit.SECONDS)
                .writeTimeout(145L, TimeUnit.SECONDS)
                .followRedirects(true);
    }

    @NotNull
    public static synchronized OkHttpClient getInsecureClient() {
        if (HttpClientFactory.insecureClient != null && StringUtils.equals(HttpClientFactory.insecureClientConfigKey, proxyConfigKey()))
            return HttpClientFactory.insecureClient;
        // createInsecureClient already carries the trust-all SSL setup and the stubs interceptor.
        // newBuilder keeps both, and timeouts and proxy are added on top.
        OkHttpClient base = createInsecureClient();
        OkHttpClient.Builder builder = base.newBuilder();
        HttpClientFactory.applyTimeouts(builder);
        HttpClientFactory.insecureClient = HttpClientFactory.applyProxy(builder).build();
        HttpClientFactory.insecureClientConfigKey = proxyConfigKey();
        return HttpClientFactory.insecureClient;
    }

    private static OkHttpClient.Builder applyProxy(OkHttpClient.Builder builder) {
        OkHttpClient.Builder b = builder;
        // The proxy applies only when useproxy is true. It is an HTTP proxy at proxyhost, on port
        // 8080 unless proxyport says otherwise.
        if (PropertyUtils.getBooleanProperty("useproxy", false)) {
            Integer port = PropertyUtils.getIntegerProperty("proxyport", Integer.valueOf(8080));
            b = b.proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(PropertyUtils.getProperty("proxyhost"), port.intValue())));
            // The authenticator is installed only when proxyuser is non-blank. It reads the user
            // and password when the proxy challenges, and answers with a Basic Proxy-Authorization
            // header on a copy of the refused request.
            if (!StringUtils.isBlank(PropertyUtils.getProperty("proxyuser"))) {
                b = b.proxyAuthenticator((route, response) -> {
                    String credential = Credentials.basic(PropertyUtils.getProperty("proxyuser"), PropertyUtils.getProperty("proxypassword"));
                    return response.request().newBuilder()
                            .header("Proxy-Authorization", credential)
                            .build();
                });
            }
        }
        return b;
    }

    // With the setting stubsurl (system property prilelia.stubsurl, else key stubsurl in cg.properties) every
    // request to http(s)://<host>/<path>?<query> goes to <stubsurl>/<host>/<path>?<query>, the local stand-in server.
    private static String stubsUrl() {
        // The system property wins. Otherwise cg.properties is looked up in the working directory,
        // and then in its parent.
        String stubsUrl = System.getProperty("prilelia.stubsurl");
        if (stubsUrl == null) {
            File config = new File("cg.properties").exists() ? new File("cg.properties") : new File("..", "cg.properties");
            Properties props = new Properties();
            // A missing or unreadable file leaves props empty, so the method returns null and no
            // rewriting happens.
            try (Reader reader = new FileReader(config)) {
                props.load(reader);
            } catch (IOException e) {
                // no config file
            }
            stubsUrl = props.getProperty("stubsurl");
        }
        return stubsUrl;
    }

    private static void applyStubsUrl(OkHttpClient.Builder builder) {
        String stubsUrl = stubsUrl();
        // A blank or unparsable stubsurl means no interceptor is added, so requests go out
        // unchanged.
        HttpUrl base = StringUtils.isBlank(stubsUrl) ? null : HttpUrl.parse(stubsUrl.trim());
        if (base == null)
            return;
        // The interceptor runs before every request is sent and replaces only its URL; headers and
        // body are kept.
        builder.addInterceptor(chain -> chain.proceed(chain.request().newBuilder().url(route(base, chain.request().url())).build()));
    }

    /** The URL on the stand-in server at base for an outside host's url; this machine's own URLs stay. */
    private static HttpUrl route(HttpUrl base, HttpUrl url) {
        if (url.host().equals(base.host()) || url.host().equals("localhost") || url.host().equals("127.0.0.1"))
            return url;
        return base.newBuilder().addPathSegment(url.host())
                .addEncodedPathSegments(url.encodedPath().substring(1))
                .encodedQuery(url.encodedQuery()).build();
    }

    /**
     * Where a request to url goes: under the setting stubsurl an outside host's URL becomes its stand-in server's URL,
     * as in the clients made here. For libraries that open their own connections.
     */
    public static String routedUrl(String url) {
        String stubsUrl = stubsUrl();
        HttpUrl base = StringUtils.isBlank(stubsUrl) ? null : HttpUrl.parse(stubsUrl.trim());
        HttpUrl target = HttpUrl.parse(url);
        // An input that HttpUrl cannot parse, or the absence of a stubsurl, returns url unchanged.
        return base == null || target == null ? url : route(base, target).toString();
    }

    /**
     * An Apache HttpClient with the JVM's proxy settings (ProxySettings) that, like the OkHttp
     * clients, sends outside hosts to the stand-in server when the setting stubsurl is set.
     */
    public static org.apache.http.impl.client.CloseableHttpClient createApacheClient() {
        // createSystem takes its proxy and other settings from the JVM system properties.
        org.apache.http.impl.client.CloseableHttpClient system = org.apache.http.impl.client.HttpClients.createSystem();
        String stubsUrl = stubsUrl();
        HttpUrl base = StringUtils.isBlank(stubsUrl) ? null : HttpUrl.parse(stubsUrl.trim());
        // Without a usable stubsurl, the plain system client is returned.
        if (base == null)
            return system;
        return new org.apache.http.impl.client.CloseableHttpClient() {
            @Override
            protected org.apache.http.client.methods.CloseableHttpResponse doExecute(org.apache.http.HttpHost target,
                    org.apache.http.HttpRequest request, org.apache.http.protocol.HttpContext context) throws IOException {
                // Requests with no explicit target host, or aimed at the stubs host or the
                // loopback names, go through without a rewrite.
                if (target == null || target.getHostName().equals(base.host()) || target.getHostName().equals("localhost")
                        || target.getHostName().equals("127.0.0.1"))
                    return system.execute(target, request, context);
                org.apache.http.client.methods.HttpRequestWrapper routed = org.apache.http.client.methods.HttpRequestWrapper.wrap(request);
                // Only the raw path and query of the request line are kept; the target host is
                // moved into the path.
                java.net.URI uri = java.net.URI.create(request.getRequestLine().getUri());
                // For example, target host api.example.com with request URI /v1/x?a=1 becomes
                // /api.example.com/v1/x?a=1.
                routed.setURI(java.net.URI.create("/" + target.getHostName() + uri.getRawPath()
                        + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery())));
                // Only base's host, port and scheme are used here, not its path. The request
                // wrapper carries the original headers and entity.
                return system.execute(new org.apache.http.HttpHost(base.host(), base.port(), base.scheme()), routed, context);
            }

            @Override
            public void close() throws IOException {
                // Closing the wrapper closes the wrapped system client, which owns the
                // connections.
                system.close();
            }

            @Override
            @SuppressWarnings("deprecation")
            public org.apache.http.params.HttpParams getParams() {
                // Deprecated accessors are delegated so that legacy callers see the wrapped
                // client's parameters.
                return system.getParams();
            }

            @Override
            @SuppressWarnings("deprecation")
            public org.apache.http.conn.ClientConnectionManager getConnectionManager() {
                return system.getConnectionManager();
            }
        };
    }

    /**
     * Copies printable ASCII through. Every non-ASCII code point, and each character in the listed
     * set, is written as uppercase %XX escapes of its UTF-8 bytes. For example, "a b/é" becomes
     * "a%20b%2F%C3%A9". Null in gives null out.
     */
    public static String urlEncode(String url) {
        if (url == null) return null;
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < url.length(); ) {
            // codePointAt together with charCount keeps a surrogate pair together, so a character
            // outside the BMP is encoded as its four UTF-8 bytes.
            int c = url.codePointAt(i);
            i += Character.charCount(c);
            boolean notValid = !(c < '\u0080' && c >= 0) || " %$&+,/:;=?@<>#%".indexOf(c) >= 0;
            if (notValid) {
                for (byte b : new String(Character.toChars(c)).getBytes(StandardCharsets.UTF_8))
                    result.append('%').append(toHexDigit((b & 0xFF) / 16)).append(toHexDigit((b & 0xFF) % 16));
            } else {
                result.append((char) c);
            }
        }
        return result.toString();
    }

    private static char toHexDigit(int value) {
        // 48 is '0' and 65 is 'A', so 0–9 map to digits and 10–15 to 'A'–'F'; for example, 12
        // becomes 'C'.
        return (char) (value < 10 ? value + 48 : value + 65 - 10);
    }

    public static boolean isSupported() { return true; }

    // For the setting "sync only on wifi": a desktop machine gives no reliable wifi state, so the sync goes on.
    public static void checkWifiOnly() {
    }

    @NotNull
    public static <T> T parseJson(String json, Class<T> valueType) throws IOException {
        // A new mapper is made per call. FAIL_ON_UNKNOWN_PROPERTIES is disabled after readTree but
        // before readValue, which is the step that binds, so JSON fields absent from valueType are
        // ignored. The cast is unchecked.
        ObjectMapper om = new ObjectMapper();
        JsonNode node = om.readTree(json);
        om.getDeserializationConfig().disable(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES);
        return (T) om.readValue(node, valueType);
    }

    // Create an OkHttpClient configured to accept any TLS certificate (for self-signed servers)
    public static OkHttpClient createInsecureClient() {
        try {
            final TrustManager[] trustAllCerts = new TrustManager[]{new TrustAllManager()};
            // The context is initialised with TrustAllManager and no key managers, so no client
            // certificate is offered.
            javax.net.ssl.SSLContext sslContext = javax.net.ssl.SSLContext.getInstance("SSL");
            sslContext.init(null, trustAllCerts, new SecureRandom());
            SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            // The stubs interceptor is added here so that getInsecureClient, which starts from
            // this client, also routes to stubsurl. This client has no timeouts or proxy until
            // getInsecureClient adds them.
            applyStubsUrl(builder);
            // OkHttp needs the same trust manager passed alongside the socket factory, hence the
            // cast of the single element.
            builder.sslSocketFactory(sslSocketFactory, (X509TrustManager) trustAllCerts[0]);
            builder.hostnameVerifier(new TrustAllHostnames());
            return builder.build();
        } catch (Exception e) {
            // Any setup failure is rethrown as an unchecked RuntimeException.
            throw new RuntimeException(e);
        }
    }
}
