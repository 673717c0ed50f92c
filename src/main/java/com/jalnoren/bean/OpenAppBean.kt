/*
 * A plain mutable holder whose four nullable fields all start null until a caller sets them.
 */
package com.jalnoren.bean

/**
 * An app to open on Google Play, with the UTM source of the place it was opened from.
 */
class OpenAppBean {
    var url: String? = null
    var appKey: String? = null
    var appName: String? = null
    var googleUTM: String? = null
}
