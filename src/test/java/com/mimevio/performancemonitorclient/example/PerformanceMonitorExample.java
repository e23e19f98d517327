package com.mimevio.performancemonitorclient.example;

import com.mimevio.performancemonitorclient.Performance;
import com.mimevio.performancemonitorclient.PerformanceMonitorAdvice;
import com.mimevio.performancemonitorclient.PerformanceStatisticContainer;

import java.util.Date;

import org.springframework.aop.framework.autoproxy.DefaultAdvisorAutoProxyCreator;
import org.springframework.aop.support.DefaultPointcutAdvisor;
import org.springframework.aop.support.annotation.AnnotationMatchingPointcut;
import org.springframework.context.support.GenericApplicationContext;

/**
 * A caller's use of the library: the advice as a Spring bean, bound by an advisor to the methods
 * marked {@link Performance}, and a block timed by hand. Run with the statistics server's URL.
 */
public class PerformanceMonitorExample {

	public static class OrderService {

		@Performance
		public String find(long id) throws InterruptedException {
			// Sleeps id × 10 ms. Ids 1, 7, 13 … 37 give 10 to 370 ms, spreading the calls over
			// several buckets.
			Thread.sleep(id * 10);
			return "order " + id;
		}

		@Performance
		public void cancel(long id) {
			throw new IllegalStateException("order " + id + " is already shipped");
		}
	}

	/**
	 * The caller's wiring, before its own beans are registered and the context is refreshed.
	 */
	public static GenericApplicationContext monitoredContext(String appId, String serverUrl, boolean reportToCat) {
		GenericApplicationContext context = new GenericApplicationContext();
		// The supplier sets every property before Spring initialises the bean. A blank appId or
		// serverUrl then fails the refresh.
		context.registerBean(PerformanceMonitorAdvice.class, () -> {
			PerformanceMonitorAdvice advice = new PerformanceMonitorAdvice();
			advice.setAppId(appId);
			advice.setServerUrl(serverUrl);
			advice.setReportToCat(reportToCat);
			return advice;
		});
		// The advice is looked up inside the supplier, so the advisor is wired to the same advice
		// bean.
		context.registerBean(DefaultPointcutAdvisor.class,
				() -> new DefaultPointcutAdvisor(AnnotationMatchingPointcut.forMethodAnnotation(Performance.class),
						context.getBean(PerformanceMonitorAdvice.class)));
		// This post-processor wraps the beans created after it whose methods the advisor's
		// pointcut matches.
		context.registerBean(DefaultAdvisorAutoProxyCreator.class);
		return context;
	}

	public static void main(String[] args) throws Exception {
		// The server URL is required. Running without an argument throws
		// ArrayIndexOutOfBoundsException.
		GenericApplicationContext context = monitoredContext("example-app", args[0], true);
		context.registerBean(OrderService.class);
		context.refresh();
		OrderService orders = context.getBean(OrderService.class);
		for (long id = 1; id <= 40; id += 6) {
			System.out.println("find(" + id + ") returned: " + orders.find(id));
		}
		try {
			orders.cancel(7);
		} catch (IllegalStateException e) {
			System.out.println("cancel(7) threw: " + e.getMessage());
		}
		String total = PerformanceStatisticContainer.addWithReturn(() -> "total " + (1 + 2 + 3), "Example#sum");
		System.out.println("sum timed by hand returned: " + total);

		System.out.println("waiting for the timer to post the finished minute (up to two minutes) ...");
		Date hourLater = new Date(System.currentTimeMillis() + 3600000);
		// Ends once no finished minute is left in the container.
		while (!PerformanceStatisticContainer.fetchDateKeysUntil(hourLater).isEmpty()) {
			Thread.sleep(1000);
		}
		Thread.sleep(2000);
		System.out.println("posted to " + args[0]);
		context.close();
		// the library's threads are daemons, but exec:java would wait 15 s for them to stop
		System.exit(0);
	}
}
