/*
 * Works like JAction but over IFunc listeners: each Invoke calls every registered function in the
 * order it was added, with the given arguments. Invoke returns void and drops each function's
 * TReturn value, so callers cannot collect results through these classes.
 */
package com.game.gamelib.event;

public interface JFunc {

    /**
     * Listeners are added and removed through the add and remove methods of JDelegateBase.
     */
    public static class Zero<TReturn> extends JDelegateBase<IFunc.Zero<TReturn>> {
        public void Invoke() {
            for (IFunc.Zero<TReturn> e : m_eventList) {
                e.Invoke();
            }
        }
    }

    public static class One<TReturn,T> extends JDelegateBase<IFunc.One<TReturn,T>> {
        public void Invoke(T k) {
            for (IFunc.One<TReturn,T> e : m_eventList) {
                e.Invoke(k);
            }
        }
    }

    public static class Two<TReturn,T1, T2> extends JDelegateBase<IFunc.Two<TReturn,T1, T2>> {
        public void Invoke(T1 k1, T2 k2) {
            for (IFunc.Two<TReturn,T1, T2> e : m_eventList) {
                e.Invoke(k1, k2);
            }
        }
    }

    public static class Three<TReturn,T1, T2, T3> extends JDelegateBase<IFunc.Three<TReturn,T1, T2, T3>> {
        public void Invoke(T1 k1, T2 k2, T3 k3) {
            for (IFunc.Three<TReturn,T1, T2, T3> e : m_eventList) {
                e.Invoke(k1, k2, k3);
            }
        }
    }
}
