package com.selrifen.www.selflearning.data.bean

/**
 * A pair whose two values can be replaced.
 */
class MyPair<A, B>(var first: A, var second: B)
