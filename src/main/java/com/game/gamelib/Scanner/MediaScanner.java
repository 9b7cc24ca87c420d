/*
 * Gives one shared instance, made on first use, whose calls hand work to system services: the
 * media scanner indexes given files, and the clipboard receives text through ContextHelper's
 * context.
 */
package com.game.gamelib.Scanner;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.media.MediaScannerConnection;

import com.game.gamelib.utils.ContextHelper;

// 媒体扫描与剪贴板
public class MediaScanner {
    private static MediaScanner m_instance = null;

    public static MediaScanner GetInstance() {
        if (m_instance == null) {
            m_instance = new MediaScanner();
        }
        return m_instance;
    }

    // 通知系统扫描文件, 使其出现在相册中
    public void scanFiles(Context context, String[] paths, String[] mimeTypes) {
        // paths and mimeTypes pair up by index; with a null listener, nothing reports when
        // scanning ends.
        MediaScannerConnection.scanFile(context, paths, mimeTypes, null);
    }

    // 复制文本到系统剪贴板
    public void CopyTextToClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) ContextHelper.self().getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
    }
}
