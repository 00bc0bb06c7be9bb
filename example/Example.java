/*
 * Runs a sample session against the service whose base URL is args[0]. One OkHttpClient backs an
 * HttpClient. The HttpClient posts an Event as JSON and prints the parsed echo, reads a query
 * result into a Map, and prints a HEAD status code. It then fires an asynchronous GET. The main
 * thread blocks on a latch until the callback counts it down or ten seconds pass, and only then
 * stops the OkHttp dispatcher threads.
 */
import com.fasterxml.jackson.core.type.TypeReference;

import io.github.calronex.common.utils.JsonUtils;
import io.github.calronex.common.utils.http.HttpClient;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * HttpClient 与 JsonUtils 示例，参数为服务地址，如 http://localhost:18080
 *
 */
public class Example {

    public static class Event {
        public String name;
        public LocalDateTime at;
    }

    public static void main(String[] args) throws Exception {
        String base = args[0];
        OkHttpClient okHttpClient = new OkHttpClient();
        HttpClient client = new HttpClient(okHttpClient);

        Event event = new Event();
        event.name = "launch";
        event.at = LocalDateTime.of(2026, 12, 11, 9, 30, 0);
        // get() throws NoSuchElementException when the Optional is empty, as getJson gives for an
        // unreachable service or an unparseable answer.
        Event echoed = client.postJson(base + "/events", event, Event.class).get();
        System.out.println("postJson: " + echoed.name + " at " + echoed.at + " -> " + JsonUtils.serialize(echoed));

        Map<String, Object> map = client.getJson(base + "/events?name=launch", new TypeReference<Map<String, Object>>() {
        }).get();
        System.out.println("getJson: " + map);

        System.out.println("head: " + client.head(base + "/events"));

        CountDownLatch done = new CountDownLatch(1);
        client.asyncGet(base + "/async", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                System.out.println("asyncGet failed: " + e);
                done.countDown();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (Response r = response) {
                    System.out.println("asyncGet: " + r.code() + " " + r.body().string());
                }
                done.countDown();
            }
        });
        done.await(10, TimeUnit.SECONDS);
        // Shutting down the dispatcher executor lets the JVM exit without waiting for idle OkHttp
        // worker threads.
        okHttpClient.dispatcher().executorService().shutdown();
    }
}
