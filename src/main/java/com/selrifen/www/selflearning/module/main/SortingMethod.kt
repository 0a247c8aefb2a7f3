package com.selrifen.www.selflearning.module.main

/**
 * Marks an Int that holds a task list's sorting method, 1 or -1.
 */
@Target(AnnotationTarget.FIELD, AnnotationTarget.VALUE_PARAMETER)
annotation class SortingMethod
