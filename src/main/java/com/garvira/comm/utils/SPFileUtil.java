/*
 * Static helpers for storage and file I/O on Android. They locate the primary and secondary
 * external storage, read and write files, app assets and serialized objects in private app
 * storage, copy files and directory trees, read metadata from APK archives, check that a key store
 * file opens with a password, request storage permissions, and list writable mounts reported by
 * the `mount` command. Every method is independent, and the only shared state is the constant
 * permission request data. Most methods catch their own exceptions and signal failure through
 * null, false or empty results rather than by throwing.
 */
package com.garvira.comm.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.garvira.PLog;
import com.garvira.comm.app.SPApplication;
import com.garvira.comm.entry.SPApkInfo;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.KeyManagerFactory;

public class SPFileUtil {

    /**
     * Request code that comes back to the activity's permission result callback for the request
     * made in verifyStoragePermissions.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

    public static String getSdCardPath() {
        String state = Environment.getExternalStorageState();
        String sdcardPath = null;
        // Read-only media still counts as present, so callers may get back a path they cannot
        // write to.
        boolean sdCardExist = Environment.MEDIA_MOUNTED.equals(state) | Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
        if (sdCardExist) {
            sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        return sdcardPath;
    }

    /**
     * Finds a secondary storage root and returns the first candidate that passes. It first scans
     * the entries under /storage/, then tries a fixed list of common mount points plus the second
     * app-specific external directory. Returns null if no storage is mounted, no candidate
     * qualifies, or anything throws.
     */
    public static String getExtSdCardPath(Context context) {
        try {
            String state = Environment.getExternalStorageState();
            boolean sdCardExist = Environment.MEDIA_MOUNTED.equals(state) | Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
            if (sdCardExist) {
                String sdcard = Environment.getExternalStorageDirectory().getAbsolutePath();
                File[] files = new File("/storage/").listFiles();
                if (files != null) {
                    for (File file : files) {
                        String path = file.getAbsolutePath();
                        // Skips the primary storage and its parents. For example, with a primary
                        // path of "/storage/emulated/0", the entry "/storage/emulated" is a prefix
                        // of it and is skipped. The first other readable directory is returned
                        // without any write check.
                        if (!path.equalsIgnoreCase(sdcard) && !sdcard.startsWith(path)) {
                            if (file.isDirectory() && file.canRead()) {
                                return file.getAbsolutePath();
                            }
                        }
                    }
                }
                List<String> pathes = new ArrayList<String>();
                pathes.add("/storage/extSdCard");
                pathes.add("/mnt/external_sd");
                pathes.add("/mnt/ext_sd");
                pathes.add("/mnt/external");
                pathes.add("/mnt/extSdCard");
                pathes.add("/mnt/sdcard2");
                if (context != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    File[] fileList = probeStorage(context);
                    // Index 0 of getExternalFilesDirs is the primary storage, so index 1 is the
                    // first secondary volume, and that entry can be null when the volume is
                    // unavailable.
                    if (fileList != null && fileList.length > 1 && fileList[1] != null) {
                        pathes.add(fileList[1].getAbsolutePath());
                    }
                }
                for (String path : pathes) {
                    File f = new File(path);
                    if (f.isDirectory() && f.canWrite()) {
                        // probe writability by creating and removing a temporary directory
                        File file = new File(path, ".test_" + System.currentTimeMillis());
                        // Clears any leftover with the same name first, so that mkdirs returning
                        // true proves this call created the directory.
                        file.delete();
                        if (file.mkdirs()) {
                            file.delete();
                            return path;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Returns the app-specific external directories, primary first, or null below KitKat, where
     * the API does not exist.
     */
    public static File[] probeStorage(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return context.getExternalFilesDirs(null);
        }
        return null;
    }

    /**
     * Null and empty input come back unchanged. Otherwise File normalizes separators, so "a//b/"
     * becomes "a/b".
     */
    public static String realpath(String path) {
        return TextUtils.isEmpty(path) ? path : new File(path).getPath();
    }

    public static String getMimeType(String uri) {

        String suffix = null;
        if (!TextUtils.isEmpty(uri) && uri.startsWith("/")) {
            suffix = MimeTypeMap.getFileExtensionFromUrl("file://" + uri);
        } else {
            suffix = MimeTypeMap.getFileExtensionFromUrl(uri);
        }
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(suffix);
        // Unknown or missing extensions fall back to "text/html".
        if (type == null) {
            type = "text/html";
        }

        return type;
    }

    public static boolean appendFile(String path, byte[] data) {
        return appendFile(path, data, 0, data.length);
    }

    /**
     * Creates the file if needed and writes at its current end. A count of 0 means "the rest of
     * data from ofs": with 10 bytes and ofs 4, 6 bytes are written. The "rwd" mode makes each
     * write reach storage synchronously. Returns false on any exception.
     */
    public static boolean appendFile(String path, byte[] data, int ofs, int count) {
        try {
            File file = new File(path);
            if (!file.exists()) {
                file.createNewFile();
            }

            RandomAccessFile rf = new RandomAccessFile(file, "rwd");
            rf.seek(file.length());
            rf.write(data, ofs, count == 0 ? data.length - ofs : count);
            rf.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static String readAssetsText(Context context, String file) {
        // Decodes the bytes with the platform default charset. A missing asset yields an empty
        // string.
        return readAssetsBin(context, file).toString();
    }

    /**
     * Returns whatever bytes were read before an error. If the asset cannot be opened, the stream
     * is simply empty.
     */
    public static ByteArrayOutputStream readAssetsBin(Context context, String file) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream is = null;
        try {
            is = context.getAssets().open(file);
            BufferedInputStream bis = new BufferedInputStream(is);
            byte[] buffer = new byte[1024];
            int length = 0;
            while (-1 != (length = bis.read(buffer))) {
                out.write(buffer, 0, length);
            }
            bis.close();
        } catch (Exception e) {
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e2) {
                    PLog.v(e2);
                }
            }
        }
        return out;
    }


    public static Drawable readAssetsDrawable(Context context, String file) {
        Drawable d = null;
        try {
            InputStream is = context.getAssets().open(file);
            try {
                d = Drawable.createFromStream(is, null);
            } finally {
                is.close();
            }
        } catch (Exception e) {

        }
        return d;
    }

    public static Bitmap readAssetsBitmap(Context context, String file) {
        Bitmap bmp = null;
        try {
            InputStream is = context.getAssets().open(file);
            try {
                bmp = BitmapFactory.decodeStream(is);
            } finally {
                is.close();
            }
        } catch (Exception e) {

        }
        return bmp;
    }

    /**
     * Decodes the asset, then scales it when either dimension differs from the request. The
     * unscaled original is recycled after scaling, so only the returned bitmap stays usable.
     * Returns null if decoding fails.
     */
    public static Bitmap readAssetsBitmapWithSize(Context context, String file, int width, int height) {
        Bitmap bmp = null;
        try {
            Bitmap tmp = readAssetsBitmap(context, file);
            if (tmp != null) {
                if (tmp.getWidth() != width || tmp.getHeight() != height) {
                    bmp = Bitmap.createScaledBitmap(tmp, width, height, true);
                    tmp.recycle();
                } else {
                    bmp = tmp;
                }
            }
        } catch (Exception e) {

        }
        return bmp;
    }

    /**
     * Builds a fresh SPApkInfo for the archive path. If parsing fails, only apkpath is set.
     */
    public static SPApkInfo loadApkInfo(PackageManager pm, String apkpath) {
        SPApkInfo info = new SPApkInfo();
        info.apkpath = apkpath;

        loadApkInfo(info, pm);
        return info;
    }

    public static void loadApkInfo(SPApkInfo info, PackageManager pm) {
        try {
            // getPackageArchiveInfo returns null for an archive it cannot parse; the resulting
            // exception is caught, leaving any fields assigned before it as they were.
            PackageInfo packageInfo = pm.getPackageArchiveInfo(info.apkpath, 0);
            ApplicationInfo appInfo = packageInfo.applicationInfo;
            // Points the resource source at the archive file so that loadLabel and loadIcon read
            // from the APK itself rather than from an installed package.
            appInfo.publicSourceDir = info.apkpath;
            info.pkgname = appInfo.packageName;
            info.appname = appInfo.loadLabel(pm).toString();
            info.icon = appInfo.loadIcon(pm);
            info.desc = appInfo.loadDescription(pm);
            // Normalizes a missing description to an empty string, so callers can rely on desc
            // being non-null after a successful load.
            if (info.desc == null) {
                info.desc = "";
            }
        } catch (Exception e) {

        }
    }

    /**
     * Replaces the whole file, creating it if needed. Errors are only logged, so the caller cannot
     * tell whether the write happened.
     */
    public static void writeFile(String path, byte[] data) {
        try {
            FileOutputStream out = new FileOutputStream(path);
            out.write(data);
            out.close();
        } catch (Exception e) {
            PLog.i(e.getLocalizedMessage());
            PLog.v(e);
        }
    }

    /**
     * Returns the bytes read before any failure, so a missing or unreadable file gives an empty
     * array rather than null.
     */
    public static byte[] readFile(String path) {
        InputStream is = null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            is = new FileInputStream(path);
            byte[] buffer = new byte[1024];
            int length = 0;
            while (-1 != (length = is.read(buffer))) {
                out.write(buffer, 0, length);
            }
            is.close();
        } catch (Exception e) {
            PLog.i(e.getLocalizedMessage());
            PLog.v(e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e2) {
                    PLog.i(e2.getLocalizedMessage());
                    PLog.v(e2);
                }
            }
        }
        return out.toByteArray();
    }

    /**
     * Serializes o with Java serialization into app-private storage, replacing any earlier file of
     * that name. A null object writes nothing and leaves an existing file untouched.
     */
    public static void writeObject(Context context, String filename, Object o) {
        if (o == null) {
            return;
        }
        try {
            FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(o);
            os.close();
            fos.close();
        } catch (Exception e) {
            PLog.v(e);
        }
    }

    /**
     * The cast is unchecked, so a type mismatch only surfaces where the caller uses the result. A
     * missing file returns null silently, while other failures are logged and also return null.
     */
    public static <T> T readObject(Context context, String filename) {
        try {
            FileInputStream fis = context.openFileInput(filename);
            try {
                ObjectInputStream is = new ObjectInputStream(fis);
                return (T) is.readObject();
            } finally {
                fis.close();
            }
        } catch (FileNotFoundException e) {

        } catch (Exception e) {
            PLog.v(e);
        }
        return null;
    }

    public static void deletePrivateFile(Context context, String filename) {
        try {
            context.deleteFile(filename);
        } catch (Exception e) {

        }
    }

    /**
     * Mirrors sourcePath under destinationPath, keeping the source's own name. For example,
     * copying "/a/dir" to "/b" writes "/a/dir/x" to "/b/dir/x". An empty directory creates nothing
     * at the destination.
     */
    public static void copyFileOrDirectory(String sourcePath, String destinationPath) {
        try {
            File src = new File(sourcePath);
            File dst = new File(destinationPath, src.getName());
            if (src.isDirectory()) {
                String[] files = src.list();
                // list() returns null for an unreadable directory; the exception that follows is
                // caught and printed, which ends that branch of the copy.
                for (String file : files) {
                    String src1 = new File(src, file).getPath();
                    String dst1 = dst.getPath();
                    copyFileOrDirectory(src1, dst1);
                }
            } else {
                copyFile(src, dst);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Deletes the target first so the output starts empty, then copies the asset in 10 KB chunks.
     */
    public static void copyAssetsToFile(Context context, String assetName, File file) {
        InputStream in = null;
        FileOutputStream out = null;
        try {
            file.delete();
            in = context.getAssets().open(assetName);
            out = new FileOutputStream(file);
            byte[] tmp = new byte[10240];//10K/times
            int n = 0;
            do {
                n = in.read(tmp);
                // read can return 0 without reaching the end; only positive counts are written,
                // and the loop ends only on -1.
                if (n > 0) {
                    out.write(tmp, 0, n);
                }
            } while (n != -1);
        } catch (Exception e) {
            PLog.v(e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e2) {
                    PLog.v(e2);
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e2) {
                    PLog.v(e2);
                }
            }
        }
    }

    /**
     * Creates missing parent directories and removes an existing destination before copying the
     * bytes through file channels. All failures are swallowed, so a partial or missing copy is not
     * reported.
     */
    public static void copyFile(File src, File dst) {
        FileInputStream fin = null;
        FileOutputStream fos = null;
        try {
            PLog.v("copyFile %s -> %s", src.getAbsolutePath(), dst.getAbsolutePath());
            if (!dst.getParentFile().exists()) {
                dst.getParentFile().mkdirs();
            }
            if (dst.exists()) {
                dst.delete();
            } else {
                dst.createNewFile();
            }

            fin = new FileInputStream(src);
            fos = new FileOutputStream(dst);
            FileChannel cin = fin.getChannel(), cout = null;
            try {
                cout = fos.getChannel();
                cout.transferFrom(cin, 0, cin.size());
            } finally {
                if (cin != null) {
                    cin.close();
                }
                if (cout != null) {
                    cout.close();
                }
            }
            fin.close();
            fos.close();
        } catch (Exception e) {
        } finally {
            if (fin != null) {
                try {
                    fin.close();
                } catch (Exception e2) {
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e2) {
                }
            }
        }
    }

    public static boolean checkKeyStoreCertFile(String path, String password) {
        KeyStore keyStore = null;
        FileInputStream fis = null;
        try {
            // Files ending in .pfx or .p12 are opened as PKCS12; any other name uses the platform
            // default key store type.
            keyStore = KeyStore.getInstance((path.endsWith(".pfx") || path.endsWith(".p12")) ? "PKCS12" : KeyStore.getDefaultType());
            File clientCert = new File(path);
            fis = new FileInputStream(clientCert);
            // load throws if the password does not match the store's integrity check, which makes
            // the method return false.
            keyStore.load(fis, password.toCharArray());
            fis.close();
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("X509");
            // Also requires the key entries to be recoverable with the same password. Only when
            // both steps succeed does the method return true.
            keyManagerFactory.init(keyStore, password.toCharArray());
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    public static void verifyStoragePermissions(Activity activity) {
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = activity.getPackageManager().getApplicationInfo(SPApplication.getPkgName(activity), 0);
        } catch (Exception e) {
        }
        // If the app's info cannot be read, the target is treated as 0 and no permission request
        // is made.
        int sdkver = applicationInfo != null ? applicationInfo.targetSdkVersion : 0;
        if (sdkver > 22 && Build.VERSION.SDK_INT > 21) {
            try {
                // Only the write permission is checked, but both read and write are requested, and
                // only when it is missing.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
                }
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Returns the mount points of read-write volumes managed by vold with a common filesystem, as
     * parsed from the text output of `mount`. If the command fails, the set is empty.
     */
    public static HashSet<String> getExternalMounts() {
        final HashSet<String> out = new HashSet<String>();
        String reg = "(?i).*vold.*(vfat|ntfs|exfat|fat32|ext3|ext4).*rw.*";
        String s = "";
        try {
            final Process process = new ProcessBuilder()
                    .command("mount")
                    .redirectErrorStream(true)
                    .start();
            // Drains the output before waiting for the process to exit.
            final InputStream is = process.getInputStream();
            final byte[] buffer = new byte[1024];
            int n;
            // Reads all output before calling waitFor, so the process is not left blocked on a
            // full output pipe.
            while ((n = is.read(buffer)) != -1) {
                s = s + new String(buffer, 0, n);
            }
            is.close();
            process.waitFor();
        } catch (final Exception e) {
            e.printStackTrace();
        }
        String[] lines = s.split("\n");
        for (String line : lines) {
            // Lines mentioning asec are skipped before the pattern test.
            if (!line.toLowerCase(Locale.US).contains("asec")) {
                if (line.matches(reg)) {
                    // Keeps absolute-path tokens without "vold" in them. For the line
                    // "/dev/block/vold/x /mnt/media_rw/sdcard1 vfat rw", the device token contains
                    // vold and is dropped, and "/mnt/media_rw/sdcard1" is added. The set removes
                    // duplicates.
                    String[] parts = line.split(" ");
                    for (String part : parts) {
                        if (part.startsWith("/")) {
                            if (!part.toLowerCase(Locale.US).contains("vold")) {
                                out.add(part);
                            }
                        }
                    }
                }
            }
        }
        return out;
    }
}
