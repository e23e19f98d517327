/*
 * Identifies one counter of one application on one host with one type, and carries that identity's
 * PerformanceData for a minute. Equality and hash cover only the four identifying strings, so the
 * counts in perfData can change without changing the statistic's identity.
 */
package com.mimevio.performancemonitorclient.model;

import java.util.Objects;

/**
 * 一条性能统计: 以 appId, counter, ip, type 区分, perfData 不参与比较
 */
public class PerformanceStatistic {

	private String appId;

	private String counter;

	private String ip;

	private String type;

	private PerformanceData perfData;

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getCounter() {
		return counter;
	}

	public void setCounter(String counter) {
		this.counter = counter;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public PerformanceData getPerfData() {
		return perfData;
	}

	public void setPerfData(PerformanceData perfData) {
		this.perfData = perfData;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof PerformanceStatistic)) {
			return false;
		}
		PerformanceStatistic other = (PerformanceStatistic) o;
		// A probe with no perfData equals a stored statistic that has the same four fields; the
		// container test finds records this way. A null field equals only another null.
		return Objects.equals(appId, other.appId) && Objects.equals(counter, other.counter)
				&& Objects.equals(ip, other.ip) && Objects.equals(type, other.type);
	}

	@Override
	public int hashCode() {
		// Hashes the same four fields that equals compares, so changing perfData's counts leaves
		// the hash unchanged.
		return Objects.hash(appId, counter, ip, type);
	}
}
