/*
 * Static entry points that pass a media scan request, or a text to copy to the clipboard, on to
 * the object returned by MediaScanner.GetInstance().
 */
package com.game.gamelib.Scanner;

import android.content.Context;

public class PhotoScanner
{
    public static void ToScanner(Context context, String[] path , String[] mimeType)
    {
        MediaScanner.GetInstance().scanFiles(context, path, mimeType);
    }

    public static void CopyToClipboard(String url)
    {
        MediaScanner.GetInstance().CopyTextToClipboard(url);
    }
}
