/*
 * Tests timing by hand after PerformanceMonitorAdvice.init, with no Spring context. init must
 * reject an empty appId or a null URL, and the timed calls must be filed under the app id that
 * init was given. A process that only calls init and add must still exit: main is that process,
 * and the second test starts it in a fresh JVM.
 */
package com.mimevio.performancemonitorclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ManualTimingTest {

	@Test
	void initThenTimeCodeByHandUnderItsAppId() throws Exception {
		String serverUrl = "http://localhost:18080/perf";
		assertThrows(RuntimeException.class, () -> PerformanceMonitorAdvice.init("", serverUrl));
		assertThrows(RuntimeException.class, () -> PerformanceMonitorAdvice.init("manual-app", null));
		PerformanceMonitorAdvice.init("manual-app", serverUrl);

		IllegalStateException boom = new IllegalStateException();
		// addWithReturn must rethrow the very exception that the timed code threw, not a wrapper.
		// The test later expects no statistic for this counter.
		assertSame(boom, assertThrows(IllegalStateException.class,
				() -> PerformanceStatisticContainer.addWithReturn(() -> { throw boom; }, "Manual#failed")));
		assertEquals("done", PerformanceStatisticContainer.addWithReturn(() -> "done", "Manual#returned"));
		PerformanceStatisticContainer.add(() -> { }, "Manual#biz");
		PerformanceStatisticContainer.add(3, "Manual#plain");

		// one worker adds in order, so the earlier calls are in once the last one is
		assertEquals("manual-app", Counted.await("Manual#plain", 1).getAppId());
		assertEquals("manual-app", Counted.find("Manual#returned").getAppId());
		assertEquals("manual-app", Counted.find("Manual#biz").getAppId());
		// A timed call that threw leaves no statistic, even though the calls added after it are
		// already counted.
		assertNull(Counted.find("Manual#failed"));
	}

	/**
	 * A plain program: it sets the monitor up, times a call by hand and returns.
	 */
	public static void main(String[] args) {
		PerformanceMonitorAdvice.init("plain-app", "http://localhost:18080/perf");
		PerformanceStatisticContainer.add(3, "Plain#call");
	}

	@Test
	void aPlainProgramEndsWhenItsMainReturns() throws Exception {
		// Runs this class's main in a child JVM with the same java.home and classpath. Output is
		// discarded, so an unread pipe cannot block the child.
		Process program = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), ManualTimingTest.class.getName())
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// waitFor gives false if the child is still alive after 30 s. destroyForcibly then ends it
		// either way, so no process outlives the test.
		boolean ended = program.waitFor(30, TimeUnit.SECONDS);
		program.destroyForcibly();
		assertTrue(ended, "still running 30 s after main returned");
	}
}
