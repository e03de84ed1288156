package com.prilelia.common.http

/**
 * The server (HTTP 404) or the mail store does not have the requested item.
 */
class NotFoundException : HttpStatusException("Not found", 404)
