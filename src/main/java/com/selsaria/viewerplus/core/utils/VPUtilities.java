/*
 * Static helpers for device facts, package data, mail intents, and string and file input/output,
 * including a tar extractor. unTarFile reads 512-byte headers with readFully and decodes their
 * fields with tarString and tarOctal. It then reads or skips each entry's data and uses
 * skipPadding, so the stream always sits on the next header. Methods given a stream close it
 * themselves. Most failures are logged and returned as null or false, while unTarFile throws
 * IOException and md5 throws IllegalStateException.
 */
package com.selsaria.viewerplus.core.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.text.format.Formatter;
import android.util.TypedValue;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.advertising.DeviceType;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

/**
 * Static helpers shared by the whole app. Methods without a Context argument use
 * VPApplication.staticContext, so they work only after the application has been created.
 */
public class VPUtilities {

    private static final Logger log = LoggerFactory.getLogger(VPUtilities.class);

    /**
     * One fixed charset for MD5 input, stream decoding, file writing and tar names, so results do
     * not depend on the platform's default charset.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Tar headers are single blocks of this size, and entry data is padded up to a multiple of it.
     */
    private static final int TAR_BLOCK_SIZE = 512;

    // region Device

    public static int dpToPx(Context context, int dp) {
        // applyDimension multiplies by the display density, and the float is then rounded. For
        // example, 16 dp at density 1.5 gives 24.0, which is 24 px, and at 2.625 gives 42.0, which
        // is 42 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    /**
     * Same test as the layouts: the isTablet flag is true on screens of at least 600 dp.
     */
    public static boolean isTablet() {
        // Read from resources, so the answer follows the resource qualifiers of the current
        // configuration.
        return VPApplication.staticContext.getResources().getBoolean(R.bool.isTablet);
    }

    public static boolean isSmartphone() {
        return !isTablet();
    }

    public static DeviceType getDeviceType() {
        return isTablet() ? DeviceType.TABLET : DeviceType.SMARTPHONE;
    }

    public static String getAndroidDeviceId() {
        return Settings.Secure.getString(VPApplication.staticContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getOSType() {
        return "Android";
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getInternalTotalSpace() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        // Block count times block size gives bytes, computed in long because the total easily
        // passes the int range. For example, 1,000,000 blocks of 4096 bytes is 4,096,000,000.
        // Formatter then turns it into localized text with a unit.
        return formatSize(stat.getBlockCountLong() * stat.getBlockSizeLong());
    }

    public static String getInternalFreeSpace() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        // Available blocks are those the app may use, which can be fewer than the free blocks.
        return formatSize(stat.getAvailableBlocksLong() * stat.getBlockSizeLong());
    }

    public static String getExternalTotalSpace() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return formatSize(stat.getBlockCountLong() * stat.getBlockSizeLong());
    }

    public static String getExternalFreeSpace() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return formatSize(stat.getAvailableBlocksLong() * stat.getBlockSizeLong());
    }

    private static String formatSize(long bytes) {
        return Formatter.formatFileSize(VPApplication.staticContext, bytes);
    }

    public static boolean isConnectionAvailable() {
        ConnectivityManager cm = (ConnectivityManager) VPApplication.staticContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no active network; the null check turns
        // that into false instead of an exception.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    // endregion

    // region Application

    /**
     * Returns 0 when the package cannot be read.
     */
    public static int getAppVersionCode() {
        PackageInfo info = getPackageInfo();
        return info != null ? info.versionCode : 0;
    }

    /**
     * Returns null when the package cannot be read.
     */
    public static String getAppVersionName() {
        PackageInfo info = getPackageInfo();
        return info != null ? info.versionName : null;
    }

    private static PackageInfo getPackageInfo() {
        Context context = VPApplication.staticContext;
        try {
            // Flag 0 asks for no optional package data; only the version fields are used.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            log.error("cannot read package info", e);
            return null;
        }
    }

    /**
     * Text-to-speech needs the language pack app of the language, named by the configured prefix
     * plus the language code (e.g. "viewerplus.com.langpack.it"). When it is not installed, its
     * store page is opened and false is returned.
     */
    public static boolean checkTtsLanguage(Context context, String language) {
        // The language code is appended with no separator, so the configured prefix must end with
        // its own dot.
        String packageName = VPApplication.getInstance().getVPConfiguration().getTtsPackageNameLanguagePack() + language;
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            log.info("language pack not installed: " + packageName);
            // Opening the store page is a side effect of a failed check; the caller gets false
            // after the user has already been sent to the store.
            VPActionsUtils.actionStoreLink(context, packageName);
            return false;
        }
    }

    /**
     * Builds an object through the public constructor whose parameter types are argsTypes. Returns
     * null, after logging, when there is no such constructor or it fails.
     */
    public static Object instantiateClass(Class<?> clazz, Object[] args, Class<?>[] argsTypes) {
        try {
            // getConstructor finds only public constructors whose parameter types match argsTypes
            // exactly. A primitive parameter needs int.class, not Integer.class.
            Constructor<?> constructor = clazz.getConstructor(argsTypes);
            // args must match argsTypes in count and order. An exception thrown inside the
            // constructor arrives wrapped in InvocationTargetException.
            return constructor.newInstance(args);
        } catch (Exception e) {
            // A single catch covers a missing constructor, access and instantiation errors,
            // argument mismatches and constructor failures.
            log.error("cannot instantiate " + clazz, e);
            return null;
        }
    }

    // endregion

    // region Mail

    /**
     * Opens the mail chooser with one attachment.
     */
    public static void sendMail(Context context, String chooserTitle, String to, String subject, String body,
                                String attachmentPath) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type limits the chooser to apps that handle mail.
        intent.setType("message/rfc822");
        // EXTRA_EMAIL takes an array of addresses even when there is one recipient.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(attachmentPath)));
        context.startActivity(Intent.createChooser(intent, chooserTitle));
    }

    /**
     * Opens the mail chooser with several attachments.
     */
    public static void sendMailMultiple(Context context, String chooserTitle, String to, String subject, String body,
                                        String... attachmentPaths) {
        // ACTION_SEND_MULTIPLE expects EXTRA_STREAM as an ArrayList of Uri, which is why the paths
        // are collected into a list below.
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        ArrayList<Uri> uris = new ArrayList<Uri>();
        for (String path : attachmentPaths) {
            uris.add(Uri.fromFile(new File(path)));
        }
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        context.startActivity(Intent.createChooser(intent, chooserTitle));
    }

    // endregion

    // region Strings and files

    /**
     * Lower-case hex MD5 of the UTF-8 bytes of the text.
     */
    public static String md5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // MD5 always yields 16 bytes, so the result is 32 hex characters.
            byte[] hash = digest.digest(text.getBytes(UTF8));
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // Masking with 0xff turns the signed byte into 0..255, and %02x keeps two digits.
                // For example, byte -1 becomes 255, written "ff", and byte 10 is written "0a".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this checked exception is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads the whole stream as UTF-8 and closes it. Returns null when reading fails.
     */
    public static String inputStreamToString(InputStream is) {
        // Bytes are gathered first and decoded once, so a multi-byte UTF-8 character split across
        // two reads still decodes correctly.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = is.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return new String(out.toByteArray(), UTF8);
        } catch (IOException e) {
            log.error("inputStreamToString failed", e);
            return null;
        } finally {
            // The stream is closed whether reading succeeded or not, so the caller must not use it
            // afterwards.
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null when the file is missing or cannot be read.
     */
    public static String readStringFromFile(Context context, File file) {
        if (!file.exists()) {
            return null;
        }
        try {
            // The FileInputStream constructor can still throw, for example on an unreadable file;
            // inputStreamToString closes the stream it is given.
            return inputStreamToString(new FileInputStream(file));
        } catch (IOException e) {
            log.error("cannot read " + file, e);
            return null;
        }
    }

    /**
     * Writes the text as UTF-8, replacing the file when overwrite is true and appending otherwise.
     * Missing parent directories are created. Returns false when writing fails.
     */
    public static boolean writeStringToFile(String text, File file, boolean overwrite) {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            // The mkdirs result is not checked; if the directory could not be made, opening the
            // file throws and false is returned.
            parent.mkdirs();
        }
        Writer writer = null;
        try {
            // The second FileOutputStream argument means append, hence the negation: overwrite
            // true opens with append false and truncates the file.
            writer = new OutputStreamWriter(new FileOutputStream(file, !overwrite), UTF8);
            writer.write(text);
            return true;
        } catch (IOException e) {
            log.error("cannot write " + file, e);
            return false;
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Copies an asset to outFile. An existing outFile is kept when overwrite is false. Returns false
     * when the copy fails.
     */
    public static boolean copyFileFromAssetsToPath(String assetName, File outFile, boolean overwrite) {
        // Keeping an existing file counts as success; its content is not compared with the asset.
        if (outFile.exists() && !overwrite) {
            return true;
        }
        File parent = outFile.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = VPApplication.staticContext.getAssets().open(assetName);
            out = new FileOutputStream(outFile);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return true;
        } catch (IOException e) {
            log.error("cannot copy asset " + assetName + " to " + outFile, e);
            return false;
        } finally {
            // closeQuietly accepts null, which covers a failure before either stream was opened.
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /**
     * Extracts a (ustar or GNU) tar archive into destDir, creating directories as needed. Regular
     * files and directories are extracted; links and other entries are skipped. The archive is
     * deleted afterwards when deleteTar is true.
     */
    public static void unTarFile(File tarFile, File destDir, boolean deleteTar) throws IOException {
        // The directory must exist before its canonical path is taken for the containment check.
        if (!destDir.exists() && !destDir.mkdirs()) {
            throw new IOException("cannot create " + destDir);
        }
        // The trailing separator makes the prefix test exact. With destination /d/out, an entry
        // resolving to /d/out2/x does not start with "/d/out/" and is rejected.
        String destPath = destDir.getCanonicalPath() + File.separator;
        InputStream in = new BufferedInputStream(new FileInputStream(tarFile));
        try {
            byte[] header = new byte[TAR_BLOCK_SIZE];
            String longName = null;
            // readFully returns false at end of stream, so an archive without a closing zero block
            // still ends the loop normally.
            while (readFully(in, header)) {
                // A tar archive ends with zero-filled blocks; the first one stops extraction.
                if (isZeroBlock(header)) {
                    break;
                }
                String name = tarString(header, 0, 100);
                String prefix = tarString(header, 345, 155);
                // The prefix field at 345 is joined only when the magic at 257 reads "ustar",
                // because other header formats use those bytes differently. For example, prefix
                // "a/b" and name "c.txt" give "a/b/c.txt".
                if (prefix.length() > 0 && "ustar".equals(tarString(header, 257, 5))) {
                    name = prefix + "/" + name;
                }
                // A long name read from a preceding 'L' entry replaces this header's name for this
                // one entry and is then cleared.
                if (longName != null) {
                    name = longName;
                    longName = null;
                }
                // The size is octal text. For example, "00000001750" gives 1000 bytes.
                long size = tarOctal(header, 124, 12);
                // The type flag selects the handling below: 'L' for a GNU long name, '5' for a
                // directory, '0' or NUL for a regular file, and anything else is skipped.
                char type = (char) header[156];

                if (type == 'L') {
                    // GNU long name: the data block holds the name of the next entry
                    byte[] data = new byte[(int) size];
                    if (!readFully(in, data)) {
                        throw new IOException("truncated tar: " + tarFile);
                    }
                    // The name data, like every entry's data, is padded to a block boundary before
                    // the next header.
                    skipPadding(in, size);
                    // The name data ends in NUL bytes, which are removed along with surrounding
                    // blanks.
                    longName = new String(data, UTF8).trim().replace("\0", "");
                    continue;
                }

                File entry = new File(destDir, name);
                // entries must stay inside destDir
                if (!entry.getCanonicalPath().startsWith(destPath) && !entry.getCanonicalPath().equals(destDir.getCanonicalPath())) {
                    throw new IOException("tar entry outside destination: " + name);
                }

                if (type == '5') {
                    entry.mkdirs();
                    // A directory entry's size is normally 0, but any data is skipped anyway to
                    // keep the stream aligned.
                    skipFully(in, size);
                    skipPadding(in, size);
                } else if (type == '0' || type == 0) {
                    File parent = entry.getParentFile();
                    if (parent != null && !parent.exists()) {
                        parent.mkdirs();
                    }
                    // An existing file of the same name is truncated and overwritten.
                    OutputStream out = new FileOutputStream(entry);
                    try {
                        byte[] buffer = new byte[8192];
                        long remaining = size;
                        while (remaining > 0) {
                            // Each read asks for at most the bytes left in the entry, so the
                            // padding and the next header are not consumed.
                            int count = in.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                            if (count == -1) {
                                throw new IOException("truncated tar: " + tarFile);
                            }
                            out.write(buffer, 0, count);
                            remaining -= count;
                        }
                    } finally {
                        out.close();
                    }
                    // For example, size 1000 leaves 1000 % 512 = 488, so 24 bytes are skipped to
                    // reach offset 1024.
                    skipPadding(in, size);
                } else {
                    skipFully(in, size);
                    skipPadding(in, size);
                }
            }
        } finally {
            in.close();
        }
        // Deletion comes after the stream is closed and is reached only when extraction did not
        // throw, so a failed archive is kept.
        if (deleteTar) {
            tarFile.delete();
        }
    }

    /**
     * A single read may return fewer bytes than asked, so this loops until the buffer is full.
     * Hitting the end of the stream returns false even when the buffer was partly filled.
     */
    private static boolean readFully(InputStream in, byte[] buffer) throws IOException {
        int offset = 0;
        while (offset < buffer.length) {
            int count = in.read(buffer, offset, buffer.length - offset);
            if (count == -1) {
                return false;
            }
            offset += count;
        }
        return true;
    }

    private static void skipFully(InputStream in, long count) throws IOException {
        while (count > 0) {
            // skip may return 0 without being at the end of the stream; reading one byte tells a
            // real end, which throws, from a stalled skip, which counts one byte.
            long skipped = in.skip(count);
            if (skipped <= 0) {
                if (in.read() == -1) {
                    throw new IOException("unexpected end of tar");
                }
                skipped = 1;
            }
            count -= skipped;
        }
    }

    private static void skipPadding(InputStream in, long size) throws IOException {
        // A size that is an exact multiple of 512, including 0, has no padding.
        long rest = size % TAR_BLOCK_SIZE;
        if (rest != 0) {
            skipFully(in, TAR_BLOCK_SIZE - rest);
        }
    }

    private static boolean isZeroBlock(byte[] block) {
        for (byte b : block) {
            if (b != 0) {
                return false;
            }
        }
        return true;
    }

    private static String tarString(byte[] header, int offset, int length) {
        int end = offset;
        // Stops at the first NUL or at the end of the field, since a full-length field has no
        // terminator.
        while (end < offset + length && header[end] != 0) {
            end++;
        }
        return new String(header, offset, end - offset, UTF8);
    }

    /**
     * Octal number field, possibly padded with leading blanks or zeros and ended by a blank or NUL.
     */
    private static long tarOctal(byte[] header, int offset, int length) {
        long value = 0;
        boolean digitSeen = false;
        for (int i = offset; i < offset + length; i++) {
            byte b = header[i];
            if (b >= '0' && b <= '7') {
                // Each digit shifts the value by three bits. For example, "0000644" gives 6*64 +
                // 4*8 + 4 = 420.
                value = (value << 3) + (b - '0');
                digitSeen = true;
            } else if (digitSeen || (b != ' ' && b != 0)) {
                break;
            }
        }
        return value;
    }

    /**
     * Closes the stream, if any; a failure to close is only printed.
     */
    public static void closeQuietly(java.io.Closeable closeable) {
        // A null argument is allowed, so callers can pass streams that were never opened.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // endregion
}
