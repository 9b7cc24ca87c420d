/*
 * Shared listener store for the JAction and JFunc delegates: an ordered list with no duplicates,
 * which the subclasses walk in their Invoke methods.
 */
package com.game.gamelib.event;

import java.util.ArrayList;
import java.util.List;

/**
 * Delegate类- 事件系统核心
 */
public abstract class JDelegateBase<T> {
    /**
     * 订阅者事件列表
     */
    List<T> m_eventList = new ArrayList<T>();

    /**
     * 新增订阅
     *
     * @param listener 注册事件监听
     */
    public void add(T listener) {
        // Duplicates are found with equals, so adding the same listener twice still makes Invoke
        // call it once.
        if (m_eventList.contains(listener)) {
            return;
        }
        m_eventList.add(listener);
    }

    /**
     * 删除订阅
     *
     * @param listener 删除事件监听
     */
    public void remove(T listener) {
        if (!m_eventList.contains(listener)) {
            return;
        }
        m_eventList.remove(listener);
    }
}
