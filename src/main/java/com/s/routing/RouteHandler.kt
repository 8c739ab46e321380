package com.s.routing

/** Takes a request and hands it to [sink], delivered or rejected. */
interface RouteHandler {
    fun route(sink: RouteSink, request: Any)
}
