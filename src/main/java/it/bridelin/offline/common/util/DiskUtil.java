/*
 * Static file-system helpers that find a writable root folder and build tmp, archive, backup and
 * cache subfolders under it. They also unpack zip archives into those folders, read and write text
 * files and line lists, and strip unwanted characters from names. Every folder getter goes through
 * getRootDirString, which reads the "cache_dir" shared preference and, when that is unset or
 * unusable, probes several storage locations and saves the first usable one back to that
 * preference. Some readers and writers log failures and return defaults, while others throw
 * LocalizedException, some of them through checkDiskException.
 */
package it.bridelin.offline.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import it.bridelin.offline.common.R;
import it.bridelin.offline.common.list.OffLine;
import it.bridelin.offline.common.parser.ImgParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class DiskUtil {

    /**
     * The leading slash still gives a child of the parent, because File(File, String) resolves the
     * child against the parent.
     */
    public static String OFFLINE_HOMEDIR = "/OffBrowser"; // Home dir
    private static String OFFLINE_TMP = "/tmp"; // Tmp dir
    private static String OFFLINE_ARCHIVE = "/archive"; // Archive dir
    private static String OFFLINE_BACKUP = "/backup";// Backup dir

    private static boolean allowManageAllFiles = true;

    /**
     * These are removed one after another by removeReservedChars; space, dot and slash are
     * included, so the result has no extension and no path separators.
     */
    private static final String[] reservedChars = { "|", "\\", "?", "*", "<",
            "\"", ":", ">", " ", ".", "/" };

    /**
     * Accepts only ASCII digits, ASCII letters, '.', '-' and '_'; any other char, including
     * accented letters, is rejected. Callers pass a char widened to int.
     */
    public static boolean isValidChar(int c) {
        if (c >= '0' && c <= '9')
            return true;

        if (c >= 'A' && c <= 'Z')
            return true;

        if (c >= 'a' && c <= 'z')
            return true;

        return (c == '.' || c == '-' || c == '_');
    }

    /**
     * Writes a one-byte ".nomedia" file into the folder. Any failure is logged and then handed to
     * checkDiskException, which always throws, so the caller sees a LocalizedException rather than
     * a silent miss.
     */
    public static void createNoMedia(File folder) {

        File fbb = new File(folder, ".nomedia");
        Log.d("OffLine", "Create no media");
        FileOutputStream fis = null;

        try {
            fis = new FileOutputStream(fbb);
            fis.write(0);
            fis.flush();
        } catch (Exception ex) {

            Log.d("OffLine", "error writing to Disk1:" + ex.toString());
            checkDiskException(folder.getAbsolutePath(), ex);
        } finally {
            if (fis != null)
                try {
                    fis.close();
                } catch (Exception e) {
                }

        }

    }

    /**
     * Resolves the folder through WebUtil.getLocalHomeDir and empties it; any exception from
     * resolving or deleting is only logged.
     */
    public static void clearFolder(Context ctx, long id) {

        try {
            clearFolder(WebUtil.getLocalHomeDir(ctx, id));
        } catch (Exception e) {
            Log.e("OffLine", e.toString());
        }

    }

    /**
     * Deletes only the direct children. File.delete fails on a non-empty directory, so nested
     * folders with content stay in place. A missing path or a plain file is ignored.
     */
    public static void clearFolder(File dir) {

        if (dir.exists() && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                File child = new File(dir, children[i]);
                child.delete();
            }

        }
    }

    /**
     * Unpacks every entry of the zip into the shared tmp folder, after emptying that folder first.
     * This overwrites whatever a previous unzip or unzipHome left there. Errors stop the
     * extraction part-way and are only logged.
     */
    public static void unzip(Context ctx, File tfile) {

        try {
            File dir = getTmpDir(ctx);
            clearFolder(dir);

            ZipInputStream zipinputstream;
            zipinputstream = new ZipInputStream(new FileInputStream(tfile));

            byte[] buffer = new byte[2048];

            ZipEntry zipentry = zipinputstream.getNextEntry();

            while (zipentry != null) {

                File fout = new File(dir, zipentry.getName());
                // Comparing canonical paths drops entries whose names climb out of the tmp folder,
                // for example "../x", and skips them instead of writing them.
                if (!fout.getCanonicalPath().startsWith(dir.toString())) {
                    Log.w("OffLine", "Unzipping in wrong dir...");
                    zipentry = zipinputstream.getNextEntry();
                    continue;
                }

                if (zipentry.isDirectory()) {
                    fout.mkdirs();
                    zipentry = zipinputstream.getNextEntry();
                    continue;
                }
                // Parent folders are created here because the zip may list a file before, or
                // without, a directory entry for its folder.
                fout.getParentFile().mkdirs();
                FileOutputStream fileoutputstream = new FileOutputStream(fout);

                int n;
                while ((n = zipinputstream.read(buffer)) > 0) {
                    fileoutputstream.write(buffer, 0, n);
                }

                // The entry is closed before moving on, so the next getNextEntry call starts at
                // the following entry's header.
                zipinputstream.closeEntry();
                fileoutputstream.close();

                zipentry = zipinputstream.getNextEntry();

            }

            zipinputstream.close();

        } catch (Exception e) {
            Log.e("OffLine", e.toString());
        }

    }

    /**
     * Copies one named entry into the tmp folder under its own entry name. The folder is not
     * cleared first, and no parent folders are created, so a nested entry name fails unless its
     * folders already exist. A missing entry does nothing, and errors are logged after closing
     * both streams.
     */
    public static void unzipFileEntry(Context ctx, ZipFile zipFile,
                                      String resName) {
        File dir = getTmpDir(ctx);

        InputStream zipinputstream = null;
        FileOutputStream fileoutputstream = null;

        try {
            ZipEntry zipentry = zipFile.getEntry(resName);

            if (zipentry != null) {

                byte[] buffer = new byte[2048];
                zipinputstream = zipFile.getInputStream(zipentry);

                fileoutputstream = new FileOutputStream(dir.toString() + "/"
                        + zipentry.getName());

                int n;
                while ((n = zipinputstream.read(buffer)) > 0) {
                    fileoutputstream.write(buffer, 0, n);
                }

                zipinputstream.close();
                fileoutputstream.close();
            }

        } catch (Exception e) {

            Log.e("OffLine", "Error unzipping " + resName, e);
            try {
                if (zipinputstream != null)
                    zipinputstream.close();
                if (fileoutputstream != null)
                    fileoutputstream.close();
            } catch (Exception ez) {
            }
            return;
        }

    }

    /**
     * Empties the tmp folder, opens the archive and extracts only "_h_.html". On success it
     * returns the still-open ZipFile, so the caller can pull further entries with unzipFileEntry
     * and must close it. Returns null on any failure.
     */
    public static ZipFile unzipHome(Context ctx, File tfile) {

        File dir = getTmpDir(ctx);

        ZipFile zipFile = null;
        try {
            clearFolder(dir);

            zipFile = new ZipFile(tfile);

            unzipFileEntry(ctx, zipFile, "_h_.html");

        } catch (Exception e) {
            Log.e("OffLine", "error unzipping file: ", e);

            if (zipFile != null)
                try {
                    zipFile.close();
                } catch (IOException e1) {
                }
            return null;

        }

        return zipFile;

    }

    /**
     * Unpacks into a per-archive subfolder of tmp and reuses an earlier extraction when one looks
     * complete. Returns the folder's absolute path, or null if an error happens before the path is
     * known.
     */
    public static String unzipNew(Context ctx, File tfile) {

        String destDir = null;
        try {
            File dir = getTmpDir(ctx);

            // Every ".zip" occurrence is removed, not just the suffix. Example: "page.zip" gives
            // "page".
            String nname = tfile.getName().replace(".zip", "");

            String shortName = nname;
            // Names longer than 10 chars are cut to their first 12. Example: "abcdefghijklmno" (15
            // chars) gives "abcdefghijkl", so the folder is "z_abcdefghijkl_" plus the full name's
            // hashCode. The hash keeps long names with the same prefix apart.
            if (nname.length() > 10)
                shortName = nname.substring(0, Math.min(12, nname.length()));

            File nuovaDir = new File(dir, "z_" + shortName + "_" + nname.hashCode());

            int fileInTmp = 0;
            if (nuovaDir.exists() == false) {
                nuovaDir.mkdirs();
            } else {
                // Only the top-level items are counted here, and they are compared with the
                // archive's total entry count, which includes nested files and directory entries.
                fileInTmp = nuovaDir.listFiles().length;
            }

            ZipFile zipFile = new ZipFile(tfile);
            int zipEntries = zipFile.size();
            zipFile.close();
            destDir = nuovaDir.getAbsolutePath();
            // When the folder already holds at least as many items as the zip has entries,
            // extraction is skipped. Example: a 3-entry zip whose folder already holds 3 files
            // returns at once.
            if (fileInTmp >= zipEntries)
                return destDir;
            Log.d("OffLine", "Unzip...");

            ZipInputStream zipinputstream;
            zipinputstream = new ZipInputStream(new FileInputStream(tfile));

            byte[] buffer = new byte[2048];

            ZipEntry zipentry = zipinputstream.getNextEntry();

            while (zipentry != null) {

                File fout = new File(nuovaDir, zipentry.getName());
                // The canonical-path check is the same as in unzip: entries resolving outside the
                // target folder are skipped.
                if (!fout.getCanonicalPath().startsWith(nuovaDir.toString())) {
                    Log.w("OffLine", "Unzipping in wrong dir...");
                    zipentry = zipinputstream.getNextEntry();
                    continue;
                }

                if (zipentry.isDirectory()) {
                    fout.mkdirs();
                    zipentry = zipinputstream.getNextEntry();
                    continue;
                }
                fout.getParentFile().mkdirs();
                FileOutputStream fileoutputstream = new FileOutputStream(fout);

                int n;
                while ((n = zipinputstream.read(buffer)) > 0) {
                    fileoutputstream.write(buffer, 0, n);
                }

                zipinputstream.closeEntry();
                fileoutputstream.close();

                zipentry = zipinputstream.getNextEntry();

            }

            zipinputstream.close();
            return destDir;

        } catch (Exception e) {
            Log.e("OffLine", e.toString());
        }

        return destDir;
    }

    /**
     * Writes each element's toString() on its own line using FileWriter's default charset.
     * leggiElencodaFile reads the result back one element per line. Errors are only logged.
     */
    public static void scriviElencoSuFile(File file, Collection elenco) {

        BufferedWriter writer = null;

        try {
            writer = new BufferedWriter(new FileWriter(file));

            for (Iterator it = elenco.iterator(); it.hasNext();) {
                writer.write(it.next().toString() + "\n");
            }

            writer.flush();

        } catch (Exception ex) {

            Log.e("OffLine", "error writing list to disk:" + ex.toString());

        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception e) {
                }
            }
        }

    }

    /**
     * Returns the "cache" subfolder of the root, creating it when absent. Like the other folder
     * getters, each call re-resolves the root through getRootDirString.
     */
    public static File getRootCache(Context ctx) {
        File tmp = null;

        String rootCacheDir = getRootDirString(ctx);
        tmp = new File(rootCacheDir, "/cache/");
        if (tmp.exists() == false) {
            tmp.mkdirs();
        }

        return tmp;
    }

    /**
     * The tmp folder is shared by unzip, unzipHome, unzipFileEntry and unzipNew. The first two
     * empty it before writing.
     */
    public static File getTmpDir(Context ctx) {
        File rootDir = new File(getRootDirString(ctx));
        File dir = new File(rootDir, OFFLINE_TMP);
        if (!dir.exists())
            dir.mkdirs();
        return dir;
    }

    public static File getBackuprDir(Context ctx) {
        File rootDir = new File(getRootDirString(ctx));
        File dir = new File(rootDir, OFFLINE_BACKUP);
        if (!dir.exists())
            dir.mkdirs();
        return dir;
    }

    public static File getArchiveDir(Context ctx) {
        File rootDir = new File(getRootDirString(ctx));
        File dir = new File(rootDir, OFFLINE_ARCHIVE);
        if (!dir.exists())
            dir.mkdirs();
        return dir;
    }

    /**
     * Returns a writable root path or throws LocalizedException. A saved "cache_dir" value is used
     * if it exists and can be written, with one attempt to create it first. Otherwise it tries, in
     * order: public Downloads/OffBrowser (only before Android R or when isAllowManageAllFiles is
     * true); OffBrowser under the app's external files folder; the first writable entry of
     * getExternalFilesDirs; and finally the internal files folder. The chosen path is saved so
     * later calls skip the probing.
     */
    public static String getRootDirString(Context ctx) {

        File tmpDir = null;
        // Cached
        String rootDir = getSharedPreferenceValue(ctx, "cache_dir", null);
        if (!Formatta.isEmpty(rootDir)) {
            tmpDir = new File(rootDir);
            if (!tmpDir.exists() || !tmpDir.canWrite()) {
                tmpDir.mkdirs();
                Log.d("OffLine", "creating root folder (rootDirCache): " + rootDir);
                if (!tmpDir.exists() || !tmpDir.canWrite()) {
                    Log.d("OffLine", "NOT VALID folder");
                    rootDir = null;
                }
            }

        } else {
            Log.d("OffLine", "RootdirFolder is empty, trying to setup...");
        }

        if (Formatta.isEmpty(rootDir)) {

            // isAllowManageAllFiles as shown returns false, so on Android R and later this step is
            // skipped and the app-specific folders are tried instead.
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.R) || isAllowManageAllFiles()) {
                Log.d("OffLine", "   try getExternalStoragePublicDirectory DIRECTORY_DOWNLOADS");
                tmpDir = Environment
                        .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                tmpDir = new File(tmpDir, OFFLINE_HOMEDIR);
                Log.d("OffLine",
                        "New Root dir (getExternalStoragePublicDirector): " + tmpDir.getAbsolutePath());
                if (tmpDir.exists() == false) {
                    Log.d("OffLine", "Make new Root dir: ");
                    tmpDir.mkdirs();
                }

            }

            if (tmpDir == null || !tmpDir.exists() || !tmpDir.canWrite()) {
                Log.d("OffLine", "   try getExternalFilesDir");
                tmpDir = ctx.getExternalFilesDir(null);
                tmpDir = new File(tmpDir, OFFLINE_HOMEDIR);
                Log.d("OffLine", "External dir (ctx.getExternalFilesDir): " + tmpDir.getAbsolutePath());

                if (tmpDir.exists() == false) {
                    Log.d("OffLine", "Make Ext dir");
                    tmpDir.mkdirs();
                }

            }

            if (!tmpDir.exists() || !tmpDir.canWrite()) {
                Log.d("OffLine", "   try getExternalFilesDirs");
                try {
                    File[] externalFs = ctx.getExternalFilesDirs(null);
                    for (File f : externalFs) {
                        // getExternalFilesDirs may contain null for storage that is not available,
                        // so those entries are skipped.
                        if (f == null) continue;
                        Log.d("OffLine", "Try external: " + f.getAbsolutePath());
                        if (f.canWrite()) {
                            tmpDir = f;
                            break;
                        }
                    }

                } catch (Exception e) {
                    Log.e("OffLine", "Error: " + e.toString());
                }

            }

            if (!tmpDir.exists() || !tmpDir.canWrite()) {
                Log.d("OffLine", "Use internal dir (ctx.getFilesDir())");
                tmpDir = ctx.getFilesDir();
            }

            rootDir = tmpDir.getAbsolutePath();
            setSharedPreferenceValue(ctx, "cache_dir", rootDir);

        }

        // The value is checked again even after probing, because the internal files folder is used
        // without testing whether it can be written.
        tmpDir = new File(rootDir);
        if (!tmpDir.exists() || !tmpDir.canWrite()) {
            throw new LocalizedException(R.string.error_unable_to_write, rootDir, false);
        }

        return rootDir;
    }

    public static void setAllowManageAllFiles(boolean allowManageAllFiles) {
        DiskUtil.allowManageAllFiles = allowManageAllFiles;
    }

    /**
     * Checks only whether the preference holds a value; the folder itself is not examined.
     */
    public static boolean isRootDirEmpty(Context ctx)  {

        String rootDir = getSharedPreferenceValue(ctx, "cache_dir", null);
       return Formatta.isEmpty(rootDir);
    }

    public static boolean isAvailable(Context ctx)  {
        return true;
    }

    /**
     * True when no root is saved or the saved path contains "/Download/". The public
     * Downloads/OffBrowser fallback normally produces such a path.
     */
    public static boolean isRootInDownloadOrNull(Context ctx)  {

        String rootDir = getSharedPreferenceValue(ctx, "cache_dir", null);
        return Formatta.isEmpty(rootDir) || rootDir.contains("/Download/");
    }

    /**
     * An empty or null value is stored as is, so the next getRootDirString call probes again. A
     * non-empty path is saved only if it already exists and can be written, otherwise false is
     * returned and the preference is left unchanged.
     */
    public static boolean setRootDirString(Context ctx, String value) {
        if (!Formatta.isEmpty(value)) {
            File tmpDir = new File(value);
            if (!tmpDir.exists() || !tmpDir.canWrite())
                return false;
        }

        setSharedPreferenceValue(ctx, "cache_dir", value);
        return true;
    }

    /**
     * Deletes each reserved character and then keeps at most the first 200 chars; null is returned
     * as null. Example: "my page.v2/x" becomes "mypagev2x".
     */
    public static String removeReservedChars(String str) {
        if (str == null)
            return str;
        int i = 0;
        String encodedStr = str;
        while (i < reservedChars.length) {
            encodedStr = encodedStr.replace(reservedChars[i], "");
            i++;
        }
        if (encodedStr.length() > 200) {
            encodedStr = encodedStr.substring(0, 200);
        }
        return encodedStr;
    }

    /**
     * True only when the URL's file part starts with 'f', has no '?', and its second char is '-'
     * or a digit from '1' to '8'. The strict comparisons exclude '0' and '9'. Example: "f-10" and
     * "f3" pass, "f9" and "f0" fail.
     */
    public static boolean isUrlFile(URL url) {
        String tmp;
        if (url == null)
            return false;
        tmp = url.getFile();

        if (tmp.startsWith("f") && tmp.contains("?") == false) {
            char c = tmp.charAt(1);
            return (c == '-') || (c > '0' && c < '9');
        }
        return false;
    }

    /**
     * Reads a zip entry as text with the platform default charset. Returns an empty string when
     * the entry is missing or the archive cannot be read, and what was read so far if reading
     * stops part-way. The ZipFile is always closed.
     */
    public static String readZipEntry(String zipFileName, String resName) {

        ZipFile zipFile = null;

        StringBuffer results = new StringBuffer();

        try {
            zipFile = new ZipFile(new File(zipFileName));

            ZipEntry zipentry = zipFile.getEntry(resName);

            if (zipentry != null) {

                InputStream zipinputstream = zipFile.getInputStream(zipentry);

                InputStreamReader reader = new InputStreamReader(zipinputstream);
                char[] b = new char[1024];
                int read = 0;

                while ((read = reader.read(b, 0, 1024)) != -1) {
                    results.append(b, 0, read);
                }
            }
        } catch (IOException e) {
            Log.e("OffLine", "error unzipping file: ", e);

        } finally {
            if (zipFile != null)
                try {
                    zipFile.close();
                } catch (IOException e) {
                }
        }

        return results.toString();

    }

    /**
     * Picks the encoding for the parser's output. When the declared charset is UTF-8 but the page
     * meta says ISO-8859-1, the meta wins. Example: declared "UTF-8", meta "iso-8859-1" writes
     * ISO-8859-1 bytes. Declared "windows-1252" with meta "Windows-1252" matches but is neither
     * utf-8 nor iso-8859-1, so UTF-16 with a byte-order mark is written instead.
     */
    public static void scriviSuFile(File file, ImgParser p) {

        FileOutputStream fis = null;
        try {
            String tmpStr = p.getOutput();
            String charset = p.getCharset();
            String charsetMeta = p.getMetaCharset();
            if (charset.toUpperCase().equals("UTF-8")) {
                if (charsetMeta.toUpperCase().equals("ISO-8859-1"))
                    charset = charsetMeta;
            }
            charset = charset.toLowerCase();
            if (charset.equals(charsetMeta.toLowerCase())
                    && !(charset.equals("utf-8") || charset.equals("iso-8859-1"))) {
                byte[] filekeyBytes = tmpStr.getBytes("UTF-16");
                fis = new FileOutputStream(file);
                fis.write(filekeyBytes);
                fis.flush();
            } else {
                byte[] filekeyBytes = tmpStr.getBytes(charset);
                fis = new FileOutputStream(file);
                fis.write(filekeyBytes);
                fis.flush();
            }

        } catch (Exception ex) {

            // checkDiskException always throws, so write failures reach the caller as
            // LocalizedException.
            checkDiskException(file.getParentFile().getAbsolutePath(), ex);

        } finally {
            if (fis != null)
                try {
                    fis.close();
                } catch (Exception e) {
                }

        }
    }

    /**
     * Returns one element per line in file order, with line terminators removed. On any error the
     * lines read so far, possibly none, are returned and the error is logged.
     */
    public static ArrayList<String> leggiElencodaFile(File file) {

        ArrayList<String> elenco = new ArrayList<>();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));

            String lineStr = "";

            while ((lineStr = reader.readLine()) != null) {
                elenco.add(lineStr);
            }

        } catch (Exception ex) {
            Log.e("OffLine", "error reading list from disk:" + ex.toString());

        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                }
            }
        }

        return elenco;
    }

    /**
     * Decodes the file as UTF-8 and appends "\n" after every line, including the last. A file
     * without a final newline therefore gains one, and "\r\n" endings become "\n". Read errors are
     * rethrown as LocalizedException.
     */
    public static String leggiFile(File file) {

        StringBuffer buffer = new StringBuffer();
        BufferedReader breader = null;
        try {
            final InputStream is = new FileInputStream(file);

            breader = new BufferedReader(new InputStreamReader(is, "UTF-8"));

            String lineStr = "";
            while ((lineStr = breader.readLine()) != null) {
                buffer.append(lineStr).append("\n");

            }

        } catch (Exception ex) {
            Log.e("OffLine", "error reading from Disk:" + ex.toString());
            throw new LocalizedException(R.string.error_generic, ex);
        } finally {

            if (breader != null) {
                try {
                    breader.close();
                } catch (Exception e) {
                }
            }
        }

        return buffer.toString();
    }

    /**
     * Replaces the file with the UTF-8 bytes of the content. Errors are rethrown as
     * LocalizedException. A null content throws a NullPointerException, which is turned into the
     * same exception.
     */
    public static void scriviSuFile(File file, String contenuto) {

        FileOutputStream fis = null;
        try {
            byte[] filekeyBytes = contenuto.getBytes("UTF-8");

            fis = new FileOutputStream(file);
            fis.write(filekeyBytes);
            fis.flush();

        } catch (Exception ex) {

            Log.e("OffLine", "error writing to Disk3:" + ex.toString());
            throw new LocalizedException(R.string.error_generic, ex);
        } finally {
            if (fis != null)
                try {
                    fis.close();
                } catch (Exception e) {
                }
        }

    }

    /**
     * Keeps only chars accepted by isValidChar, so unlike removeReservedChars the dot survives.
     * Returns the same String instance when nothing was dropped. Example: "a b!c.txt" becomes
     * "abc.txt".
     */
    public static String pulisciSpeciali(String uname) {
        char c;

        StringBuffer quote_free = new StringBuffer(uname.length());
        boolean removed = false;
        int i = 0;
        while (i < uname.length()) {
            c = uname.charAt(i);
            if (!isValidChar(c)) {
                removed = true;
                i++;
            } else {
                quote_free.append((char) c);
                i++;
            }
        }

        if (removed)
            return quote_free.toString();
        return uname;

    }

    /**
     * Always throws. A message containing "Permission denied" becomes an unable-to-write error
     * naming the folder; anything else becomes a generic error wrapping the cause.
     */
    private static void checkDiskException(String directory, Exception ex) {

        String excpttsgs = ex.toString();
        Log.e("OffLine", "error writing to Disk2:" + excpttsgs );

        if (excpttsgs!=null && excpttsgs.contains("Permission denied")) {

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            {
                Environment.isExternalStorageManager();
            }

            throw new LocalizedException(R.string.error_unable_to_write, directory, false);
        }

        throw new LocalizedException(R.string.error_generic, ex);

    }

    public static boolean getSharedPreferenceBoolValue(Context ctx, String key, boolean defaultValue) {

        SharedPreferences settings = ctx.getSharedPreferences(
                OffLine.SHARED_PREF_NAME, 0);
        if(settings==null) return defaultValue;

        return settings.getBoolean(key, defaultValue);
    }

    /**
     * The value is stored as a string and parsed here, so a non-numeric stored value throws
     * NumberFormatException. When the key is missing, the default goes through its string form and
     * back.
     */
    public static int getSharedPreferenceIntValue(Context ctx, String key, int defaultValue) {

        SharedPreferences settings = ctx.getSharedPreferences(
                OffLine.SHARED_PREF_NAME, 0);
        if(settings==null) return defaultValue;

        return Integer.parseInt(settings.getString(key,""+ defaultValue));
    }

    public static String getSharedPreferenceValue(Context ctx, String key, String defaultValue) {

        SharedPreferences settings = ctx.getSharedPreferences(
                OffLine.SHARED_PREF_NAME, 0);
        if(settings==null) return defaultValue;

        return settings.getString(key, defaultValue);
    }

    /**
     * commit() writes synchronously, so a following getSharedPreferenceValue, for example inside
     * getRootDirString, sees the new value.
     */
    public static void setSharedPreferenceValue(Context ctx, String key, String value) {

        SharedPreferences settings = ctx.getSharedPreferences(
                OffLine.SHARED_PREF_NAME, 0);

        SharedPreferences.Editor preferencesEditor = settings.edit();
        preferencesEditor.putString(key, value);
        preferencesEditor.commit();
    }

    /**
     * A null path gives false instead of reaching the File constructor.
     */
    public static boolean existFile(String filepath) {

        if (filepath == null)
            return false;
        File file = new File(filepath);

        return file.exists();
    }

    public static boolean isAllowManageAllFiles() {
        return false;
    }
}
