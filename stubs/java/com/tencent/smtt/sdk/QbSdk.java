/*
 * Stand-in for the TBS SDK's QbSdk (com.tencent.tbs:tbssdk): no QQ browser here, so a file is
 * handed to whichever app views its type through the app's FileProvider.
 */
package com.tencent.smtt.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.HashMap;

public class QbSdk {

    /** The mini browser's version: none is installed. */
    public static String getMiniQBVersion(Context context) {
        return null;
    }

    /** Opens the file in a viewer app; 0 when one was started, -1 when none takes it. */
    public static int openFileReader(Context context, String filePath, HashMap<String, String> params,
                                     ValueCallback<String> callback) {
        File file = new File(filePath);
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        String ext = MimeTypeMap.getFileExtensionFromUrl(file.getName());
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, type != null ? type : "*/*")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            callback.onReceiveValue("no viewer");
            return -1;
        }
        context.startActivity(intent);
        callback.onReceiveValue("opened");
        return 0;
    }
}
