// Stand-in for the LeanCloud Android SDK (com.avos.avoscloud, not served): upload of a file's content.
package com.avos.avoscloud;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Uploads a file that has no url yet: its bytes are stored in this device's file store, and the
 * file:// url of the stored copy becomes the file's url.
 */
public class UploadTask extends RequestTask {

    public UploadTask(AVFile file, SaveCallback callback, ProgressCallback progressCallback) {
        super(file, callback, progressCallback);
    }

    @Override
    void perform() throws AVException {
        byte[] data = file.getData();
        if (data == null) {
            data = new byte[0];
        }
        File dir = new File(new File(FileUtils.baseDir(), "avfile-store"), UUID.randomUUID().toString());
        dir.mkdirs();
        String name = AVUtils.isBlank(file.getName()) ? "file" : file.getName();
        File stored = new File(dir, name);
        try (OutputStream out = new FileOutputStream(stored)) {
            out.write(data);
        } catch (IOException e) {
            throw ErrorFactory.fromThrowable(e, null);
        }
        saveFileObject(stored.toURI().toString());
    }
}
