/*
 * A two-argument function whose behaviour is chosen by kind, each kind taking an accumulated value
 * and one element. Kind 0 forwards a list and a Device to AudioSwitchManager.c. Kind 1 joins the
 * string forms of elements with ", ". Any other kind adds a ContextElement to an ExecutionContext.
 */
package com.valsaza.webrtc.audio;

import coroutines.ContextElement;
import coroutines.ContextPair;
import coroutines.EmptyContext;
import coroutines.ExecutionContext;
import coroutines.InterceptorKey;

import devices.Device;

import dispatch.Dispatcher;

import functions.BinaryFunction;

import java.util.List;

public final class d_2 implements BinaryFunction {
    public final int d;

    public d_2(int kind) {
        this.d = kind;
    }

    @Override
    public final Object invoke(Object obj, Object other) {
        switch (this.d) {
            case 0:
                return AudioSwitchManager.c((List) obj, (Device) other);
            case 1:
                String acc = (String) obj;
                ContextElement part = (ContextElement) other;
                // Example: "" with element A gives "A", then "A" with element B gives "A, B".
                return acc.length() == 0 ? part.toString() : acc + ", " + part;
            default:
                final ExecutionContext acc2 = (ExecutionContext) obj;
                final ContextElement element = (ContextElement) other;
                // Drops any element with the same key, then appends the new one, keeping a
                // Dispatcher under InterceptorKey as the outermost right entry. For example, [x,
                // dispatcher] plus y gives ((x, y), dispatcher), and [dispatcher] plus y gives (y,
                // dispatcher).
                ExecutionContext context = element;
                ExecutionContext minusKey = acc2.minusKey(element.getKey());
                EmptyContext emptyContext = EmptyContext.INSTANCE;
                // If nothing else remains after removing the key, the element alone is the result.
                if (minusKey != emptyContext) {
                    InterceptorKey interceptor = InterceptorKey.INSTANCE;
                    Dispatcher cached = (Dispatcher) minusKey.get(interceptor);
                    if (cached == null) {
                        context = new ContextPair(minusKey, element);
                    } else {
                        ExecutionContext left = minusKey.minusKey(interceptor);
                        if (left == emptyContext) {
                            context = new ContextPair(context, cached);
                        } else {
                            context = new ContextPair(new ContextPair(left, element), cached);
                        }
                    }
                }
                return context;
        }
    }
}
