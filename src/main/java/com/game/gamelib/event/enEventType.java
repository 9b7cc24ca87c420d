package com.game.gamelib.event;

/**
 * Keys for ContextHelper's event table. Each constant gets its own listener list.
 */
public enum enEventType {
    eNewIntent,      // 唤醒应用
    eStart,          // 启动应用
    eRestart,        // 重新启动应用
    eDestroy,        // 关闭应用
    eStop,           // 停止应用
    ePause,          // 暂停应用
    eResume;         // 恢复应用
}
