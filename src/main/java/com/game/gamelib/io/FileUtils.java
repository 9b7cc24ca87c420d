/*
 * Copies data out of the APK assets of UnityPlayer.currentActivity. One method reads a single
 * asset fully into memory. Another mirrors an asset file or folder onto the file system, calling
 * itself for each folder entry, and a third does that copy on a new thread and then runs a
 * callback. Both reading paths use a 1024-byte buffer, and I/O errors are printed, not thrown.
 */
package com.game.gamelib.io;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {

    ///读取资源文件 返回byte字节数据
    public static byte[] ReadAssetFileBytes(String fileName) {
        Activity activity = UnityPlayer.currentActivity;
        try {
            byte[] buffer = new byte[1024];
            InputStream assetsStream = activity.getAssets().open(fileName);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // 读取并写入缓存
            int count = 0;
            // read returns -1 at the end of the stream, which ends the loop; with a non-empty
            // buffer it never returns 0.
            while ((count = assetsStream.read(buffer)) > 0) {
                byteArrayOutputStream.write(buffer, 0, count);
            }
            byteArrayOutputStream.close();
            assetsStream.close();
            return byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only when opening or reading the asset fails, so callers must handle a null
        // result.
        return null;
    }

    // 递归复制assets中的文件或目录到指定路径
    public static void CopyAssets(String oldPath, String newPath) {
        Activity activity = UnityPlayer.currentActivity;
        try {
            // Example: if oldPath "bin" lists ["a.png","Data"], the folder newPath is created,
            // then the method calls itself for "bin/a.png" and "bin/Data". An empty list is
            // treated as a file, so an empty or missing asset folder goes to the else branch,
            // where open fails.
            String fileNames[] = activity.getAssets().list(oldPath);//获取assets目录下的所有文件及目录名
            if (fileNames.length > 0) {                            //如果是目录
                File file = new File(newPath);
                // mkdirs also creates missing parent folders; it returns false when the folder
                // already exists, and that result is ignored.
                file.mkdirs();                                      //如果文件夹不存在，则递归
                for (String fileName : fileNames) {
                    CopyAssets(oldPath + "/" + fileName, newPath + "/" + fileName);
                }
            } else {                                                //如果是文件
                InputStream is = activity.getAssets().open(oldPath);
                FileOutputStream fos = new FileOutputStream(new File(newPath));
                byte[] buffer = new byte[1024];
                int byteCount = 0;
                while ((byteCount = is.read(buffer)) != -1) {        //循环从输入流读取 buffer字节
                    fos.write(buffer, 0, byteCount);                //将读取的输入流写入到输出流
                }
                fos.flush();                                         //刷新缓冲区
                is.close();
                fos.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Despite its name, this runs CopyAssets on a new thread and then calls callback on that
     * background thread, not the UI thread. callback runs even when copying failed, because
     * CopyAssets swallows its errors, and it must not be null.
     */
    public static void CopyAssetsSync(String oldPath, String newPath, Runnable callback) {
        new Thread(new Runnable(){
            @Override
            public void run() {
                CopyAssets(oldPath, newPath);
                callback.run();
            }
        }).start();
    }
}
