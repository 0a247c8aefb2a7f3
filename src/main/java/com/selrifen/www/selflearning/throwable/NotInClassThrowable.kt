package com.selrifen.www.selflearning.throwable

/**
 * Server status 201, or no class to select: the user is in no class. The message is shown in an
 * alert before the class list is offered.
 */
class NotInClassThrowable : Throwable("你还没有加入班级")
