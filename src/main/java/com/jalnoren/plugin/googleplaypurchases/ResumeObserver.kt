package com.jalnoren.plugin.googleplaypurchases

/**
 * Logs the owned SKUs that are queried on each resume, or the error.
 */
class ResumeObserver : OwnedSkusObserver()
