/*
 * Holds a stored file's id, name, URL, metadata and local paths, and turns them into save tasks or
 * byte reads. Saving builds a task through createSaveTask: an upload when no URL is known,
 * otherwise a cloud save of the existing URL. Saving is skipped once an objectId is set, which
 * initialize assigns. getData reads bytes from the local path, then the source path, then the URL
 * cache, fetching into the cache on a miss. Each new save or fetch first cancels the previous task
 * kept in the matching field.
 */
package com.avos.avoscloud;

import com.config.annotation.ConfigFlag;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * AVFile代表一个存储于AVOSCloud中的文件
 */
public final class AVFile extends Object {
  /**
   * Fallback returned by getMimeType when neither the name nor the URL yields a type.
   */
  private static String defaultMimeType = "application/octet-stream";
  private String objectId;
  private String name;
  private String url;
  // 文件在本地的保存路径
  private String localPath;
  private String sourcePath;
  private AVObjectRef fileObject;
  private boolean dirty = false;

  /**
   * Kept only so the next save or fetch can cancel it; transient so it is left out of
   * serialization.
   */
  private transient RequestTask uploadTask = null;
  private transient FileCache fetchTask = null;

  static String getClassName() {
    return "File";
  }

  /**
   * Attribute HashMap, for meta data
   */
  private final HashMap<String, Object> metaData = new HashMap<String, Object>();

  private SessionStore session;

  /**
   * Get the name of the file.
   * 
   * @return The file's name.
   */
  public String getName() {
    return name;
  }

  /**
   * Get the url of the file.
   * 
   * @return The url.
   */
  public String getUrl() {
    return url;
  }

  /**
   * Get the objectId of the file.
   * 
   * @return The objectId.
   */
  public String getObjectId() {
    return objectId;
  }

  private void cancelUploadTask() {
    if (uploadTask != null) {
      uploadTask.cancel(true);
    }
  }

  private void cancelFetchTask() {
    if (fetchTask != null) {
      fetchTask.cancel(true);
    }
  }

  @ConfigFlag(enabled = false)
  private byte[] readCachedBytes() {
    byte[] result = null;
    if (!AVUtils.isBlank(url)) {
      File cachedFile = FileCache.getCacheFile(url);
      if (cachedFile != null && cachedFile.exists()) {
        result = FileUtils.readFileToBytes(cachedFile);
      }
    }
    return result;
  }

  @ConfigFlag(enabled = false)
  private byte[] readLocalBytes() {
    return !AVUtils.isBlank(localPath) ? FileUtils.readFileToBytes(new File(localPath)) : null;
  }

  @ConfigFlag(enabled = false)
  private byte[] readSourceBytes() {
    return !AVUtils.isBlank(sourcePath) ? FileUtils.readFileToBytes(new File(sourcePath)) : null;
  }

  /**
   * Get the meta data of target file.
   * 
   * @param key
   * @return
   */
  public Object getMetaData(String key) {
    return metaData.get(key);
  }

  public AVFile() {
    // The session is only created when the application has a config, so getSession can return
    // null.
    if (AVApplication.getInstance().getConfig() != null) {
      session = new SessionStore(AVApplication.getInstance().getConfig());
    }
  }

  protected AVFile(final String theName, final String theUrl) {
    this(theName, theUrl, null);
  }


  /**
   * Caller metadata is copied first and "__source" is written afterwards, so a caller value for
   * that key is overwritten. Because a URL is set, createSaveTask will later choose a
   * CloudSaveTask rather than an upload.
   */
  public AVFile(final String theName, final String theUrl, final Map<String, Object> theMetaData) {
    this();
    name = theName;
    this.url = theUrl;
    dirty = false;
    if (theMetaData != null) {
      metaData.putAll(theMetaData);
    }
    metaData.put("__source", "external");
  }

  /**
   * Saves the file to the AVOSCloud cloud synchronously.
   * 
   * @throws AVException
   */
  public void saveBlocking() throws AVException {
    // A file that already has an objectId returns at once without contacting the server.
    if (AVUtils.isBlank(objectId)) {
      cancelUploadTask();
      AVException[] aexception = new AVException[1];
      this.uploadTask = this.createSaveTask(null, null);

      if (aexception[0] != null) {
        throw aexception[0];
      } else {
        // executeSync reports failure by returning the exception rather than throwing it, so it is
        // rethrown here.
        AVException e = this.uploadTask.executeSync();
        if (e != null) {
          throw e;
        }
      }
    }
  }

  public void save(SaveCallback callback) {
    saveAsync(callback, null);
  }

  /**
   * Saves the file to the AVOSCloud cloud asynchronously.
   * 
   * @param callback
   *          A SaveCallback to be called when the save completes.
   * @param progressCallback
   *          A ProgressCallback to be called when progress changed.
   */
  public synchronized void saveAsync(SaveCallback callback, ProgressCallback progressCallback) {
    // Already saved: callbacks are answered immediately with no error and progress 100, and no
    // task is created.
    if (AVUtils.isBlank(objectId)) {
      cancelUploadTask();
      this.uploadTask = createSaveTask(callback, progressCallback);
      this.uploadTask.executeAsync();
    } else {
      if (callback != null) {
        callback.done(null);
      }
      if (progressCallback != null) {
        progressCallback.done(100, null);
      }
    }
  }

  /**
   * Called with server-assigned values; once objectId is non-blank, both save methods stop
   * creating tasks.
   */
  void initialize(final String objectId, final String name, final String url) {
    this.dirty = false;
    this.objectId = objectId;
    this.fileObject = AVObjectRef.create("_File", objectId);
    this.name = name;
    this.url = url;
  }

  @ConfigFlag(enabled = false)
  @Deprecated
  public byte[] getData() throws AVException {
    byte[] bytes = null;

    // Sources are tried in a fixed order and only the first non-blank one is used, even if reading
    // it returns null.
    if (!AVUtils.isBlank(localPath)) {
      bytes = readLocalBytes();
    } else if (!AVUtils.isBlank(sourcePath)) {
      bytes = readSourceBytes();
    } else if (!AVUtils.isBlank(url)) {
      // Check the internal cache for url and serve directly if cache exists.
      bytes = readCachedBytes();
      if (bytes == null) {
        // A fetch is attempted only when no connection error is recorded; otherwise error code 100
        // is thrown.
        if (AVUtils.isBlank(AVConfig.connectionError)) {
          // Not cached yet: fetch it, then read it from the cache.
          cancelFetchTask();
          fetchTask = new FileCache(null, null);
          AVException exception = fetchTask.fetch(getUrl());
          if (exception != null) {
            throw exception;
          } else {
            // fetch fills the cache, so the bytes are re-read from it; the result can still be
            // null if no cache file appears.
            bytes = readCachedBytes();
          }
        } else {
          throw new AVException(100, "Connection lost");
        }
      }
    }
    return bytes;
  }

  public HashMap<String, Object> getMetaDataMap() {
    // Returns the live map, so changes made by the caller alter this file's metadata.
    return metaData;
  }

  public RequestTask createSaveTask(SaveCallback callback, ProgressCallback progressCallback) {
    RequestTask task;
    if (AVUtils.isBlank(url)) {
      task = new UploadTask(this, callback, progressCallback);
    } else {
      task = new CloudSaveTask(this, callback, progressCallback);
    }
    return task;
  }

  void setName(String name) {
    this.name = name;
  }

  String getMimeType() {
    // The name wins over the URL: a name "photo.png" is used even when the URL suggests another
    // type, and an empty result falls back to the default.
    String mimeType = "";
    if (!AVUtils.isBlank(name)) {
      mimeType = AVUtils.getMimeTypeFromName(name);
    } else if (!AVUtils.isBlank(url)) {
      mimeType = AVUtils.getMimeTypeFromUrl(url);
    }
    return AVUtils.isEmpty(mimeType) ? defaultMimeType : mimeType;
  }

  protected SessionStore getSession() {
    return session;
  }

}
