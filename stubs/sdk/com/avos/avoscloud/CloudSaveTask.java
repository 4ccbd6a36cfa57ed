// Stand-in for the LeanCloud Android SDK (com.avos.avoscloud, not served): save of a file that already has a url.
package com.avos.avoscloud;

/**
 * Saves the file object (name, url, meta data) of a file whose content is already at its url.
 */
public class CloudSaveTask extends RequestTask {

    public CloudSaveTask(AVFile file, SaveCallback callback, ProgressCallback progressCallback) {
        super(file, callback, progressCallback);
    }

    @Override
    void perform() throws AVException {
        saveFileObject(file.getUrl());
    }
}
