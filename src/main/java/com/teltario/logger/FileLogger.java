/*
 * Appends timestamped lines to a text log and rotates it through three numbered slots, prefix_1 to
 * prefix_3, each a .txt that is later compressed into a .zip of the same number. init must run
 * first: it sets the directory, prefix, current file and slot index, and turns logging on.
 * writeLog and collectLogFiles then share that static state and are synchronized on the class,
 * while init and disable are not. When the text file passes sizeLimit, writeLog zips it, deletes
 * it and moves to the next slot. collectLogFiles zips the text file on demand and returns the
 * paths to hand out.
 */
package com.teltario.logger;

import android.os.StatFs;
import android.text.format.Time;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class FileLogger
{
  /**
   * Directory holding the logs, set by init; files in it are named prefix_N.txt and prefix_N.zip,
   * where N comes from fileIndex.
   */
  private static String logDir;
  private static String logPrefix;
  /**
   * Text file that new lines go to; it may not exist on disk until the first write creates it.
   */
  private static File currentFile;
  // Index of the current log file; cycles through 1, 2 and 3.
  private static int fileIndex;
  /**
   * This is 1 MiB. It is the size past which the text file is rotated into a zip, and also the
   * minimum free space needed before any zip is written.
   */
  private static int sizeLimit = 1048576;
  private static String TAG = "ZenLogger";
  /**
   * Set true only by init, and only when the directory exists; writeLog does nothing while it is
   * false.
   */
  private static boolean loggingEnabled = false;

  public static void disable()
  {
    loggingEnabled = false;
  }

  /**
   * Zips the first matching text file into the zip for the current index when at least sizeLimit
   * bytes are free, or else returns the text path itself. It then adds every matching zip path and
   * returns null instead of an empty array. The text file is left in place, so logging goes on
   * into it.
   */
  public static synchronized String[] collectLogFiles()
  {
    long availableBlocks = 0L;
    List<String> paths = new ArrayList<String>();
    File dir = new File(logDir);
    if (dir.isDirectory())
    {
      File[] txtFiles = dir.listFiles(new PrefixTxtFilter(logPrefix));
      if ((txtFiles != null) && (txtFiles.length > 0))
      {
        File txtFile = txtFiles[0];
        long blockSize = 0L;
        try
        {
          StatFs statFs = new StatFs(logDir);
          blockSize = statFs.getBlockSize();
          availableBlocks = statFs.getAvailableBlocks();
        }
        catch (Exception e)
        {
          // free space stays unknown and counts as none
        }
        // With 4096-byte blocks and 200 free blocks there are 819200 bytes, below 1048576, so the
        // unzipped text path is returned instead.
        if (blockSize * availableBlocks < sizeLimit)
        {
          Log.e(TAG, "insufficient storage");
          paths.add(txtFile.getPath());
        }
        else
        {
          try
          {
            File zipFile = new File(logDir + File.separator + logPrefix + "_" + fileIndex + ".zip");
            FileOutputStream fileOut = new FileOutputStream(zipFile);
            try
            {
              ZipOutputStream zipOut = new ZipOutputStream(new BufferedOutputStream(fileOut));
              FileInputStream fileIn = new FileInputStream(txtFile);
              byte[] buffer = new byte[2048];
              BufferedInputStream bufferedIn = new BufferedInputStream(fileIn, 2048);
              try
              {
                // The entry takes currentFile's name rather than the listed file's, so init must
                // have set currentFile first.
                zipOut.putNextEntry(new ZipEntry(currentFile.getName()));
                while (true)
                {
                  int read = bufferedIn.read(buffer, 0, 2048);
                  if (read == -1)
                    break;
                  zipOut.write(buffer, 0, read);
                }
              }
              finally
              {
                bufferedIn.close();
              }
              // Closing the zip stream finishes the entry and writes the archive's directory; the
              // outer finally then closes the file stream.
              zipOut.close();
            }
            finally
            {
              fileOut.close();
            }
          }
          catch (IOException e)
          {
            e.printStackTrace();
          }
        }
      }
      else
      {
        Log.e(TAG, "No txt log file to zip when getLogFile()");
      }
      // This listing runs after the zip above, so an archive just written is included.
      File[] zipFiles = dir.listFiles(new ZipFileFilter(logPrefix));
      if ((zipFiles != null) && (zipFiles.length > 0))
      {
        Log.w(TAG, "getZipfiles");
        for (int i = 0; i < zipFiles.length; i++)
          paths.add(zipFiles[i].getPath());
      }
      else
      {
        Log.w(TAG, "No zip files when retrieve file");
      }
    }
    return paths.isEmpty() ? null : paths.toArray(new String[0]);
  }

  /**
   * Must be called before writeLog. If parentdir is not a directory, no file is chosen and logging
   * stays off.
   */
  public static void init(String parentdir, String prefix)
  {
    logDir = parentdir;
    logPrefix = prefix;
    Log.w(TAG, "parent dir = " + logDir);
    File dir = new File(logDir);
    if (dir.isDirectory())
    {
      File[] txtFiles = dir.listFiles(new PrefixTxtFilter(logPrefix));
      if ((txtFiles != null) && (txtFiles.length > 0))
      {
        Log.w(TAG, "txt file: " + txtFiles[0].getName() + " not fullfill, assign it to curFile");
        currentFile = txtFiles[0];
        // For prefix "app" and "app_2.txt", the split gives "2.txt" and its first character gives
        // 2. Only one digit is read, and a name without "app_" plus a digit makes this throw.
        fileIndex = Integer.valueOf(currentFile.getName().split(logPrefix + "_")[1].substring(0, 1)).intValue();
      }
      else
      {
        Log.w(TAG, "No txt, check if there is some zip file");
        File[] zipFiles = dir.listFiles(new ZipFileFilter(logPrefix));
        if ((zipFiles != null) && (zipFiles.length > 0))
        {
          File latestZip = zipFiles[0];
          // With several zips, the most recently modified one marks the slot where rotation last
          // stopped.
          if (zipFiles.length > 1)
          {
            Log.w(TAG, "Two zip files, check which one is the latest");
            for (int i = 1; i < zipFiles.length; i++)
              if (latestZip.lastModified() < zipFiles[i].lastModified())
                latestZip = zipFiles[i];
          }
          Log.w(TAG, "start the text log file next to the current zip file index");
          // Latest zip "app_3.zip" gives (1+3)%3 = 1; "app_2.zip" gives 0, which is mapped to 3,
          // so slots cycle 1, 2, 3.
          fileIndex = (1 + Integer.valueOf(latestZip.getName().split(logPrefix + "_")[1].substring(0, 1)).intValue()) % 3;
          if (fileIndex == 0)
            fileIndex = 3;
        }
        else
        {
          Log.w(TAG, "there is no zip file, start a new txt");
          fileIndex = 1;
        }
        currentFile = new File(logDir + File.separator + logPrefix + "_" + fileIndex + ".txt");
        Log.w(TAG, "file path:" + logDir + File.separator + logPrefix + "_" + fileIndex + ".txt");
      }
      loggingEnabled = true;
    }
  }

  /**
   * Appends one timestamped line, first rotating if the file has grown past sizeLimit. File.length
   * is 0 for a file not yet created, so a fresh slot never rotates.
   */
  public static synchronized void writeLog(String tag, String msg)
  {
    long availableBlocks = 0L;
    if (loggingEnabled)
    {
      Time time = new Time();
      time.setToNow();
      String timestamp = time.format("%Y-%m-%d %H:%M:%S");
      if (currentFile.length() > sizeLimit)
      {
        Log.w(TAG, "FileSize limit, compress the old file to zip");
        try
        {
          File zipFile = new File(logDir + File.separator + logPrefix + "_" + fileIndex + ".zip");
          Log.w(TAG, "New Zip: " + logDir + File.separator + logPrefix + "_" + fileIndex + ".zip");
          long zipBlockSize = 0L;
          long zipAvailableBlocks;
          try
          {
            StatFs statFs = new StatFs(logDir);
            zipBlockSize = statFs.getBlockSize();
            zipAvailableBlocks = statFs.getAvailableBlocks();
          }
          catch (Exception e)
          {
            zipAvailableBlocks = 0L;
          }
          // With too little room for the archive, the method returns here: this line is dropped
          // and the oversized file is kept for the next call.
          if (zipAvailableBlocks * zipBlockSize < sizeLimit)
          {
            Log.e(TAG, "insufficient storage");
            return;
          }
          FileOutputStream fileOut = new FileOutputStream(zipFile);
          try
          {
            ZipOutputStream zipOut = new ZipOutputStream(new BufferedOutputStream(fileOut));
            FileInputStream fileIn = new FileInputStream(currentFile);
            byte[] buffer = new byte[2048];
            BufferedInputStream bufferedIn = new BufferedInputStream(fileIn, 2048);
            try
            {
              zipOut.putNextEntry(new ZipEntry(currentFile.getName()));
              while (true)
              {
                int read = bufferedIn.read(buffer, 0, 2048);
                if (read == -1)
                  break;
                zipOut.write(buffer, 0, read);
              }
            }
            finally
            {
              bufferedIn.close();
            }
            zipOut.close();
          }
          finally
          {
            fileOut.close();
          }
          // Runs only once the zip has been written; the old txt is then deleted.
          fileIndex = (1 + fileIndex) % 3;
          if (fileIndex == 0)
            fileIndex = 3;
          currentFile.delete();
          currentFile = new File(logDir + File.separator + logPrefix + "_" + fileIndex + ".txt");
          // Removing the archive already in the new slot keeps at most three zips. For example,
          // when slot 3 fills, _3.zip is written, the index wraps to 1, and _1.zip is removed
          // before _1.txt starts.
          File oldZipFile = new File(logDir + File.separator + logPrefix + "_" + fileIndex + ".zip");
          if (oldZipFile.exists())
            oldZipFile.delete();
        }
        catch (IOException e)
        {
          // After a failed zip the index and file stay unchanged, and the line below is still
          // appended to the oversized file.
          e.printStackTrace();
        }
      }
      long blockSize = 0L;
      try
      {
        StatFs statFs = new StatFs(logDir);
        blockSize = statFs.getBlockSize();
        availableBlocks = statFs.getAvailableBlocks();
      }
      catch (Exception e)
      {
        // free space stays unknown and counts as none
      }
      // Below 8000 free bytes the line is dropped with only a logcat error.
      if (blockSize * availableBlocks < 8000L)
      {
        Log.e(TAG, "insufficient storage");
      }
      else
      {
        try
        {
          // The file is opened in append mode for each line and closed at once, so no handle is
          // held between calls.
          BufferedWriter writer = new BufferedWriter(new FileWriter(currentFile, true));
          writer.append("[" + timestamp + "] " + tag + ": " + msg);
          writer.newLine();
          writer.flush();
          writer.close();
        }
        catch (IOException e)
        {
          // write failures are ignored
        }
      }
    }
  }
}
