/*
 * Manages the app's on-disk storage: it picks and remembers a writable root folder, derives
 * backup, tmp and cache subfolders from it, reads and writes text and page content, and extracts
 * zip archives under the tmp folder. getRootDir is the hub. Every folder helper calls it, and it
 * stores its choice in the shared preferences under "cache_dir" through putPrefString, so later
 * calls reuse that folder until setRootDir changes it. Write failures become LocalizedException
 * values, mostly through handleDiskError, while list reads, list writes and unzipping only log
 * their errors.
 */
package offline.net;

import app.download.StringIds;
import app.offline.page.PageRewriter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import it.bridelin.offline.common.list.OffLine;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public abstract class FileUtils {
  public static String rootFolderName = "/OffBrowser";
  private static String backupFolderName = "/backup";
  private static String tmpFolderName = "/tmp";
  private static boolean enabled = true;

  private final static String[] illegalChars = {"|","\\","?","*","<","\"",":",">"," ",".","/"};
  /**
   * Always throws. A message containing "Permission denied" becomes invalidFolder with path as a
   * format argument, not appended. Anything else becomes diskError carrying the cause's message.
   */
  private static void handleDiskError(String path, Exception e) {
    // Concatenating with an empty string means msg is never null; whether the exception text
    // contains "Permission denied" decides which of the two exceptions is thrown.
    String msg = ""+e.toString();
    Log.e("OffLine","error writing to Disk2:"+msg);
    // if unmount or disk error, distinguish these message
    if (msg != null && msg.contains("Permission denied")) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        Environment.isExternalStorageManager();
      }

      throw new LocalizedException(StringIds.invalidFolder, path, false);
    }
    throw new LocalizedException(StringIds.diskError,e);
  }
  /**
   * Empties the folder that NetworkUtil.getItemDir returns for the item. Any exception thrown
   * while resolving or deleting is logged and swallowed, so callers never see it.
   */
  public static void clearCache(Context ctx, long itemId) {
     try {
       // clear files in storage
       File f = NetworkUtil.getItemDir(ctx, itemId);
       deleteChildren(f);
     }
     catch(Exception e) {
       Log.e("OffLine", e.toString());
     }
  }
  /**
   * Removes only the direct entries of f. File.delete returns false for a subdirectory that still
   * has content, and that result is ignored, so such a subdirectory stays. A missing f or a plain
   * file is left untouched.
   */
  public static void deleteChildren(File f) {
    if (f.exists() && f.isDirectory()) {
      String[] names =  f.list();
      for (int k=0;k<names.length;k++) {
        new File(f,names[k]).delete();
      }
    }
  }
  /**
   * Writes a one-byte ".nomedia" marker into f, the Android convention that keeps the media
   * scanner from indexing the folder. A write failure goes to handleDiskError with the folder
   * path, so it surfaces as invalidFolder or diskError; close errors are ignored.
   */
  public static void createNoMediaFile(File f) {
    File noMediaFile = new File(f,".nomedia");
    Log.d("OffLine","Create no media");
    FileOutputStream fos=null;
    try {
      try {
        fos = new FileOutputStream(noMediaFile);
        fos.write(0);
        fos.flush();
      } catch (Exception e) {
        Log.d("OffLine","error writing to Disk1:"+e.toString());
        handleDiskError(f.getAbsolutePath(), e);
      }
    } finally {
      if (fos != null) {
        try {
          fos.close();
        } catch (Exception ee) {}
      }
    }
  }
  public static boolean fileExists(String fileName) {
    if (fileName != null) {
      return new File(fileName).exists();
    }
    return false;
  }
  /**
   * The leading slash in backupFolderName does not make it absolute, because File(parent, child)
   * joins it under the root and gives <root>/backup. The mkdirs result is not checked, and
   * getRootDir may throw invalidFolder.
   */
  public static File getBackupDir(Context ctx) {
    String rt = FileUtils.getRootDir(ctx);
    File r = new File(rt);
    File root = new File(r,backupFolderName);
    if (!root.exists()) {
      root.mkdirs();
    }
    return root;
  }
  public static File getCacheDir(Context ctx) {
    String strRoot = FileUtils.getRootDir(ctx);
    // Same pattern as getBackupDir, giving <root>/cache; it inherits any invalidFolder exception
    // from getRootDir.
    File cacheDir = new File(strRoot, "/cache/");
    if (!cacheDir.exists()) {
      cacheDir.mkdirs();
    }
    return cacheDir;
  }

  /**
   * Returns the stored root if it is writable or can be created. Otherwise it searches, in order:
   * Downloads/OffBrowser, the app's external files dir plus /OffBrowser, the first writable entry
   * of getExternalFilesDirs (used as is, without /OffBrowser), and finally the internal files dir.
   * It then saves the winner under "cache_dir".
   */
  public static String getRootDir(Context ctx) {
    String strRoot = FileUtils.getPrefString(ctx,"cache_dir", null);
    File root=null;

    if (StringUtils.isBlank(strRoot)) {
      Log.d("OffLine","RootdirFolder is empty, trying to setup...");
    }
    else {
      root = new File(strRoot);
      // A stored path that has vanished is recreated once. If it is still missing or read-only,
      // strRoot is cleared, so the search below runs and overwrites the stored value.
      if (root==null || !root.exists() || !root.canWrite()) {
        root.mkdirs();
        Log.d("OffLine","creating root folder (rootDirCache): "+strRoot);
        if (root==null || !root.exists() || !root.canWrite()) {
          Log.d("OffLine","NOT VALID folder");
          strRoot=null;
        }
      }
    }

    if (StringUtils.isBlank(strRoot)) {
      // allowPublicDownloads returns false, so the public Downloads folder is tried only below
      // Android 11 (API 30).
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || FileUtils.allowPublicDownloads()) {
        Log.d("OffLine","   try getExternalStoragePublicDirectory DIRECTORY_DOWNLOADS");
        File downloadsFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        root = new File(downloadsFolder, rootFolderName);
        Log.d("OffLine","New Root dir (getExternalStoragePublicDirector): "+root.getAbsolutePath());
        if (!root.exists()) {
          Log.d("OffLine","Make new Root dir: ");
          root.mkdirs();
        }
      }
      if ((root == null) || !root.exists() || !root.canWrite()) {
        Log.d("OffLine", "   try getExternalFilesDir");
        root = ctx.getExternalFilesDir(null);
        File r = new File(root, rootFolderName);
        root = r;
        Log.d("OffLine","External dir (ctx.getExternalFilesDir): "+root.getAbsolutePath());
        if (!root.exists()) {
          Log.d("OffLine","Make Ext dir");
          root.mkdirs();
        }
      }
      // Each fallback runs only when the previous candidate is missing or not writable. Here only
      // canWrite is checked, so the first writable volume wins.
      if (root==null || !root.exists() || !root.canWrite()) {
        Log.d("OffLine", "   try getExternalFilesDirs");
        try {
          File[] roots = ctx.getExternalFilesDirs(null);
          for (File rr : roots) {
            if (rr != null) {
              Log.d("OffLine", "Try external: "+rr.getAbsolutePath());
              if (rr.canWrite()) {
                root = rr;
                break;
              }
            }
          }
        } catch (Exception e) {
          Log.e("OffLine", "Error: "+e.toString());
        }
      }
      if (root==null || !root.exists() || !root.canWrite()) {
        Log.d("OffLine", "Use internal dir (ctx.getFilesDir())");
        // The internal files dir is the last resort and is taken without further checks; the final
        // test below still throws invalidFolder if it is unusable.
        root = ctx.getFilesDir();
      }
      strRoot = root.getAbsolutePath();
      FileUtils.putPrefString(ctx, "cache_dir", strRoot);
    }
    File ff = new File(strRoot);
    // This test applies to both the stored and the newly chosen path. Callers therefore get either
    // an existing writable folder or a LocalizedException that carries the path as a format
    // argument.
    if (!ff.exists() || !ff.canWrite()) {
      throw new LocalizedException(StringIds.invalidFolder, strRoot, false);
    }

    return strRoot;
  }
  public static boolean getPrefBoolean(Context ctx, String preferenceKey, boolean defaultValue) {
    SharedPreferences sharedPreferences = ctx.getSharedPreferences(OffLine.prefsName, Context.MODE_PRIVATE);
    if (sharedPreferences == null)
      return defaultValue;
    else
      return sharedPreferences.getBoolean(preferenceKey, defaultValue);
  }
  /**
   * The value is stored as a string and parsed. A missing key yields defaultValue through its
   * string form, while a non-numeric stored value throws NumberFormatException.
   */
  public static int getPrefInt(Context ctx, String preferenceKey, int defaultValue) {
    SharedPreferences sharedPreferences = ctx.getSharedPreferences(OffLine.prefsName, Context.MODE_PRIVATE);
    if (sharedPreferences == null)
      return defaultValue;
    else {
        return Integer.parseInt(sharedPreferences.getString(preferenceKey, ""+defaultValue));
    }
  }
  public static String getPrefString(Context ctx, String preferenceKey, String defaultValue) {
    SharedPreferences sharedPreferences = ctx.getSharedPreferences(OffLine.prefsName, Context.MODE_PRIVATE);
    if (sharedPreferences == null)
      return defaultValue;
    else {
      return sharedPreferences.getString(preferenceKey, defaultValue);
    }
  }
  /**
   * Scratch area for both unzip methods; unzipToTmp deletes its direct entries before each
   * extraction.
   */
  public static File getTmpDir(Context ctx) {
    File r = new File(getRootDir(ctx));
    File root = new File(r,tmpFolderName);
    if (!root.exists()) {
      root.mkdirs();
    }
    return root;
  }
  /**
   * Reports storage permission as granted without asking the platform.
   */
  public static boolean hasStoragePermission(Context ctx) {
      return true;
  }
  public static boolean allowPublicDownloads() {
    return false;
  }
  /**
   * Accepts only ASCII digits, ASCII letters and '.', '-', '_'. Every other code, including
   * accented letters and spaces, counts as unsafe.
   */
  public static boolean isSafeChar(int c) {
    return ((c >= '0') && (c <= '9')) ||
        ((c >= 'A') && (c <= 'Z')) ||
        ((c >= 'a') && (c <= 'z')) ||
        (c == '.') || (c == '-') || (c == '_');
  }

   /**
    * Reads with FileReader, so the platform default charset applies (UTF-8 on Android). On any
    * error it logs and returns the lines read so far, possibly an empty list, instead of throwing.
    */
   public static ArrayList readLines(File file) {
    ArrayList lines = new ArrayList();
    BufferedReader br = null;
    try {
      br = new BufferedReader(new FileReader(file));
      String line;
      while ((line = br.readLine()) != null) {
        lines.add(line);
      }
    } catch (Exception e) {
      Log.e("OffLine", "error reading list from disk:" + e.toString());
    } finally {
      if (br != null) {
        try {
          br.close();
        } catch (Exception e) {}
      }
    }
    return lines;
  }
  /**
   * Decodes as UTF-8 and appends "\n" after every line, the last one included. CRLF endings
   * therefore become LF, and a file with no trailing newline gains one; e.g. "a\r\nb" yields
   * "a\nb\n". Errors become diskError.
   */
  public static String readFileText(File file) {
    StringBuffer sb = new StringBuffer();
    BufferedReader br = null;
    try {
      String line;
      br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
      while ((line = br.readLine()) != null) {
        sb.append(line);
        sb.append("\n");
      }
    } catch (Exception e) {
      Log.e("OffLine", "error reading from Disk:" + e.toString());
      throw new LocalizedException(StringIds.diskError, e);
    } finally {
      if (br != null) {
        try {
          br.close();
        } catch (Exception e) {}
      }
    }
    return sb.toString();
  }

  /**
   * Drops, rather than replaces, each character that isSafeChar rejects; e.g. "My Page?.html"
   * becomes "MyPage.html". It returns the same instance when nothing is removed. name must not be
   * null, and a name made only of unsafe characters yields an empty string.
   */
  public static String sanitizeName(String name) {
    StringBuffer buf = new StringBuffer(name.length());
    boolean changed = false;
    for (int i = 0; i < name.length(); i++) {
      char c = name.charAt(i);
      if (isSafeChar(c)) {
        buf.append((char) c);
      } else {
        changed = true;
      }
    }
    if (changed)
      return buf.toString();
    else
      return name;
  }
  /**
   * Overwrites the file with each element's toString followed by "\n", in the default charset.
   * Errors are only logged, so a failed write can leave a partial file without the caller being
   * told.
   */
  public static void writeLines(File file, Collection lines) {
    BufferedWriter bw = null;
    try {
      bw = new BufferedWriter(new FileWriter(file));
      for (Iterator it = lines.iterator(); it.hasNext(); ) {
        bw.write(it.next().toString() + "\n");
      }
      bw.flush();
    } catch (Exception e) {
      Log.e("OffLine", "error writing list to disk:" + e.toString());
    } finally {
      if (bw != null) {
        try {
          bw.close();
        } catch (Exception e) {}
      }
    }
  }

  /**
   * Picks the byte encoding from the rewriter's two charsets: the declared charset, replaced in
   * the two cases below. Any failure, including a null charset or an unsupported name, goes
   * through handleDiskError with the parent folder's path.
   */
  public static void writeContent(File f, PageRewriter buffer) {
    FileOutputStream fos=null;
    try {
      String s = buffer.getContent();
      String enc = buffer.getCharset();
      String enc2 = buffer.getMetaCharset();
      // UTF-8 declared but ISO-8859-1 as second charset: use ISO-8859-1
      if (enc.toUpperCase().equals("UTF-8") && enc2.toUpperCase().equals("ISO-8859-1")) {
        enc = enc2;
      }
      String enc2Lc = enc.toLowerCase();
      // After that swap, enc equals enc2 ("ISO-8859-1"), which is excluded here, so it stays. Both
      // set to "Shift_JIS" gives UTF-16. Differing charsets keep the first one; e.g.
      // "windows-1252" with meta "UTF-8" stays windows-1252.
      if (enc2Lc.equals(enc2.toLowerCase()) && !enc2Lc.equals("utf-8") && !enc2Lc.equals("iso-8859-1")) {
        // same other charset on both sides: force UTF-16
        enc = "UTF-16";
      }
      // String.getBytes silently substitutes characters the charset cannot map; an unknown charset
      // name throws UnsupportedEncodingException, which goes to handleDiskError.
      byte[] bb = s.getBytes(enc);
      fos = new FileOutputStream(f);
      fos.write(bb);
      fos.flush();
    } catch (Exception e) {
      handleDiskError(f.getParentFile().getAbsolutePath(), e);
    } finally {
      if (fos != null) {
        try {
          fos.close();
        } catch (Exception ee) {}
      }
    }

  }

  /**
   * Always writes UTF-8 and overwrites f. Unlike writeContent, it throws diskError directly, so a
   * permission failure is not reported as invalidFolder.
   */
  public static void writeText(File f, String txt) {
    FileOutputStream fos=null;
    try {
      byte[] bb = txt.getBytes("UTF-8");
      fos = new FileOutputStream(f);
      fos.write(bb);
      fos.flush();
    } catch (Exception e) {
      Log.e("OffLine","error writing to Disk3:"+e.toString());
      throw new LocalizedException(StringIds.diskError, e);
    } finally {
      if (fos != null) {
        try {
          fos.close();
        } catch (Exception ee) {}
      }
    }
  }

  public static void setEnabled(boolean b) {
    FileUtils.enabled = b;
  }

  /**
   * A non-blank path must already exist and be writable; otherwise false is returned and nothing
   * is stored. A blank or null path is stored as is, which makes the next getRootDir call run its
   * fallback search and store the result.
   */
  public static boolean setRootDir(Context ctx, String strRoot) {
   if (!StringUtils.isBlank(strRoot)) {
     File root = new File(strRoot);
     if (!root.exists() || !root.canWrite()) {
       return false;
     }
   }
   FileUtils.putPrefString(ctx, "cache_dir", strRoot);
   return true;
}

  /**
   * Stores a string value under 'key' in the app's SharedPreferences
   */
  public static void putPrefString(Context ctx, String key, String s) {
    SharedPreferences preferences = ctx.getSharedPreferences(OffLine.prefsName, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = preferences.edit();
    editor.putString(key, s);
    // commit writes synchronously; its success flag is ignored.
    editor.commit();
  }

  /**
   * Extracts every entry of zip into the tmp folder after deleting the folder's direct entries.
   * Entries are read in sequence from the stream and copied through a 2 KB buffer. Errors are only
   * logged, leaving whatever was extracted so far.
   */
  public static void unzipToTmp(Context ctx, File zip) {
      try {
        File tmpFolder = getTmpDir(ctx);
        deleteChildren(tmpFolder);

        ZipInputStream zis = new ZipInputStream(new FileInputStream(zip));
        //get the zipped file list entry
        ZipEntry ze = zis.getNextEntry();
        byte[] buffer = new byte[2048];
        while(ze!=null){
    	   String fileName = ze.getName();
           File newFile = new File(tmpFolder, fileName);
           // avoid hierarchy fuzzing
           if (!newFile.getCanonicalPath().startsWith(tmpFolder.toString())) {
             Log.w("OffLine", "Unzipping in wrong dir...");
           } else if (ze.isDirectory()) {
            newFile.mkdirs();
           } else {
            // Parent folders are created because an archive may list a file before its directory
            // entry, or with no directory entry at all.
            newFile.getParentFile().mkdirs();
            FileOutputStream fos = new FileOutputStream(newFile);

            int len;
            while ((len = zis.read(buffer)) > 0) {
              fos.write(buffer, 0, len);
            }

            zis.closeEntry();
            fos.close();
           }   
           ze = zis.getNextEntry();
        }
        zis.close();
      }
      catch(Exception e){
        Log.e("OffLine",e.toString());
      }
  }

  /**
   * Same as unzipToTmp, but returns the exact folder
   *
   * @param ctx
   * @param zip
   * @return
   */
  public static String unzipToFolder(Context ctx, File zip) {
    // Returns null only if a failure happens before the folder is resolved. After that it returns
    // the folder path even when extraction fails partway, since errors are only logged.
    String path = null;
    try {
      File tmpFolder = getTmpDir(ctx);
      // The folder name is "z_", then the first 12 chars of the name without ".zip", then "_" and
      // the hashCode of the full base name (possibly negative). E.g. "holiday_pictures.zip" gives
      // "z_holiday_pict_" plus the hash, so archives sharing a 12-char prefix still get distinct
      // folders.
      String baseName = zip.getName().replace(".zip","");
      String fname = baseName;
      if (fname.length() > 12) {
         fname = fname.substring(0, 12);
      }
      fname = "z_"+fname+"_"+baseName.hashCode();
      File folder = new File(tmpFolder,fname);
      int entries = 0;

      if (!folder.exists()) {
        folder.mkdirs();
      }
      else {
        File[] ff = folder.listFiles();
        entries = ff.length;
      }
      ZipFile zipFile = new ZipFile(zip);
      int checkEntries = zipFile.size();
      zipFile.close();
      path = folder.getAbsolutePath();
      // The zip is extracted again only when the folder's top-level item count is below
      // ZipFile.size(). That size counts every entry, including nested files and directory
      // entries.
      if (entries >= checkEntries) {
        return path;
      }
      Log.d("OffLine","Unzip...");
      ZipInputStream zis = new ZipInputStream(new FileInputStream(zip));

      ZipEntry ze = zis.getNextEntry();
      byte[] buffer = new byte[2048];
      while(ze!=null){
        String fileName = ze.getName();
        File newFile = new File(folder, fileName);
        // avoid hierarchy fuzzing
        if (!newFile.getCanonicalPath().startsWith(folder.toString())) {
          Log.w("OffLine", "Unzipping in wrong dir...");
        } else if (ze.isDirectory()) {
          newFile.mkdirs();
        } else {
          newFile.getParentFile().mkdirs();
          FileOutputStream fos = new FileOutputStream(newFile);

          int len;
          while ((len = zis.read(buffer)) > 0) {
            fos.write(buffer, 0, len);
          }

          zis.closeEntry();
          fos.close();
        }
        ze = zis.getNextEntry();
      }
      zis.close();
      }
      catch(Exception e){
        Log.e("OffLine",e.toString());
      }
    return path;
  }

}
