package com.mimevio.performancemonitorclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class ManualTimingTest {

	@Test
	void initThenTimeCodeByHandUnderItsAppId() throws Exception {
		String serverUrl = "http://localhost:18080/perf";
		assertThrows(RuntimeException.class, () -> PerformanceMonitorAdvice.init("", serverUrl));
		assertThrows(RuntimeException.class, () -> PerformanceMonitorAdvice.init("manual-app", null));
		PerformanceMonitorAdvice.init("manual-app", serverUrl);

		IllegalStateException boom = new IllegalStateException();
		assertSame(boom, assertThrows(IllegalStateException.class,
				() -> PerformanceStatisticContainer.addWithReturn(() -> { throw boom; }, "Manual#failed")));
		assertEquals("done", PerformanceStatisticContainer.addWithReturn(() -> "done", "Manual#returned"));
		PerformanceStatisticContainer.add(() -> { }, "Manual#biz");
		PerformanceStatisticContainer.add(3, "Manual#plain");

		// one worker adds in order, so the earlier calls are in once the last one is
		assertEquals("manual-app", Counted.await("Manual#plain", 1).getAppId());
		assertEquals("manual-app", Counted.find("Manual#returned").getAppId());
		assertEquals("manual-app", Counted.find("Manual#biz").getAppId());
		assertNull(Counted.find("Manual#failed"));
	}
}
