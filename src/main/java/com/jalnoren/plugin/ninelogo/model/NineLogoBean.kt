/*
 * A mutable holder where every field is a nullable string starting at null; counts and times such
 * as showNum and updateTime stay as text too.
 */
package com.jalnoren.plugin.ninelogo.model

/**
 * One logo of the nine-logo screen, read from the slot's ad JSON.
 */
class NineLogoBean {
    var appName: String? = null
    var appKey: String? = null
    var localImagePath: String? = null
    var openUrl: String? = null
    var showNum: String? = null
    var updateTime: String? = null
    var adId: String? = null
    var mediaAge: String? = null
    var adType: String? = null
    var ident: String? = null
    var tag: String? = null
}
