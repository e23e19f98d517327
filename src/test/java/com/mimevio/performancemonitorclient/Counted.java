package com.mimevio.performancemonitorclient;

import com.mimevio.performancemonitorclient.model.PerformanceStatistic;

import java.util.Date;
import java.util.Set;

/**
 * Looks up a counter's statistic in any minute of the container, while holding off its writer.
 */
final class Counted {

	/**
	 * Every minute held, the current one included.
	 */
	static Set<String> allKeys() {
		// An hour ahead, so the current minute is included. fetchDateKeysUntil leaves out the
		// minute of the date it is given.
		return PerformanceStatisticContainer.fetchDateKeysUntil(new Date(System.currentTimeMillis() + 3600000));
	}

	static PerformanceStatistic find(String counter) {
		// The whole scan runs under the container's class lock. This holds off only code that
		// takes the same lock.
		synchronized (PerformanceStatisticContainer.class) {
			for (String key : allKeys()) {
				for (PerformanceStatistic ps : PerformanceStatisticContainer.fetch(key)) {
					// Matches on the counter alone: the first statistic with that counter, in any
					// minute and under any appId.
					if (ps.getCounter().equals(counter)) {
						return ps;
					}
				}
			}
			return null;
		}
	}

	/**
	 * Waits up to five seconds for the asynchronous adds to count value calls of counter.
	 */
	static PerformanceStatistic await(String counter, long value) throws InterruptedException {
		// 50 polls 100 ms apart is about five seconds.
		for (int i = 0; i < 50; i++) {
			PerformanceStatistic ps = find(counter);
			// The count must match exactly. A count that has already passed value also ends in the
			// error below.
			if (ps != null && ps.getPerfData().getValue() == value) {
				return ps;
			}
			Thread.sleep(100);
		}
		throw new AssertionError(counter + " not counted " + value + " times: " + find(counter));
	}
}
