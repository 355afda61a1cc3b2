/*
 * Starts the push service for this app and can copy a bundled APK out of assets and hand it to the
 * system package installer.
 */
package com.drarovio.message.openpush;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.drarovio.message.push.openpush_service;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class openpush_register {

    private static final String openpush_apk = "OpenPush.apk";
    private static final String openmore_apk = "OpenMore.apk";
    private static final String openpush_packname = "com.drarira.push";
    private static final String openmore_packname = "com.drarira.more";
    private static final int openpush_ver = 102;
    private static final int openmore_ver = 102;

    /**
     * Returns true as soon as the start request is sent; it does not report whether the service
     * actually started.
     */
    public static boolean register(Context context) {
        Intent intent = new Intent(context, openpush_service.class);
        intent.putExtra("packname", context.getPackageName());
        context.startService(intent);

        return true;
    }

    // Copies the bundled APK from assets to external storage and opens the package installer;
    // false when the copy fails
    static boolean openpush_install(Context context, String file) {
        try {
            String filename = context.getExternalFilesDir("").getPath() + "/" + file;
            File f = new File(filename);
            // If the file already exists this returns false, and FileOutputStream then truncates
            // it, so an earlier copy is overwritten.
            f.createNewFile();
            // Try-with-resources closes both streams before the installer is launched, so the APK
            // is fully written when it is opened.
            try (FileOutputStream out = new FileOutputStream(f);
                 InputStream is = context.getAssets().open(file)) {
                int size;
                byte[] buffer = new byte[1024];
                // Copies in chunks of up to 1024 bytes and stops when read returns -1 at the end
                // of the asset.
                while((size = is.read(buffer)) > 0) {
                    out.write(buffer, 0, size);
                }
            }

            Uri uri = Uri.fromFile(new File(filename));
            Intent intent = new Intent();
            // NEW_TASK is needed because the context passed in may not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            context.startActivity(intent);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
