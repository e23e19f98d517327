/*
 * Plain bean that fastjson writes as {"k":bucket name,"v":count}, the form the container and
 * poster tests assert.
 */
package com.mimevio.performancemonitorclient.model;

/**
 * 耗时区间计数: k 为耗时区间, v 为该区间内的调用次数
 */
public class KV {

	private Duration k;

	private long v;

	public Duration getK() {
		return k;
	}

	public void setK(Duration k) {
		this.k = k;
	}

	public long getV() {
		return v;
	}

	public void setV(long v) {
		this.v = v;
	}
}
