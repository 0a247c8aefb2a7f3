/*
 * Holds fixed values for the self-study tasks: a 500 ms delay, a token prefix string, three task
 * type strings, two keys for passing task content, and three numeric modes.
 */
package com.selrifen.www.selflearning.constants;

/**
 * 自主学习的常量
 */

public interface TaskConstants {

    /**
     * 延迟时间
     */
    long DELAY_MILLIS = 500;

    /**
     * Token字符串
     */
    String TOKEN_TEXT = "YOUR_TOKEN_TEXT_";

    /**
     * 练习类型
     */
    String EXERCISES_TYPE = "EXERCISES";

    /**
     * 测试类型
     */
    String TESTFLOW_TYPE = "TESTFLOW";

    /**
     * 预习类型
     */
    String YUXI_TYPE = "YUXI";

    /**
     * 学习任务的内容
     */
    String TASK_ITEM_CONTENT_KEY = "task.content.item";

    /**
     * 任务的对象内容
     */
    String TASK_OBJECT_CONTENT_KEY = "task.content.object";

    /**
     * The three modes take the consecutive values 0, 1 and 2.
     */
    int MODE_ZERO = 0;

    int MODE_ONE = 1;

    int MODE_TWO = 2;
}
