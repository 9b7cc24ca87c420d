/*
 * Callback interfaces taking zero to three typed parameters, each with a single Invoke method that
 * returns a TReturn value.
 */
package com.game.gamelib.event;

public class IFunc {
    public interface Zero<TReturn> { TReturn Invoke(); }

    public interface One<TReturn,T> { TReturn Invoke(T param0); }

    public interface Two<TReturn,T1,T2> { TReturn Invoke(T1 param0, T2 param1); }

    public interface Three<TReturn,T1,T2,T3> { TReturn Invoke(T1 param0, T2 param1, T3 param2); }

}
