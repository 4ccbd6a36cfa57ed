/*
 * Callbacks for an upload's completion, its failure and its progress, keyed by path or by index.
 */
package com.calmevel.morespace.network.koalahttp;

public interface KoalaOnUploadListener {

    void onUploadCompletion(String path);


    void onUploadError(String path, String message);

    void onProgress(int progress, int index);

}
