/*
 * Offers GET and POST helpers for callers that build no request themselves. fetch uses its own
 * plain OkHttpClient, without proxy, timeouts or stubsurl rewriting. fetchPlain, postForm and
 * postHeader use HttpClientFactory's cached client. fetchWithParams and fetchJson send the query
 * built by buildUrl through WebDavClient.
 */
package com.prilelia.common.http;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.http.client.utils.URIBuilder;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.jetbrains.annotations.NotNull;

public final class HttpHelper {
    /**
     * Created once when the class loads and never rebuilt, so proxy and stubsurl settings do not
     * reach fetch.
     */
    private static OkHttpClient client = new OkHttpClient();

    // Simple GET fetch
    public static String fetch(String url) throws IOException {
        Request req = new Request.Builder().url(url).get().build();
        Response resp = client.newCall(req).execute();
        // The body is returned whatever the status code; string() reads it and closes it.
        if (resp.body() != null) return resp.body().string();
        return null;
    }

    // Plain fetch without custom headers (delegates to fetchWithAuth with null auth)
    public static String fetchPlain(String url) {
        // A 404 or other non-2xx status arrives as an unchecked IOException from fetchWithAuth.
        return HttpClientFactory.fetchWithAuth(url, null);
    }

    // GET with query params
    public static String fetchWithParams(String url, Map<String, String> params) throws Exception {
        return new WebDavClient(buildUrl(url, params).build().toString()).get();
    }

    // GET with params parsed as JSON
    public static <T> T fetchJson(String url, Map<String, String> params, Class<T> valueType, Map<String, String> headers) throws Exception {
        WebDavClient c = new WebDavClient(buildUrl(url, params).build().toString());
        // headers must be non-null here, whereas params may be null.
        for (String k : headers.keySet()){
            c.addHeader(k, headers.get(k));
        }
        String json = c.get();
        ObjectMapper om = new ObjectMapper();
        om.getSerializationConfig().setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL); // Don't include null values
        JsonNode node;
        node = om.readTree(json);
        // Disabled before readValue binds the tree, so unknown JSON fields are ignored.
        om.getDeserializationConfig().disable(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES);
        return (T) om.readValue(node, valueType);
    }

    @NotNull
    private static URIBuilder buildUrl(String url, Map<String, String> params) throws URISyntaxException {
        URIBuilder h = new URIBuilder(url);
        // A null map leaves the URL as given; each entry is appended as an encoded query
        // parameter.
        if (null!=params) {
            for (String k: params.keySet()) {
                h.addParameter(k, params.get(k));
            }
        }
        return h;
    }

    // POST x-www-form-urlencoded
    public static String postForm(String url, Map<String, String> form) throws IOException {
        FormBody.Builder fb = new FormBody.Builder();
        for (String k: form.keySet()) fb.add(k, form.get(k));
        Response resp = HttpClientFactory.getClient().newCall(
                new Request.Builder().url(url).post(fb.build()).build()).execute();
        try {
            // A non-2xx status gives null instead of an exception. The finally block closes the
            // body on both paths.
            if (resp.isSuccessful() && resp.body()!=null)
                return resp.body().string();
            return null;
        } finally {
            if (resp.body()!=null) resp.body().close();
        }
    }

    // POST with an empty body; returns the response body or null
    public static String postHeader(String url) throws IOException {
        Response resp = HttpClientFactory.getClient().newCall(
                new Request.Builder().url(url).post(RequestBody.create(null, new byte[0])).build()).execute();
        try {
            if (resp.isSuccessful() && resp.body() != null)
                return resp.body().string();
            return null;
        } finally {
            if (resp.body() != null) resp.body().close();
        }
    }
}
