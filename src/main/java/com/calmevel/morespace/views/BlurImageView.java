/*
 * Fresco image view that can load a picture through a blurring post-processor. loadBlurredImage
 * builds a request for the URL, attaches the shared blurPostprocessor and installs a new
 * controller, so the pipeline decodes the image and FastBlur then alters the bitmap before it is
 * displayed.
 */
package com.calmevel.morespace.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;

import com.calmevel.morespace.util.FastBlur;
import com.calmevel.morespace.util.TextFormatter;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.BasePostprocessor;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.facebook.imagepipeline.request.Postprocessor;

public class BlurImageView extends SimpleDraweeView {

    public BlurImageView(Context context, GenericDraweeHierarchy hierarchy) {
        super(context, hierarchy);
    }

    public BlurImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BlurImageView(Context context) {
        super(context);
    }

    /**
     * 模糊处理器
     */
    Postprocessor blurPostprocessor = new BasePostprocessor() {
        @Override
        public void process(Bitmap bitmap) {
            // Works in place on the bitmap Fresco hands over; the arguments 150 and true go
            // straight to FastBlur.
            FastBlur.blur(bitmap, 150, true);
        }

        @Override
        public String getName() {
            // Fixed name identifying this post-processor to the image pipeline.
            return "blurPostprocessor";
        }
    };

    public void loadBlurredImage(String imgUrl) {
        // A blank URL is ignored, leaving whatever controller and image the view already had.
        if (!TextFormatter.isBlank(imgUrl)) {
            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(imgUrl))
                            .setPostprocessor(blurPostprocessor)
                            .build())
                    .build();
            setController(controller);
        }
    }
}
