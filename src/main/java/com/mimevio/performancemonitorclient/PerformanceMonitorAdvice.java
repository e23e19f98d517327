/*
 * Intercepts method calls, optionally wraps each in a CAT transaction, times it and hands the
 * elapsed milliseconds to PerformanceStatisticContainer, which records it asynchronously.
 * Initialization runs through afterPropertiesSet under Spring or through the static init method,
 * so the setters must run before either one. Both paths check appId and serverUrl, then create a
 * shared poster and a daemon timer. Every 60 s the timer posts each minute bucket that is older
 * than the current minute and then drops it. The poster and timer are static and are created only
 * on the first initialization, so later instances reuse the first serverUrl.
 */
package com.mimevio.performancemonitorclient;

import com.dianping.cat.Cat;
import com.dianping.cat.message.Transaction;
import com.mimevio.performancemonitorclient.model.PerformanceStatistic;

import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.Date;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.Ordered;

/**
 * 性能监控的Advice， 使用aop的方式实现
 */
public class PerformanceMonitorAdvice implements MethodInterceptor, Ordered, InitializingBean, DisposableBean {

	private final static Logger logger = LoggerFactory.getLogger(PerformanceMonitorAdvice.class);

	/**
	 * 应用Id
	 */
	private String appId;
	/**
	 * 性能数据提交服务器地址
	 * 如:http://127.0.0.1:8080
	 */
	private String serverUrl;
	/**
	 * 是否启用cat,默认为True
	 */
	private boolean reportToCat=true;

	private static PerformanceStatisticPoster poster;
	private static Timer timer;

	static {
		// 调用getProducer方法 使Cat初始化
		Cat.getProducer();
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	@Override
	public Object invoke(MethodInvocation invocation) throws Throwable {
		String className = invocation.getMethod().getDeclaringClass().getSimpleName();
		// For an interface-declared method, the simple name of the interface would be reported.
		// When the target exists and is not a JDK proxy, its concrete class name is used instead.
		if(invocation.getMethod().getDeclaringClass().isInterface() && invocation.getThis() != null &&
				!Proxy.isProxyClass(invocation.getThis().getClass())){
			// 目标对象不是JDK代理时使用其实际类名
			className = invocation.getThis().getClass().getSimpleName();
		}		
		long startTime = System.currentTimeMillis();
		// Statistics are grouped by this "Class#method" key.
		String serviceId = className + "#" + invocation.getMethod().getName();
		Transaction t = null;
		if(reportToCat){
			 t = Cat.newTransaction(className, invocation.getMethod().getName());
		}
		try {
			Object o = invocation.proceed();
			if(t != null){
				t.setStatus("0");
			}
			return o;
		} catch (Throwable e) {
			if(t != null){
				// The throwable is recorded as the transaction status and then rethrown unchanged
				// to the caller.
				t.setStatus(e);
			}
            throw e;
		} finally {
			// Runs after both a normal return and a throw, so failed calls are timed and counted
			// too.
			if(t != null){
				t.complete();
			}

			long consumedTime = System.currentTimeMillis() - startTime;
			// Calls taking 300 ms or more are logged at info; faster ones are logged at debug.
			if (consumedTime >= 300) {
				logger.info("{} consumed:{}(ms)", serviceId, consumedTime);
			} else {
				logger.debug("{} consumed:{}(ms)", serviceId, consumedTime);
			}
			// This returns after submitting to the container's single worker thread, so the call
			// does not wait on the container lock.
			PerformanceStatisticContainer.add(consumedTime, serviceId, appId);
		}
	}

	@Override
	public int getOrder() {
		// Highest precedence makes this advice outermost among ordered advice, so the measured
		// time includes the inner advice.
		return Ordered.HIGHEST_PRECEDENCE;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		// Values are trimmed before the emptiness check, so whitespace-only settings are rejected.
		if (appId != null) {
			appId = appId.trim();
		}
		if (appId == null || appId.isEmpty()) {
			throw new RuntimeException("appId not set for " + this.getClass().getName());
		}
		if (serverUrl != null) {
			serverUrl = serverUrl.trim();
		}
		if (serverUrl == null || serverUrl.isEmpty()) {
			throw new RuntimeException("serverUrl not set for " + this.getClass().getName());
		}
		initPoster(serverUrl);
		initTimer();
		PerformanceStatisticContainer.APP_ID = appId;
	}
	
	/**
	 * Static initialization for use without Spring. Unlike afterPropertiesSet, it does not trim
	 * its arguments.
	 */
	public static void init(String appId,String serverUrl){
		if (appId == null || appId.isEmpty()) {
			throw new RuntimeException("appId not set ");
		}
		if (serverUrl == null || serverUrl.isEmpty()) {
			throw new RuntimeException("serverUrl not set ");
		}
		initPoster(serverUrl);
		initTimer();
		PerformanceStatisticContainer.APP_ID = appId;
	}
	/**
	 * initialize timer to send performance statics
	 */
	private static void initTimer() {
		// The first post runs after 100 ms and then every 60000 ms. The daemon flag keeps this
		// timer from holding the JVM open.
		if (timer == null) {
			timer = new Timer(true);
			timer.schedule(new PostTask(poster), 100, 60000);
		}
	}
	/**
	 * @param serverUrl
	 */
	private static void initPoster(String serverUrl) {
		// Only the first serverUrl takes effect.
		if (poster == null) {
			poster = new PerformanceStatisticPoster(serverUrl);
		}
	}

	@Override
	public void destroy() throws Exception {
	}

	private static class PostTask extends TimerTask {
		private PerformanceStatisticPoster poster;

		public PostTask(PerformanceStatisticPoster poster) {
			this.poster = poster;
		}

		@Override
		public void run() {
			try {
				Date date = new Date();
				// Only minutes strictly before the current one are taken, so the bucket still
				// being filled stays in place.
				Set<String> keys = PerformanceStatisticContainer.fetchDateKeysUntil(date);
				for (String key : keys) {
					Collection<PerformanceStatistic> pss = PerformanceStatisticContainer.fetch(key);
					if (pss != null && !pss.isEmpty()) {
						poster.post(pss);
					}
					// The bucket is removed once posting is handed off, whether or not the HTTP
					// request later succeeds.
					PerformanceStatisticContainer.remove(key);
				}
				logger.debug("Following perfomance statitics are posted:{}", keys);
			} catch (Throwable t) {
				logger.error("Exception in posting performance statistic thread", t);
			}
		}
	}
	public boolean isReportToCat() {
		return reportToCat;
	}

	public void setReportToCat(boolean reportToCat) {
		this.reportToCat = reportToCat;
	}
}
