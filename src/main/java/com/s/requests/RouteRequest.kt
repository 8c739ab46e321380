package com.s.requests

/** A request for [route], from the kernel that [kernelInfo] names. */
class RouteRequest(private val route: String, val kernelInfo: KernelInfo) {
    fun route() = route

    class KernelInfo(val kernelId: String)
}
