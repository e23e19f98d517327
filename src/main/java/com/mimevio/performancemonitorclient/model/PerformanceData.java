/*
 * Holds one statistic's minute: date followed by time gives the twelve-digit minute key, value
 * counts the calls, and urlCounters keeps one KV per bucket that was hit.
 */
package com.mimevio.performancemonitorclient.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 一分钟内的性能数据: 日期(yyyyMMdd), 时间(HHmm), 调用次数及各耗时区间的计数
 */
public class PerformanceData {

	private String date;

	private String time;

	/**
	 * Has no setter, so entries are added to this list through the getter; it starts empty rather
	 * than null.
	 */
	private List<KV> urlCounters = new ArrayList<KV>();

	private long value;

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public List<KV> getUrlCounters() {
		return urlCounters;
	}

	public long getValue() {
		return value;
	}

	public void setValue(long value) {
		this.value = value;
	}
}
