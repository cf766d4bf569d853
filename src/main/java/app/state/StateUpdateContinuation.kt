/*
 * Wraps a transform over b_2 states as a two-argument suspend lambda. Calling e builds a fresh
 * instance through i, bound to the given state, and starts it with l. l is a two-label state
 * machine: label 0 calls the transform once, and label 1 is where a resumed call continues. Kind 0
 * returns the transform's result and sets the AtomicBoolean in its b.e; other kinds run the
 * transform on a copy of the state and return that copy.
 */
package app.state

import a3.p_2
import androidx.lifecycle.i_2
import app.state.b_2
import java.util.LinkedHashMap
import java.util.concurrent.atomic.AtomicBoolean

/** Suspend lambda with two variants. Kind 0 runs the transform and freezes the state it returns.
 * Any other kind copies the current state into a new mutable one, runs the transform on the copy
 * and returns the copy. */
class StateUpdateContinuation(block: p_2, completion: s2.c_2?, kind: Int) : u2.g_2(2, completion), p_2 {
    /**
     * 0 until the transform has been called, then 1. Any other value makes l call i_2.s and return
     * null.
     */
    @JvmField var label: Int = 0
    /**
     * Holds the state given to i. The copying kind replaces it with the copy, so a resume at label
     * 1 returns the copy.
     */
    @JvmField var argument: Any? = null
    @JvmField val kind: Int = kind
    @JvmField val transform: u2.g_2 = block as u2.g_2

    override fun e(o1: Any?, o2: Any?): Any? {
        val state = o1 as b_2
        val completion = o2 as s2.c_2
        return when (kind) {
            // Each call goes through i, so it runs on a new instance with label 0 and its own
            // argument, never on this one.
            0 -> (i(state, completion) as StateUpdateContinuation).l(p2.h_2.a)
            else -> (i(state, completion) as StateUpdateContinuation).l(p2.h_2.a)
        }
    }

    override fun i(value: Any?, completion: s2.c_2): s2.c_2 {
        return when (kind) {
            0 -> StateUpdateContinuation(transform as p_2, completion, 0).also { it.argument = value }
            else -> StateUpdateContinuation(transform as p_2, completion, 1).also { it.argument = value }
        }
    }

    override fun l(o1: Any?): Any? {
        var result = o1
        when (kind) {
            0 -> {
                if (label != 0) {
                    if (label != 1) {
                        i_2.s("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    o.f_2.L(result)
                } else {
                    o.f_2.L(result)
                    val state = argument as b_2
                    // label is set before the transform runs. If the transform suspends and later
                    // resumes this continuation, l then goes straight to the cast below with the
                    // resumed value.
                    label = 1
                    result = (transform as p_2).e(state, this)
                    val suspended = t2.a_2.COROUTINE_SUSPENDED
                    if (result === suspended) return suspended
                }
                val transformed = result as b_2
                // Freeze the returned state so it can no longer be modified.
                (transformed.b.e as AtomicBoolean).set(true)
                return transformed
            }
            else -> {
                var next: Any?
                if (label != 0) {
                    if (label == 1) {
                        next = argument as b_2
                        o.f_2.L(result)
                    } else {
                        i_2.s("call to 'resume' before 'invoke' with coroutine")
                        next = null
                    }
                } else {
                    o.f_2.L(result)
                    val map = (argument as b_2).a()
                    val copy = LinkedHashMap(map)
                    // The transform receives a state built over a new LinkedHashMap with the same
                    // entries as the original's a() map.
                    next = b_2(copy, false)
                    argument = next
                    label = 1
                    val outcome = (transform as p_2).e(next, this)
                    val suspended = t2.a_2.COROUTINE_SUSPENDED
                    // The transform's own return value is only checked for suspension. Otherwise
                    // the copy is the result, both here and on a resume at label 1.
                    if (outcome === suspended) next = suspended
                }
                return next
            }
        }
    }
}
