/*
 * Serializes a batch of statistics to a JSON array with fastjson and POSTs it asynchronously to
 * targetUrl. The constructor starts the async HTTP client, which uses the container's daemon
 * thread factory, and builds the request timeouts. post returns at once, and the outcome is only
 * logged in a callback. The request's connection is released on completion, failure, cancellation
 * and submission error.
 */
package com.mimevio.performancemonitorclient;

import com.alibaba.fastjson.JSON;
import com.mimevio.performancemonitorclient.model.PerformanceStatistic;

import java.util.Collection;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用于将信息布局到远程的服务器
 * 
 *
 */
public class PerformanceStatisticPoster 
{
	
	private static final Logger logger =  LoggerFactory.getLogger(PerformanceStatisticPoster.class);
	
	private String targetUrl;
	/**
	 * The client is built at field initialization, before the constructor body starts it. It must
	 * be started before execute is called.
	 */
	private CloseableHttpAsyncClient httpClient =HttpAsyncClients.custom().setThreadFactory(PerformanceStatisticContainer.DAEMON_THREADS).build();
	private RequestConfig requestConfig ;
	
	/**
	 * <p>
	 * 数据提交到服务器
	 * </p>
	 * 提交的数据格式
	 * 
	 * <pre>
	 * [{
	 * "appId": "",
	 * "counter": "",
	 * "ip": "",
	 * "type": "url",
	 * "perfData": {
	 * "date": "20151109",
	 * "time": "1134",
	 * "urlCounters": [
	 * {"k": 20,"v": 1},
	 * {"k": 50,"v": 1}
	 * ],
	 * "value": 2
	 * }
	 * }]
	 * </pre>
	 * 
	 * @param pss 性能数据
	 */
	public void post(Collection<PerformanceStatistic> pss){
		String jsonString = JSON.toJSONString(pss);
		final HttpPost httpPost = new HttpPost(targetUrl);
        StringEntity requestEntity = new StringEntity(jsonString, "UTF-8");
        httpPost.setEntity(requestEntity);
		httpPost.setConfig(requestConfig);
        httpPost.addHeader("Content-Type", "application/json");

		try {
			// Returns immediately, and the response arrives later on a client thread.
			httpClient.execute(httpPost, new FutureCallback<HttpResponse>() {
                public void failed(final Exception ex) {
                   logger.error("failed to post performance statistic:{}", ex.getMessage());
                   // 释放链接
                   httpPost.releaseConnection();
                }

                @Override
                public void completed(HttpResponse resp) {
                    // Any status other than 200 is logged as a failure, including other 2xx codes.
                    // The batch is not resent.
                    if(200 != resp.getStatusLine().getStatusCode()){
                        logger.error("failed to post performance statistic. httpStatusCode:{}, httpStatusMsg:{}", resp
                                .getStatusLine().getStatusCode(), resp.getStatusLine().getReasonPhrase());
                    }
                    // 释放链接
                    httpPost.releaseConnection();
                }

                public void cancelled() {
                    logger.error("failed to post performance statistic. request is cancelled");
                    // 释放链接
                    httpPost.releaseConnection();
                }
            });
		} catch (Exception exception) {
            // This handles errors raised while submitting, before any callback is registered.
            logger.error("failed to post performance statistic:{}", exception.getMessage());
            httpPost.releaseConnection();
		}
	}

	
	public PerformanceStatisticPoster(){
	    httpClient.start();
	    // Timeouts are 10 s for reading, 3 s for connecting and 1 s for obtaining a pooled
	    // connection.
	    requestConfig=RequestConfig.custom()
	    		.setSocketTimeout(10000)
				.setConnectTimeout(3000)
				.setConnectionRequestTimeout(1000)
				.build();
	}
	
	public PerformanceStatisticPoster(String targetUrl){
		// this() runs first so the client is started and the config built before the URL is set.
		this();
		setTargetUrl(targetUrl);
	}
	/**
	 * 设置提交数据的目标地址
	 * @param targetUrl
	 */
	public void setTargetUrl(String targetUrl){
		this.targetUrl = targetUrl;
	}
	
}
