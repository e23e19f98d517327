/*
 * Sorts an elapsed span into one of thirteen ascending buckets, testing upper bounds in order so
 * that the first bound above the span wins.
 */
package com.mimevio.performancemonitorclient.model;

/**
 * 性能耗时统计节点
 */
public enum Duration {

	Lt10, Lt20, Lt50, Lt100, Lt200, Lt300, Lt500, Lt1000, Lt2000, Lt3000, Lt5000, Lt10000, Gt10000;

	/**
	 * For example, 150 fails the test against 100 and passes the one against 200, giving Lt200;
	 * negative spans land in Lt10.
	 */
	public static Duration parse(long span) {

		if (span < 10) {
			return Lt10;
		}

		if (span < 20) {
			return Lt20;
		}

		if (span < 50) {
			return Lt50;
		}

		if (span < 100) {
			return Lt100;
		}

		if (span < 200) {
			return Lt200;
		}

		if (span < 300) {
			return Lt300;
		}

		if (span < 500) {
			return Lt500;
		}

		if (span < 1000) {
			return Lt1000;
		}

		if (span < 2000) {
			return Lt2000;
		}

		if (span < 3000) {
			return Lt3000;
		}

		if (span < 5000) {
			return Lt5000;
		}

		if (span < 10000) {
			return Lt10000;
		}

		if (span >= 10000) {
			return Gt10000;
		}

		return Lt10;
	}
}
