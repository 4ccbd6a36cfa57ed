/*
 * Lets callers get a region decoder without knowing the image source.
 */
package com.calmevel.morespace.views.largeimage.region;

import android.graphics.BitmapRegionDecoder;

import java.io.IOException;

public interface RegionDecoderProvider {

    BitmapRegionDecoder createDecoder() throws IOException;
}
