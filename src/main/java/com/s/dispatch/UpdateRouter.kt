/*
 * Routes a request to its sink. A request whose route equals a string decoded at call time is
 * delivered, and any other is delivered only when its kernel id equals its route; otherwise it is
 * rejected. The decode helper takes the encoded chars in pairs and runs each pair through sixteen
 * rounds whose mixing step is a static method fetched from MethodTable by reflection. It then
 * advances a shared DecodeState through a second reflected method.
 */
package com.s.dispatch

import android.os.SystemClock
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import com.s.cipher.DecodeState
import com.s.reflection.MethodTable
import com.s.requests.RouteRequest
import com.s.routing.RouteHandler
import com.s.routing.RouteSink
import java.lang.reflect.Method

class UpdateRouter : RouteHandler {

    override fun route(sink: RouteSink, request: Any) {
        val tick = routeTick + 75
        routeTock = tick % 128
        // The request must be a RouteRequest, or this cast throws ClassCastException before the
        // sink is touched.
        val req = request as RouteRequest
        val route = req.route()
        val decoded = arrayOfNulls<Any>(1)
        // MeasureSpec.getSize(0) is 0, so length is 2 and decoded[0] receives the first two
        // decoded chars, which is the whole two-char input.
        decode("\ud87c\u700a", View.MeasureSpec.getSize(0) + 2, decoded)
        // Any other route is rejected unless it matches the request's kernel id.
        if (route != (decoded[0] as String).intern()) {
            val tock = routeTock + 5
            routeTick = tock % 128
            if (req.kernelInfo.kernelId != req.route()) {
                sink.reject()
                return
            }
        }
        // Reached when the route equals the decoded string or the kernel-id check passed, so each
        // call either rejects or delivers exactly once.
        sink.deliver(req)
    }

    companion object {
        private var decodeTick = 0
        private var decodeTock = 1
        private var secondRoundMask = '\u7c17'
        private var secondRoundKey = '\ub517'
        private var routeTock = 0
        private var firstRoundKey = '\uafd4'
        private var firstRoundMask = '\ua02c'
        private var routeTick = 1

        /** Decodes [encoded] block by block and stores the first [length] chars in `out[0]`. */
        private fun decode(encoded: String, length: Int, out: Array<Any?>) {
            val entry = decodeTick + 87
            decodeTock = entry % 128
            // The input length must be even, because the loop reads chars in pairs and an odd
            // length throws at index + 1.
            val chars = encoded.toCharArray()
            val state = DecodeState()
            val result = CharArray(chars.size)
            state.index = 0
            val block = CharArray(2)
            // state.index changes only inside the reflected call at the end of each pass, so the
            // loop ends only if that call moves it forward.
            while (state.index < chars.size) {
                block[0] = chars[state.index]
                block[1] = chars[state.index + 1]
                // sum starts at 58224 and drops by 40503 after each of the 16 rounds, so it is
                // 17721 after the first round and negative (-22782) after the second.
                var sum = 58224
                var round = 0
                while (round < 16) {
                    val roundEntry = decodeTick + 69
                    decodeTock = roundEntry % 128
                    val low = block[1]
                    val high = block[0]
                    // Each half-round mixes one char with sum, its own value shifted left by 4 and
                    // a key char. It passes that result, the char shifted right by 5, the other
                    // char and a mask to the reflected method, and the returned Char replaces the
                    // other char.
                    val mixedHigh = (high.code + sum) xor
                        ((high.code shl 4) + (firstRoundKey.code.toLong() xor 0x15e9da1a390c1138L).toInt().toChar().code)
                    val shiftedHigh = high.code ushr 5
                    val newLow = try {
                        val args = arrayOfNulls<Any>(4)
                        args[3] = firstRoundMask.code
                        args[2] = shiftedHigh
                        args[1] = mixedHigh
                        args[0] = low.code
                        // The method is first looked up by a fixed key and is resolved from the
                        // descriptor arguments only on a miss.
                        var method = MethodTable.lookup(22043392)
                        if (method == null) {
                            val tableIndex = 26 - KeyEvent.normalizeMetaState(0)
                            val tableOffset = KeyEvent.keyCodeFromString("") + 34610
                            val zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout()
                            method = MethodTable.resolve(
                                tableIndex,
                                tableOffset,
                                (1 - zoomControlsTimeout.compareTo(0L)).toChar(),
                                843088355,
                                false,
                                "k",
                                arrayOf<Class<*>>(Int::class.java, Int::class.java, Int::class.java, Int::class.java),
                            )
                        }
                        (method as Method).invoke(null, *args) as Char
                    } catch (e: Throwable) {
                        // Rethrows the cause so that an InvocationTargetException from invoke
                        // surfaces as the invoked method's own exception.
                        throw e.cause ?: e
                    }
                    block[1] = newLow
                    val mixedLow = (newLow.code + sum) xor
                        ((newLow.code shl 4) + (secondRoundKey.code.toLong() xor 0x15e9da1a390c1138L).toInt().toChar().code)
                    val shiftedLow = newLow.code ushr 5
                    val newHigh = try {
                        val args = arrayOfNulls<Any>(4)
                        args[3] = secondRoundMask.code
                        args[2] = shiftedLow
                        args[1] = mixedLow
                        args[0] = block[0].code
                        var method = MethodTable.lookup(22043392)
                        if (method == null) {
                            val currentThreadTimeMillis = SystemClock.currentThreadTimeMillis()
                            val scrollFriction = ViewConfiguration.getScrollFriction()
                            method = MethodTable.resolve(
                                27 - currentThreadTimeMillis.compareTo(-1L),
                                (if (scrollFriction > 0.0f) 1 else if (scrollFriction == 0.0f) 0 else -1) + 34609,
                                (ViewConfiguration.getTapTimeout() shr 16).toChar(),
                                843088355,
                                false,
                                "k",
                                arrayOf<Class<*>>(Int::class.java, Int::class.java, Int::class.java, Int::class.java),
                            )
                        }
                        (method as Method).invoke(null, *args) as Char
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    // The new high char is computed from the updated low char, so the two
                    // half-rounds must stay in this order.
                    block[0] = newHigh
                    sum -= 40503
                    round++
                    val roundExit = decodeTick + 71
                    decodeTock = roundExit % 128
                }
                // Each finished pair is written back at its original index, so result keeps the
                // same length as the input.
                result[state.index] = block[0]
                result[state.index + 1] = block[1]
                try {
                    val args = arrayOfNulls<Any>(2)
                    args[1] = state
                    args[0] = state
                    var method = MethodTable.lookup(2074347)
                    if (method == null) {
                        method = MethodTable.resolve(
                            21 - View.MeasureSpec.getSize(0),
                            (ViewConfiguration.getScrollBarFadeDuration() shr 16) + 57885,
                            (TextUtils.lastIndexOf("", '0', 0, 0) + 1).toChar(),
                            856652808,
                            false,
                            "n",
                            arrayOf<Class<*>>(Any::class.java, Any::class.java),
                        )
                    }
                    (method as Method).invoke(null, *args)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
            // Throws if length is greater than the number of decoded chars.
            out[0] = String(result, 0, length)
        }
    }
}
