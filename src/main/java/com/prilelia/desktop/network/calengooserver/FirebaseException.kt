package com.prilelia.desktop.network.calengooserver

import com.prilelia.desktop.model.json.FirebaseResult

/**
 * The app server could not deliver a notification to the device.
 */
class FirebaseException(val result: FirebaseResult) : Exception(result.error ?: "The notification was not delivered")
