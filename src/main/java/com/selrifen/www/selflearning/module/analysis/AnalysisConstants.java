package com.selrifen.www.selflearning.module.analysis;

/**
 * 学情分析对应的常量
 */
public interface AnalysisConstants {
    /**
     * Annotation type with no elements, used only as a marker.
     */
    @interface Marker {
    }

    /**
     * Interface fields are implicitly public static final.
     */
    int VALUE_ZERO = 0;
    int VALUE_ONE = 1;

}
