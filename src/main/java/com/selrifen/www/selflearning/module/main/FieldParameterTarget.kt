package com.selrifen.www.selflearning.module.main

/**
 * Only fields and value parameters may carry this annotation; other uses do not compile.
 */
@Target(AnnotationTarget.FIELD, AnnotationTarget.VALUE_PARAMETER)
annotation class FieldParameterTarget
