/*
 * Holds two shared integer constants and an empty nested marker annotation.
 */
package com.selrifen.www.selflearning.module.analysis;

/**
 * 学情分析对应的常量
 */
public interface AnalysisConstants {
    @interface Marker {
    }

    int VALUE_ZERO = 0;
    int VALUE_ONE = 1;

}
