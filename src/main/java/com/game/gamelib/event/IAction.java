/*
 * Callback interfaces taking zero to four typed parameters and returning nothing, each with a
 * single Invoke method; the JAction delegates hold them as listeners.
 */
package com.game.gamelib.event;

public interface IAction {
    public interface Zero { void Invoke(); }

    public interface One<T> { void Invoke(T param0); }

    public interface Two<T1,T2> { void Invoke(T1 param0,T2 param1); }

    public interface Three<T1,T2,T3> { void Invoke(T1 param0,T2 param1,T3 param2); }

    public interface Four<T1,T2,T3,T4> { void Invoke(T1 param0,T2 param1,T3 param2,T4 param3); }
}
