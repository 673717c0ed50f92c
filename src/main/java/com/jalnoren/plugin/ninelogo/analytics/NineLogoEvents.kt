/*
 * Constant event name strings for the nine-logo screen's ad show, click, config source and jump
 * tracking.
 */
package com.jalnoren.plugin.ninelogo.analytics

/**
 * Aiolos event ids of the nine-logo screen.
 */
object NineLogoEvents {
    const val adShowEvent = "ninelogo_ad_show"
    const val adClickEvent = "ninelogo_ad_click"
    const val configSourceEvent = "ninelogo_config_source"
    const val jumpTrackEvent = "ninelogo_jump"
}
