package com.selrifen.www.selflearning.data.bean

/**
 * The newest app release: its version and where to download it.
 */
class AppVersion {
    var versionCode: Int = 0
    var versionName: String = ""
    var url: String = ""
}
