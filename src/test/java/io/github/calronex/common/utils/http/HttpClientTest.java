/*
 * Drives HttpClient's text, JSON, HEAD and async calls against a fresh MockWebServer per test.
 * Each case queues one canned answer and makes the call. It then takes the recorded request to
 * check method, path with query, body and headers. Synchronous text calls must return the body,
 * JSON calls an Optional of the parsed answer, and head the status code. Async calls hand a
 * code-and-body string to a shared Callback through a blocking queue. get, getJson, head and
 * asyncGet are also aimed at a closed port to pin their failure values: an empty string, an empty
 * Optional, 0, or a failure callback.
 */
package io.github.calronex.common.utils.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HttpClientTest {

    /**
     * A marker header; the overloads taking Headers must forward it, checked on the recorded
     * request.
     */
    private static final Headers TOKEN = Headers.of("X-Token", "t");
    private static final TypeReference<Map<String, Object>> MAP = new TypeReference<Map<String, Object>>() {
    };

    /**
     * The five-second read timeout bounds how long a call can hang if the server sends nothing
     * back.
     */
    private final HttpClient client = new HttpClient(new OkHttpClient.Builder().readTimeout(5, TimeUnit.SECONDS));
    /**
     * Callbacks run on OkHttp dispatcher threads, so results pass to the test thread through a
     * blocking queue.
     */
    private final BlockingQueue<String> results = new LinkedBlockingQueue<>();
    private final Callback callback = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            results.add("failure");
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // Closing the response releases its connection; the body string is empty for HEAD,
            // giving "404 ".
            try (Response r = response) {
                results.add(r.code() + " " + r.body().string());
            }
        }
    };

    private MockWebServer server;
    private String url;

    @BeforeEach
    void start() throws IOException {
        server = new MockWebServer();
        server.start();
        // The URL carries a path and query so received() can check that both arrive unchanged.
        url = server.url("/p?q=1").toString();
    }

    @AfterEach
    void stop() throws IOException {
        server.shutdown();
    }

    private void answer(String body) {
        // Queued answers are served in order, one per request; each call below is preceded by one
        // enqueue.
        server.enqueue(new MockResponse().setBody(body));
    }

    private RecordedRequest received(String method, String body) throws InterruptedException {
        // takeRequest returns null after five seconds with no request, and the next line then
        // fails the test with a NullPointerException.
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals(method, request.getMethod());
        assertEquals("/p?q=1", request.getPath());
        // Reading drains the recorded body, so each request's body can be checked only once.
        assertEquals(body, request.getBody().readUtf8());
        return request;
    }

    /** 一个没有服务在监听的地址 */
    private static String deadUrl() throws IOException {
        // Starting then shutting down a server yields a URL whose port nothing listens on, so
        // connections are refused.
        MockWebServer dead = new MockWebServer();
        dead.start();
        String deadUrl = dead.url("/").toString();
        dead.shutdown();
        return deadUrl;
    }

    /** 服务应答 answer，调用 call 应得 expected，服务收到 method 与 body */
    private RecordedRequest exchange(String answer, Callable<?> call, Object expected, String method, String body)
            throws Exception {
        // The answer is queued first because call.call() blocks until the call returns or its
        // result arrives.
        answer(answer);
        assertEquals(expected, call.call());
        return received(method, body);
    }

    @Test
    void textCallsSendRequestAndReturnBody() throws Exception {
        RequestBody text = RequestBody.create("hi", MediaType.get("text/plain"));
        exchange("g", () -> client.get(url), "g", "GET", "");
        assertEquals("t", exchange("g", () -> client.get(url, TOKEN), "g", "GET", "").getHeader("X-Token"));
        RecordedRequest post = exchange("p", () -> client.post(url, text), "p", "POST", "hi");
        // OkHttp adds charset=utf-8 to a text body created from a String.
        assertEquals("text/plain; charset=utf-8", post.getHeader("Content-Type"));
        assertEquals("t", exchange("p", () -> client.post(url, text, TOKEN), "p", "POST", "hi").getHeader("X-Token"));
        FormBody form = new FormBody.Builder().add("a", "1").build();
        RecordedRequest formPost = exchange("f", () -> client.postForm(url, form, TOKEN), "f", "POST", "a=1");
        assertEquals("application/x-www-form-urlencoded", formPost.getHeader("Content-Type"));
        assertEquals("t", formPost.getHeader("X-Token"));
        answer("m");
        MultipartBody multipart = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("a", "1").build();
        // A null Headers argument is accepted.
        assertEquals("m", client.postMultipart(url, multipart, null));
        // Taken directly because the multipart boundary is random, so the body cannot be compared
        // whole.
        RecordedRequest part = server.takeRequest(5, TimeUnit.SECONDS);
        assertTrue(part.getHeader("Content-Type").startsWith("multipart/form-data"));
        assertTrue(part.getBody().readUtf8().contains("name=\"a\"\r\nContent-Length: 1\r\n\r\n1\r\n"));
        exchange("u", () -> client.put(url, text), "u", "PUT", "hi");
        assertEquals("t", exchange("u", () -> client.put(url, text, TOKEN), "u", "PUT", "hi").getHeader("X-Token"));
        exchange("a", () -> client.patch(url, text), "a", "PATCH", "hi");
        assertEquals("t", exchange("a", () -> client.patch(url, text, TOKEN), "a", "PATCH", "hi").getHeader("X-Token"));
        exchange("d", () -> client.delete(url), "d", "DELETE", "");
        assertEquals("t", exchange("d", () -> client.delete(url, TOKEN), "d", "DELETE", "").getHeader("X-Token"));

        // A refused connection gives an empty string, not an exception.
        assertEquals("", client.get(deadUrl()));
    }

    @Test
    void jsonCallsSendJsonAndParseAnswer() throws Exception {
        Map<String, Object> sent = Collections.singletonMap("a", 1);
        String answer = "{\"b\":2}";
        Optional<Map<String, Integer>> parsed = Optional.of(Collections.singletonMap("b", 2));
        String json = "{\"a\":1}";
        // The raw HashMap result equals the expected singletonMap since Map equality ignores the
        // implementation; getJson also sends Accept: application/json.
        assertEquals("application/json", exchange(answer, () -> client.getJson(url, HashMap.class), parsed, "GET", "")
                .getHeader("Accept"));
        exchange("[1]", () -> client.getJson(url, new TypeReference<List<Integer>>() {
        }), Optional.of(Collections.singletonList(1)), "GET", "");
        RecordedRequest post = exchange(answer, () -> client.postJson(url, sent, HashMap.class), parsed, "POST", json);
        assertEquals("application/json; charset=utf-8", post.getHeader("Content-Type"));
        assertEquals("application/json", post.getHeader("Accept"));
        exchange(answer, () -> client.postJson(url, sent, MAP), parsed, "POST", json);
        exchange(answer, () -> client.putJson(url, sent, HashMap.class), parsed, "PUT", json);
        exchange(answer, () -> client.putJson(url, sent, MAP), parsed, "PUT", json);
        exchange(answer, () -> client.patchJson(url, sent, HashMap.class), parsed, "PATCH", json);
        exchange(answer, () -> client.patchJson(url, sent, MAP), parsed, "PATCH", json);
        assertEquals("application/json", exchange(answer, () -> client.deleteJson(url, HashMap.class), parsed, "DELETE", "")
                .getHeader("Accept"));
        exchange(answer, () -> client.deleteJson(url, MAP), parsed, "DELETE", "");
        // createJsonBody builds a body whose text is the same JSON postJson sends.
        RecordedRequest body = exchange(json, () -> client.post(url, HttpClient.createJsonBody(sent)), json, "POST", json);
        assertEquals("application/json; charset=utf-8", body.getHeader("Content-Type"));

        // An answer that is not JSON gives an empty Optional, as does a refused connection below.
        exchange("not json", () -> client.getJson(url, HashMap.class), Optional.empty(), "GET", "");
        assertFalse(client.getJson(deadUrl(), MAP).isPresent());
    }

    @Test
    void headReturnsStatusCode() throws Exception {
        // A default MockResponse answers 200 with an empty body.
        server.enqueue(new MockResponse());
        assertEquals(200, client.head(url));
        received("HEAD", "");
        server.enqueue(new MockResponse().setResponseCode(404));
        assertEquals(404, client.head(url, TOKEN));
        assertEquals("t", received("HEAD", "").getHeader("X-Token"));
        // head returns 0 when no response arrives.
        assertEquals(0, client.head(deadUrl()));
    }

    /** 发出异步调用，等待回调收到的结果 */
    private Callable<String> async(Consumer<Callback> call) {
        // Starts the call with the shared callback, then waits up to five seconds for its result;
        // null means no callback ran in time.
        return () -> {
            call.accept(callback);
            return results.poll(5, TimeUnit.SECONDS);
        };
    }

    @Test
    void asyncCallsReachCallback() throws Exception {
        RequestBody text = RequestBody.create("hi", MediaType.get("text/plain"));

        // Only a response reaches onResponse, so the expected text is the status code, a space and
        // the body.
        exchange("g", async(c -> client.asyncGet(url, c)), "200 g", "GET", "");
        exchange("p", async(c -> client.asyncPost(url, text, c)), "200 p", "POST", "hi");
        RecordedRequest json = exchange("j", async(c -> client.asyncPostJson(url, Collections.singletonMap("a", 1), c)),
                "200 j", "POST", "{\"a\":1}");
        assertEquals("application/json", json.getHeader("Accept"));
        exchange("u", async(c -> client.asyncPut(url, text, c)), "200 u", "PUT", "hi");
        exchange("a", async(c -> client.asyncPatch(url, text, c)), "200 a", "PATCH", "hi");
        exchange("d", async(c -> client.asyncDelete(url, c)), "200 d", "DELETE", "");
        server.enqueue(new MockResponse().setResponseCode(404));
        assertEquals("404 ", async(c -> client.asyncHead(url, c)).call());
        received("HEAD", "");

        String deadUrl = deadUrl();
        // A refused connection reaches onFailure.
        assertEquals("failure", async(c -> client.asyncGet(deadUrl, c)).call());

        // A null callback is accepted: the queued answer is still requested, and the dead-URL call
        // only has to return without throwing on this thread.
        answer("n");
        client.asyncGet(url, null);
        received("GET", "");
        client.asyncGet(deadUrl(), null);
    }
}
