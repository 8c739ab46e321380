package com.s.routing

import com.s.requests.RouteRequest

/** Where a [RouteHandler] hands a request: delivered onward, or rejected. */
interface RouteSink {
    fun deliver(request: RouteRequest)

    fun reject()
}
