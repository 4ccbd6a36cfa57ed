/*
 * Wraps an image file's path, given as a File or a string, and opens a region decoder on it when
 * asked.
 */
package com.calmevel.morespace.views.largeimage.region;

import android.graphics.BitmapRegionDecoder;

import java.io.File;
import java.io.IOException;

public class FileRegionDecoderProvider implements RegionDecoderProvider {

    private String path;

    public FileRegionDecoderProvider(File file) {
        this.path = file.getAbsolutePath();
    }

    public FileRegionDecoderProvider(String path) {
        this.path = path;
    }

    @Override
    public BitmapRegionDecoder createDecoder() throws IOException {
        // Each call opens a new, non-shareable decoder, and an unreadable or unsupported file
        // raises IOException.
        return BitmapRegionDecoder.newInstance(path, false);
    }
}
