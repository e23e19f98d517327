/*
 * Checks the container directly, with an explicit app id and host. Calls of one minute must merge
 * per statistic and per duration bucket, fetchDateKeysUntil must list only minutes before its
 * bound, remove must clear a minute, and Duration.parse must put values at each bucket's edge.
 * Lookups go through Counted, which reads the minutes under a lock on the container class, and
 * through a probe statistic matched by equals.
 */
package com.mimevio.performancemonitorclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.mimevio.performancemonitorclient.model.Duration;
import com.mimevio.performancemonitorclient.model.PerformanceStatistic;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;

import org.junit.jupiter.api.Test;

class PerformanceStatisticContainerTest {

	/**
	 * Asserts that a single minute is held, so every add in the test must have landed in the same
	 * minute.
	 */
	static String onlyKey() {
		Set<String> keys = Counted.allKeys();
		assertEquals(1, keys.size());
		return keys.iterator().next();
	}

	/**
	 * Builds a probe from the four identifying fields. Because equals ignores perfData, the probe
	 * matches the live record, whose counts the caller then reads. orElseThrow fails the test when
	 * no record matches.
	 */
	static PerformanceStatistic statistic(String key, String counter, String appId, String ip) {
		PerformanceStatistic probe = new PerformanceStatistic();
		probe.setAppId(appId);
		probe.setCounter(counter);
		probe.setIp(ip);
		probe.setType("url");
		return PerformanceStatisticContainer.fetch(key).stream().filter(probe::equals).findFirst().orElseThrow();
	}

	@Test
	void callsOfOneMinuteAddUpPerStatisticAndDuration() {
		PerformanceStatisticContainer.add(5, "A#x", "app", "host");
		PerformanceStatisticContainer.add(7, "A#x", "app", "host");
		PerformanceStatisticContainer.add(30, "A#x", "app", "host");
		PerformanceStatisticContainer.add(5, "B#y", "app", "host");
		PerformanceStatisticContainer.add(5, "A#x", "other-app", "host");
		PerformanceStatisticContainer.add(5, "A#x", "app", "other-host");

		String key = onlyKey();
		// Four statistics: the three A#x/app/host calls share one, while a different counter, app
		// id or host each makes a new one.
		assertEquals(4, PerformanceStatisticContainer.fetch(key).size());
		PerformanceStatistic ax = statistic(key, "A#x", "app", "host");
		assertEquals(key, ax.getPerfData().getDate() + ax.getPerfData().getTime());
		assertEquals(3, ax.getPerfData().getValue());
		// 5 and 7 fall into Lt10 and 30 into Lt50, giving two entries in bucket order with counts
		// 2 and 1. Lt20, which had no calls, gets no entry.
		assertEquals("[{\"k\":\"Lt10\",\"v\":2},{\"k\":\"Lt50\",\"v\":1}]", JSON.toJSONString(ax.getPerfData().getUrlCounters()));
		assertEquals(1, statistic(key, "B#y", "app", "host").getPerfData().getValue());
	}

	@Test
	void onlyEarlierMinutesAreFetchedAndRemoveDropsOne() throws Exception {
		// the timer's minute lags the clock until its next refresh
		Field timerMinute = PerformanceStatisticContainer.class.getDeclaredField("dateKey");
		timerMinute.setAccessible(true);
		// The field is static, so it is set with a null target.
		timerMinute.set(null, "200001010000");
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm");
		// The minutes taken before and after add bound the key. As fixed-width yyyyMMddHHmm digits
		// they compare as strings in time order.
		String before = format.format(new Date());
		PerformanceStatisticContainer.add(5, "C#z", "app", "host");
		String key = onlyKey();
		// the record is filed under the minute it is added in, which the poster's barrier leaves alone
		assertTrue(key.compareTo(before) >= 0 && key.compareTo(format.format(new Date())) <= 0, key);
		Date minute = format.parse(key);
		// The bound is exclusive: the record's own minute start lists nothing, and one minute
		// later lists that key.
		assertTrue(PerformanceStatisticContainer.fetchDateKeysUntil(minute).isEmpty());
		assertEquals(Set.of(key), PerformanceStatisticContainer.fetchDateKeysUntil(new Date(minute.getTime() + 60000)));
		// The forced timer minute holds nothing, and fetch of an unused key gives an empty
		// collection rather than null.
		assertTrue(PerformanceStatisticContainer.fetch("200001010000").isEmpty());

		// remove drops the key as well as its records, so the minute is no longer listed.
		PerformanceStatisticContainer.remove(key);
		assertTrue(PerformanceStatisticContainer.fetch(key).isEmpty());
		assertTrue(PerformanceStatisticContainer.fetchDateKeysUntil(new Date(minute.getTime() + 60000)).isEmpty());
	}

	@Test
	void durationBucketsAtTheirBounds() {
		// Negative values land in the lowest bucket. Each bucket's top bound is exclusive, so 10
		// opens Lt20 and 10000 falls past Lt10000 into Gt10000.
		assertEquals(Duration.Lt10, Duration.parse(-1));
		assertEquals(Duration.Lt10, Duration.parse(9));
		assertEquals(Duration.Lt20, Duration.parse(10));
		assertEquals(Duration.Lt500, Duration.parse(300));
		assertEquals(Duration.Lt10000, Duration.parse(9999));
		assertEquals(Duration.Gt10000, Duration.parse(10000));
	}
}
