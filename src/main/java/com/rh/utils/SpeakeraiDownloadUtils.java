package com.rh.utils;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.rh.consts.Consts;
import com.rh.pojo.pojo.SpeakeraiDownload;
import com.rh.pojo.pojo.SpeakeraiDownloadFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Downloads speaker recordings with DownloadManager into
 * getExternalFilesDir(DIRECTORY_MUSIC)/radiohubai/<file name>. The downloads still in flight are
 * kept as a SpeakeraiDownload JSON under PREF_SPEAKERAI_DOWNLOADS; MainActivity's polling thread
 * removes an entry once its download has finished or failed. So a file is downloaded when it exists
 * and is no longer listed.
 *
 * The list is read, changed and written back from UI and service threads, so every method that
 * touches it holds the class lock.
 */
public class SpeakeraiDownloadUtils {

  private static final String TAG = "SpeakeraiDownloadUtils";
  private static final String DIR = "radiohubai";

  /**
   * Returns a fresh copy of the list, or null when nothing was saved or it cannot be read.
   */
  public static synchronized SpeakeraiDownload getSpeakeraiDownloads(Context context,
      SharedPreferences pref) {
    String json = pref.getString(Consts.PREF_SPEAKERAI_DOWNLOADS, null);
    if (json == null) {
      return null;
    }
    try {
      return SerializationUtils.deserialize(new TypeReference<SpeakeraiDownload>() {}, json);
    } catch (JsonProcessingException e) {
      Logger.error(context, TAG, "getSpeakeraiDownloads()", e);
      return null;
    }
  }

  /**
   * True when every file is on disk and none of them is still being downloaded.
   */
  public static boolean areFilesDownloaded(Context context, SpeakeraiDownload speakeraiDownload,
      List<String> fileNames) {
    File dir = getDir(context);
    for (String fileName : fileNames) {
      if (!new File(dir, fileName).exists() || isListed(speakeraiDownload, fileName)) {
        return false;
      }
    }
    return true;
  }

  /**
   * True when any of the files is still being downloaded.
   */
  public static boolean areFilesDownloading(Context context, SpeakeraiDownload speakeraiDownload,
      List<String> fileNames) {
    for (String fileName : fileNames) {
      if (isListed(speakeraiDownload, fileName)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Enqueues urls.get(i) to be saved as fileNames.get(i), skipping files already on disk or
   * already being downloaded, and lists each new download.
   */
  public static synchronized void downloadFiles(Context context, List<String> urls,
      List<String> fileNames) {
    SharedPreferences pref = getPreferences(context);
    SpeakeraiDownload speakeraiDownload = getSpeakeraiDownloads(context, pref);
    if (speakeraiDownload == null) {
      speakeraiDownload = SpeakeraiDownload.builder().files(new ArrayList<>()).build();
    } else if (speakeraiDownload.getFiles() == null) {
      speakeraiDownload.setFiles(new ArrayList<>());
    }

    File dir = getDir(context);
    if (!dir.exists()) {
      dir.mkdirs();
    }

    DownloadManager downloadManager =
        (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    for (int i = 0; i < urls.size(); i++) {
      String url = urls.get(i);
      String fileName = fileNames.get(i);
      if (new File(dir, fileName).exists() || isListed(speakeraiDownload, fileName)) {
        continue;
      }
      DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
          .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_MUSIC,
              DIR + "/" + fileName);
      long downloadId = downloadManager.enqueue(request);
      Logger.info(TAG, "downloadFiles(), downloadId=" + downloadId + ", fileName=" + fileName);
      speakeraiDownload.getFiles().add(SpeakeraiDownloadFile.builder()
          .downloadId(downloadId)
          .fileName(fileName)
          .url(url)
          .build());
    }

    save(context, pref, speakeraiDownload);
  }

  /**
   * Drops the entry of the given download from the list; the file itself is left alone.
   */
  public static synchronized void removeSpeakeraiDownload(Context context, SharedPreferences pref,
      Long downloadId) {
    SpeakeraiDownload speakeraiDownload = getSpeakeraiDownloads(context, pref);
    if (speakeraiDownload == null || speakeraiDownload.getFiles() == null) {
      return;
    }
    speakeraiDownload.getFiles().removeIf(f -> downloadId.equals(f.getDownloadId()));
    save(context, pref, speakeraiDownload);
  }

  /**
   * Cancels the downloads in flight, deletes every downloaded file and empties the list.
   */
  public static synchronized void cleanDownloadedFiles(Context context) {
    SharedPreferences pref = getPreferences(context);
    SpeakeraiDownload speakeraiDownload = getSpeakeraiDownloads(context, pref);
    if (speakeraiDownload != null && speakeraiDownload.getFiles() != null
        && !speakeraiDownload.getFiles().isEmpty()) {
      DownloadManager downloadManager =
          (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
      downloadManager.remove(speakeraiDownload.getFiles().stream()
          .mapToLong(SpeakeraiDownloadFile::getDownloadId).toArray());
    }

    File[] files = getDir(context).listFiles();
    if (files != null) {
      for (File file : files) {
        file.delete();
      }
    }

    save(context, pref, SpeakeraiDownload.builder().files(new ArrayList<>()).build());
  }

  /**
   * Deletes every downloaded file whose name is not in keepFileNames.
   */
  public static synchronized void cleanOldDownloadedFiles(Context context,
      Set<String> keepFileNames) {
    File[] files = getDir(context).listFiles();
    if (files == null) {
      return;
    }
    for (File file : files) {
      if (!keepFileNames.contains(file.getName())) {
        Logger.info(TAG, "cleanOldDownloadedFiles(), delete " + file.getName());
        file.delete();
      }
    }
  }

  private static boolean isListed(SpeakeraiDownload speakeraiDownload, String fileName) {
    return speakeraiDownload != null && speakeraiDownload.getFiles() != null
        && speakeraiDownload.getFiles().stream().anyMatch(f -> fileName.equals(f.getFileName()));
  }

  private static void save(Context context, SharedPreferences pref,
      SpeakeraiDownload speakeraiDownload) {
    try {
      SharedPreferences.Editor editor = pref.edit();
      editor.putString(Consts.PREF_SPEAKERAI_DOWNLOADS,
          SerializationUtils.serialize(speakeraiDownload));
      editor.commit();
    } catch (JsonProcessingException e) {
      Logger.error(context, TAG, "save()", e);
    }
  }

  private static File getDir(Context context) {
    return new File(context.getExternalFilesDir(Environment.DIRECTORY_MUSIC), DIR);
  }

  private static SharedPreferences getPreferences(Context context) {
    return context.getApplicationContext()
        .getSharedPreferences(Consts.SHARED_PREF, Context.MODE_PRIVATE);
  }
}
