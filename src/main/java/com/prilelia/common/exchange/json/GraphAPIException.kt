/*
 * Wraps a Graph error as an IOException whose message reads "code: message".
 */
package com.prilelia.common.exchange.json

import java.io.IOException

class GraphAPIException(val error: GraphAPIError) : IOException("${error.code}: ${error.message}")
