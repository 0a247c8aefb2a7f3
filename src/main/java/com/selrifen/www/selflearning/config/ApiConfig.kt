package com.selrifen.www.selflearning.config

import com.selrifen.www.selflearning.net.HttpService

/**
 * The server address the pages are opened on: always the one the HTTP service uses.
 */
object ApiConfig {
    val BASE_URL: String
        get() = HttpService.BASE_HOST
}
