package com.s.cipher

/** The position of a decode in its input. */
class DecodeState {
    var index = 0
}
