/*
 * Runs the advice inside a Spring context built by the example's monitoredContext and checks what
 * an advised call leaves behind. With reportToCat on, a CAT transaction is opened around the call;
 * with it off, none is. Either way, the call is counted under the implementing class. GreeterImpl
 * stores the transaction it sees in the static seen field, which the tests read after each call,
 * and a blank appId or serverUrl must make refresh fail.
 */
package com.mimevio.performancemonitorclient;

import static com.mimevio.performancemonitorclient.example.PerformanceMonitorExample.monitoredContext;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dianping.cat.Cat;
import com.dianping.cat.message.Transaction;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.context.support.GenericApplicationContext;

class SpringMonitorTest {

	static final String SERVER_URL = "http://localhost:18080/perf";
	static final IllegalStateException BOOM = new IllegalStateException("boom");
	/**
	 * Written from inside the advised methods with the innermost open CAT transaction; the tests
	 * expect null when none was opened.
	 */
	static Transaction seen;

	public interface Greeter {
		String greet(String name);

		void fail();
	}

	public static class GreeterImpl implements Greeter {
		@Performance
		public String greet(String name) {
			seen = Cat.getManager().getPeekTransaction();
			return "hello " + name;
		}

		@Performance
		public void fail() {
			seen = Cat.getManager().getPeekTransaction();
			throw BOOM;
		}
	}

	/**
	 * GreeterImpl is registered before refresh, so it is created and proxied during refresh. The
	 * bean is looked up by its Greeter interface because Spring's auto-proxy creator by default
	 * proxies a bean that implements an interface through that interface.
	 */
	static GenericApplicationContext start(boolean reportToCat) {
		GenericApplicationContext context = monitoredContext("spring-app", SERVER_URL, reportToCat);
		context.registerBean(GreeterImpl.class);
		context.refresh();
		return context;
	}

	@Test
	void advisedCallsAreReportedToCatAndCountedUnderTheImplementingClass() throws Exception {
		try (GenericApplicationContext context = start(true)) {
			Greeter greeter = context.getBean(Greeter.class);
			assertEquals("hello cat", greeter.greet("cat"));
			// The transaction's type is the implementing class's simple name, not the Greeter
			// interface the call went through, and its name is the method.
			assertEquals("GreeterImpl", seen.getType());
			assertEquals("greet", seen.getName());
			// Status "0" marks success, and isCompleted shows the transaction was closed before
			// the call returned.
			assertEquals("0", seen.getStatus());
			assertTrue(seen.isCompleted());

			assertSame(BOOM, assertThrows(IllegalStateException.class, greeter::fail));
			assertEquals("fail", seen.getName());
			// A thrown exception sets the status to its class name, while the same exception
			// object still reaches the caller.
			assertEquals(IllegalStateException.class.getName(), seen.getStatus());
			assertTrue(seen.isCompleted());

			// The counter is ImplementingClass#method. A call that threw is counted here, unlike
			// the failed addWithReturn in ManualTimingTest.
			assertEquals("spring-app", Counted.await("GreeterImpl#greet", 1).getAppId());
			Counted.await("GreeterImpl#fail", 1);
		}
	}

	@Test
	void withoutReportToCatNoTransactionIsOpened() {
		try (GenericApplicationContext context = start(false)) {
			// Cleared first because the previous test may have left a transaction here.
			seen = null;
			assertEquals("hello dog", context.getBean(Greeter.class).greet("dog"));
			assertNull(seen);
		}
	}

	@Test
	void aBlankSettingFailsTheStart() {
		// The settings are checked when the advice bean is created during refresh. A string of
		// only spaces or tabs counts as unset, and the root cause's message names the missing
		// setting.
		BeanCreationException e = assertThrows(BeanCreationException.class,
				() -> monitoredContext(" ", SERVER_URL, true).refresh());
		assertTrue(e.getMostSpecificCause().getMessage().startsWith("appId not set"));
		e = assertThrows(BeanCreationException.class, () -> monitoredContext("spring-app", " \t", true).refresh());
		assertTrue(e.getMostSpecificCause().getMessage().startsWith("serverUrl not set"));
	}
}
