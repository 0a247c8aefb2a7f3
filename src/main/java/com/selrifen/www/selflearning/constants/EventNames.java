package com.selrifen.www.selflearning.constants;

/**
 * 事件名称
 */

public interface EventNames {

    /**
     * 班级列表有变化
     */
    String CLASS_LIST_CHANGE = "classListChange";

    /**
     * 改变班级
     */
    String CHANGE_CLASS = "changeClass";

    /**
     * 改变默认的班级
     */
    String CHANGE_DEFAULT_CLASS = "changeDefaultClass";

    /**
     * 刷新任务列表
     */
    String REFRESH_TASK_LIST = "refreshTaskList";

    /**
     * 有新消息提醒
     */
    String MESSAGE_UN_READ = "messageUnRead";
}
