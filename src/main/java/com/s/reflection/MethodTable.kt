/*
 * The table would find the cipher's round and step methods by reflection. Those methods decode the
 * project's hidden strings, and no decoder of them is written here: the table holds no method, so
 * lookup finds none and resolve throws, and UpdateRouter.route fails before it delivers or rejects.
 */
package com.s.reflection

import java.lang.reflect.Method

object MethodTable {
    fun lookup(key: Int): Method? = null

    fun resolve(
        tableIndex: Int,
        tableOffset: Int,
        flag: Char,
        hash: Int,
        isStatic: Boolean,
        name: String,
        parameterTypes: Array<Class<*>>,
    ): Method = throw NoSuchMethodException(name)
}
