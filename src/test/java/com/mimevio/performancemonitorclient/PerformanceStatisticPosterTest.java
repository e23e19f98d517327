/*
 * Checks what reaches the statistics server. A local HTTP server queues each request's method,
 * content type and body, the advice is initialised with its URL, and three calls of one counter
 * are added. The test waits for the first post and checks that it is a JSON list holding that one
 * statistic, with its app id, counter, type, host, minute, call count and bucket counts.
 */
package com.mimevio.performancemonitorclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class PerformanceStatisticPosterTest {

	@Test
	void theTimerPostsTheFinishedMinuteAsJson() throws Exception {
		BlockingQueue<String[]> posts = new LinkedBlockingQueue<>();
		// Port 0 takes a free port, and the URL given to init reads it back from the bound
		// address.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/perf", exchange -> {
			String[] post = { exchange.getRequestMethod(), exchange.getRequestHeaders().getFirst("Content-Type"),
					new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) };
			// Length -1 sends no response body. The post is queued only after the exchange is
			// closed.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
			posts.add(post);
		});
		server.start();
		try {
			PerformanceMonitorAdvice.init("post-app", "http://127.0.0.1:" + server.getAddress().getPort() + "/perf");
			PerformanceStatisticContainer.add(5, "Poster#call");
			PerformanceStatisticContainer.add(6, "Poster#call");
			PerformanceStatisticContainer.add(150, "Poster#call");

			// poll gives null on timeout, which the next assertion turns into a failure message.
			String[] post = posts.poll(150, TimeUnit.SECONDS);
			assertNotNull(post, "nothing posted within 150 s");
			assertEquals("POST", post[0]);
			assertEquals("application/json", post[1]);
			JSONArray statistics = JSON.parseArray(post[2]);
			// One statistic only: the three calls share counter, app id, host and type, so they
			// merge.
			assertEquals(1, statistics.size());
			JSONObject statistic = statistics.getJSONObject(0);
			assertEquals("post-app", statistic.getString("appId"));
			assertEquals("Poster#call", statistic.getString("counter"));
			assertEquals("url", statistic.getString("type"));
			assertNotNull(statistic.getString("ip"));
			JSONObject perfData = statistic.getJSONObject("perfData");
			// Date plus time must be the twelve-character yyyyMMddHHmm minute.
			assertEquals(12, (perfData.getString("date") + perfData.getString("time")).length());
			assertEquals(3, perfData.getIntValue("value"));
			// 5 and 6 fall into Lt10 and 150 into Lt200. Comparing parsed arrays means spacing in
			// the body does not matter.
			assertEquals(JSON.parseArray("[{\"k\":\"Lt10\",\"v\":2},{\"k\":\"Lt200\",\"v\":1}]"), perfData.getJSONArray("urlCounters"));
		} finally {
			server.stop(0);
		}
	}
}
