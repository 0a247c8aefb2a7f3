package com.selrifen.www.selflearning.module.task

/** 只能标在参数上（VALUE_PARAMETER） */
@Target(AnnotationTarget.VALUE_PARAMETER)
/** 保留到运行时，可被反射读取 */
@Retention(AnnotationRetention.RUNTIME)
annotation class TaskListTypeCode
