// Stand-in for PictureSelector's CameraImageEngine (com.luck.lib.camerax): the camera module is
// not served here; the image loader of the camera's preview (unused by the SimpleCameraX stand-in).
package com.luck.lib.camerax;

import android.content.Context;
import android.widget.ImageView;

public interface CameraImageEngine {
    void loadImage(Context context, String url, ImageView imageView);
}
