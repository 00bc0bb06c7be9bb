/*
 * Wraps one OkHttpClient with request helpers. Each verb has a synchronous form and an
 * asynchronous callback form, and every verb except HEAD also has JSON forms. Every request is
 * built in getCall: synchronous helpers run it through syncCall and read the body in callString or
 * callBytes, while async helpers go through asyncCall. JSON helpers serialize the argument with
 * JsonUtils, send JSON headers and parse the response bytes through JsonUtils.deserialize. Errors
 * are logged and turned into fallbacks ("", an empty byte array, status 0 or Optional.empty()).
 * The HTTP status is not checked, so an error response's body is returned like any other.
 */
package io.github.calronex.common.utils.http;

import com.fasterxml.jackson.core.type.TypeReference;

import io.github.calronex.common.utils.JsonUtils;

import java.io.IOException;
import java.util.Objects;
import java.util.Optional;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionPool;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OKHttp HttpClient
 *
 */
public class HttpClient {

    @SuppressWarnings("all")
    public final static Logger log = LoggerFactory.getLogger(HttpClient.class);
    /**
     * Sent by the JSON helpers: it declares both the request content type and the expected
     * response type.
     */
    public static final Headers JSON_HEADERS = Headers.of("Content-Type", "application/json", "Accept", "application/json");
    /**
     * Accept-only variant, used by the DELETE JSON helpers, which send no body and so need no
     * Content-Type.
     */
    public static final Headers JSON_ACCEPT = Headers.of("Accept", "application/json");
    public static final MediaType JSON_MEDIA_TYPE = MediaType.get("application/json");

    /**
     * Every call made through this instance uses this client, so its connection pool, timeouts and
     * dispatcher apply to all requests.
     */
    private final OkHttpClient client;

    public HttpClient() {
        // Each HttpClient built this way gets its own new ConnectionPool with OkHttp's default
        // limits.
        client = new OkHttpClient.Builder()
                .connectionPool(new ConnectionPool())
                .build();
    }

    public HttpClient(OkHttpClient client) {
        // The given client is used as is, so several wrappers can share one OkHttpClient and its
        // pool.
        this.client = client;
    }

    public HttpClient(OkHttpClient.Builder builder) {
        client = builder.build();
    }

    public String get(String url) {
        return get(url, null);
    }

    public String get(String url, Headers headers) {
        return callString(url, "GET", null, headers);
    }

    public void asyncGet(String url, Callback callback) {
        asyncGet(url, null, callback);
    }

    public void asyncGet(String url, Headers headers, Callback callback) {
        asyncCall(url, "GET", null, headers, callback);
    }

    public <T> Optional<T> getJson(String url, Class<T> tClass) {
        // A failed call returns zero bytes, and JsonUtils.deserialize returns empty for those
        // without parsing. Network errors and parse errors therefore both end as Optional.empty().
        return JsonUtils.deserialize(callBytes(url, "GET", null, JSON_HEADERS), tClass);
    }

    public <T> Optional<T> getJson(String url, TypeReference<T> reference) {
        return JsonUtils.deserialize(callBytes(url, "GET", null, JSON_HEADERS), reference);
    }

    public String post(String url, RequestBody body) {
        return post(url, body, null);
    }

    public String post(String url, RequestBody body, Headers headers) {
        return callString(url, "POST", body, headers);
    }

    /**
     * postForm and postMultipart only narrow the body type; they follow the same path as post.
     */
    public String postForm(String url, FormBody body, Headers headers) {
        return callString(url, "POST", body, headers);
    }

    public String postMultipart(String url, MultipartBody body, Headers headers) {
        return callString(url, "POST", body, headers);
    }

    public void asyncPost(String url, RequestBody body, Callback callback) {
        asyncPost(url, body, null, callback);
    }

    public void asyncPost(String url, RequestBody body, Headers headers, Callback callback) {
        asyncCall(url, "POST", body, headers, callback);
    }

    /**
     * A null obj is sent as the body {}, because JsonUtils.serialize maps null to "{}". A
     * serialization failure likewise sends {} or [].
     */
    public <T> Optional<T> postJson(String url, Object obj, Class<T> tClass) {
        return JsonUtils.deserialize(
                callBytes(url, "POST", RequestBody.create(JSON_MEDIA_TYPE, JsonUtils.serialize(obj)), JSON_HEADERS),
                tClass
        );
    }

    public <T> Optional<T> postJson(String url, Object obj, TypeReference<T> reference) {
        return JsonUtils.deserialize(
                callBytes(url, "POST", RequestBody.create(JSON_MEDIA_TYPE, JsonUtils.serialize(obj)), JSON_HEADERS),
                reference
        );
    }

    public void asyncPostJson(String url, Object obj, Callback callback) {
        asyncCall(url, "POST", RequestBody.create(JSON_MEDIA_TYPE, JsonUtils.serialize(obj)), JSON_HEADERS, callback);
    }

    public String put(String url, RequestBody body) {
        return put(url, body, null);
    }

    public String put(String url, RequestBody body, Headers headers) {
        return callString(url, "PUT", body, headers);
    }

    public void asyncPut(String url, RequestBody body, Callback callback) {
        asyncPut(url, body, null, callback);
    }

    public void asyncPut(String url, RequestBody body, Headers headers, Callback callback) {
        asyncCall(url, "PUT", body, headers, callback);
    }

    public <T> Optional<T> putJson(String url, Object obj, Class<T> tClass) {
        return JsonUtils.deserialize(
                callBytes(url, "PUT", RequestBody.create(JSON_MEDIA_TYPE, JsonUtils.serialize(obj)), JSON_HEADERS),
                tClass
        );
    }

    public <T> Optional<T> putJson(String url, Object obj, TypeReference<T> reference) {
        return JsonUtils.deserialize(
                callBytes(url, "PUT", RequestBody.create(JSON_MEDIA_TYPE, JsonUtils.serialize(obj)), JSON_HEADERS),
                reference
        );
    }

    public String patch(String url, RequestBody body) {
        return patch(url, body, null);
    }

    public String patch(String url, RequestBody body, Headers headers) {
        return callString(url, "PATCH", body, headers);
    }

    public void asyncPatch(String url, RequestBody body, Callback callback) {
        asyncPatch(url, body, null, callback);
    }

    public void asyncPatch(String url, RequestBody body, Headers headers, Callback callback) {
        asyncCall(url, "PATCH", body, headers, callback);
    }

    public <T> Optional<T> patchJson(String url, Object obj, Class<T> tClass) {
        return JsonUtils.deserialize(
                callBytes(url, "PATCH", RequestBody.create(JSON_MEDIA_TYPE, JsonUtils.serialize(obj)), JSON_HEADERS),
                tClass
        );
    }

    public <T> Optional<T> patchJson(String url, Object obj, TypeReference<T> reference) {
        return JsonUtils.deserialize(
                callBytes(url, "PATCH", RequestBody.create(JSON_MEDIA_TYPE, JsonUtils.serialize(obj)), JSON_HEADERS),
                reference
        );
    }

    public String delete(String url) {
        return delete(url, null);
    }

    public String delete(String url, Headers headers) {
        return callString(url, "DELETE", null, headers);
    }

    public void asyncDelete(String url, Callback callback) {
        asyncDelete(url, null, callback);
    }

    public void asyncDelete(String url, Headers headers, Callback callback) {
        asyncCall(url, "DELETE", null, headers, callback);
    }

    public <T> Optional<T> deleteJson(String url, Class<T> tClass) {
        return JsonUtils.deserialize(callBytes(url, "DELETE", null, JSON_ACCEPT), tClass);
    }

    public <T> Optional<T> deleteJson(String url, TypeReference<T> reference) {
        return JsonUtils.deserialize(callBytes(url, "DELETE", null, JSON_ACCEPT), reference);
    }

    public int head(String url) {
        return head(url, null);
    }

    public int head(String url, Headers headers) {
        // Returns the status code, for example 404, or 0 when the request fails with an
        // IOException. Try-with-resources closes the response.
        try (Response response = syncCall(url, "HEAD", null, headers)) {
            return response.code();
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            return 0;
        }
    }

    public void asyncHead(String url, Callback callback) {
        asyncHead(url, null, callback);
    }

    public void asyncHead(String url, Headers headers, Callback callback) {
        asyncCall(url, "HEAD", null, headers, callback);
    }

    public String callString(String url, String method, RequestBody body, Headers headers) {
        // Reads the whole body as text whatever the status, and try-with-resources closes the
        // response afterwards. requireNonNull turns a missing body into a NullPointerException,
        // which ends as "" just like an IOException.
        try (Response response = syncCall(url, method, body, headers)) {
            return Objects.requireNonNull(response.body()).string();
        } catch (IOException | NullPointerException ex) {
            log.error(ex.getMessage(), ex);
            return "";
        }
    }

    public byte[] callBytes(String url, String method, RequestBody body, Headers headers) {
        try (Response response = syncCall(url, method, body, headers)) {
            // Byte counterpart of callString; on failure it returns a zero-length array, which the
            // JSON helpers treat as no result.
            return Objects.requireNonNull(response.body()).bytes();
        } catch (IOException | NullPointerException ex) {
            log.error(ex.getMessage(), ex);
            return new byte[0];
        }
    }


    public Call getCall(String url, String method, RequestBody body, Headers headers) {
        // OkHttp's method() rejects a body for GET and HEAD and requires one for POST, PUT and
        // PATCH, so body must match the verb. That check throws IllegalArgumentException before
        // any I/O.
        Request.Builder builder = new Request.Builder().url(url).method(method, body);
        if (headers != null) {
            // Non-null headers replace the builder's whole header set; with null, only OkHttp's
            // own defaults are sent.
            builder.headers(headers);
        }
        return client.newCall(builder.build());
    }

    public Response syncCall(String url, String method, RequestBody body, Headers headers) throws IOException {
        // Blocks the calling thread, and the caller must close the returned Response, as head,
        // callString and callBytes do.
        return getCall(url, method, body, headers).execute();
    }

    public void asyncCall(String url, String method, RequestBody body, Headers headers, Callback callback) {
        // The wrapper allows a null callback: failures are then ignored, and responses are closed
        // at once so their connection is released.
        getCall(url, method, body, headers).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) {
                    callback.onFailure(call, e);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (callback != null) {
                    // When a callback is given, it takes ownership of the response and must close
                    // it.
                    callback.onResponse(call, response);
                } else {
                    response.close();
                }
            }
        });
    }

    public static RequestBody createJsonBody(Object obj) {
        // Builds the same JSON body the postJson, putJson, patchJson and asyncPostJson helpers
        // send, so it can be passed to post, put or patch together with custom headers.
        return RequestBody.create(JSON_MEDIA_TYPE, JsonUtils.serialize(obj));
    }
}
