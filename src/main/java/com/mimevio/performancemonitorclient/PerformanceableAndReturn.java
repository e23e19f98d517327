/*
 * Supplies a value-returning unit of work that PerformanceStatisticContainer.addWithReturn times
 * and passes back.
 */
package com.mimevio.performancemonitorclient;

public interface PerformanceableAndReturn<T> {
    T doBiz();
}
