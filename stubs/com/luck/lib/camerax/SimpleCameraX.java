// Stand-in for PictureSelector's SimpleCameraX (com.luck.lib.camerax): the camera module is not
// served here. start() hands on to the system camera (MediaStore.ACTION_IMAGE_CAPTURE) from
// PictureSelector's fragment for its request code. The camera mode (the callers open images
// only), the output dir and the image engine are accepted and unused: a file Uri in EXTRA_OUTPUT
// is refused from Android 7 on, and a FileProvider is more than a stand-in needs.
package com.luck.lib.camerax;

import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;

import androidx.fragment.app.Fragment;

public class SimpleCameraX {
    public static SimpleCameraX of() { return new SimpleCameraX(); }

    public SimpleCameraX setCameraMode(int cameraMode) { return this; }

    public SimpleCameraX setOutputPathDir(String dir) { return this; }

    public SimpleCameraX setImageEngine(CameraImageEngine engine) { return this; }

    @SuppressWarnings("deprecation")
    public void start(Context context, Fragment fragment, int requestCode) {
        fragment.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), requestCode);
    }
}
