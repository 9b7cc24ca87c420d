/*
 * Multicast delegates built on JDelegateBase: each nested class holds IAction listeners of one
 * arity, and its Invoke calls every registered listener with the same arguments, in the order they
 * were added. ContextHelper uses the One and Three forms for lifecycle, activity-result and
 * permission-result events.
 */
package com.game.gamelib.event;

public interface JAction {
    public static class Zero extends JDelegateBase<IAction.Zero> {
        public void Invoke() {
            // A listener must not add or remove listeners on this same delegate while it runs,
            // because the for-each loop over the ArrayList would then throw
            // ConcurrentModificationException.
            for (IAction.Zero e : m_eventList) {
                e.Invoke();
            }
        }
    }

    public static class One<T> extends JDelegateBase<IAction.One<T>> {
        public void Invoke(T k) {
            for (IAction.One<T> e : m_eventList) {
                e.Invoke(k);
            }
        }
    }

    public static class Two<T1, T2> extends JDelegateBase<IAction.Two<T1, T2>> {
        public void Invoke(T1 k1, T2 k2) {
            for (IAction.Two<T1, T2> e : m_eventList) {
                e.Invoke(k1, k2);
            }
        }
    }

    public static class Three<T1, T2, T3> extends JDelegateBase<IAction.Three<T1, T2, T3>> {
        public void Invoke(T1 k1, T2 k2, T3 k3) {
            for (IAction.Three<T1, T2, T3> e : m_eventList) {
                e.Invoke(k1, k2, k3);
            }
        }
    }
}
