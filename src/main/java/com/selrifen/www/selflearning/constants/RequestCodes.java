/*
 * Groups integer codes used across the app in one interface, covering 0 and 1 and then 1000
 * through 1004.
 */
package com.selrifen.www.selflearning.constants;

/**
 * 代码常量类
 */

public interface RequestCodes {

    int CODE_ZERO = 0;

    int CODE_ONE = 1;

    int CODE_THOUSAND = 1000;

    int CODE_THOUSAND_ONE = 1001;

    int CODE_THOUSAND_TWO = 1002;

    int CODE_THOUSAND_THREE = 1003;

    int CODE_THOUSAND_FOUR = 1004;
}
