/*
 * Shared DISABLED and ENABLED flag values for the class selection code.
 */
package com.selrifen.www.selflearning.module.main

const val DISABLED = -1
const val ENABLED = 1
