package com.prilelia.common.http

import java.io.IOException

/**
 * A server answered with a failing HTTP status.
 */
open class HttpStatusException(message: String?, @JvmField val statusCode: Int) : IOException(message)
