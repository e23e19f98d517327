package com.mimevio.performancemonitorclient;

/**
 * 用于性能统计的接口
 * 
 *
 */
public interface Performanceable {
    /**
     * 需要被统计的性能方法
     */
    void doBiz();
}
