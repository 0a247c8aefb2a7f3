package com.selrifen.www.selflearning.data.bean

import com.selrifen.www.selflearning.data.entity.User

/**
 * Login reply: the user, the bearer token, and whether the account has been initialised.
 */
class LoginData {
    var alUser: User? = null
    var token: String? = null
    var isIni: Boolean = false
}
