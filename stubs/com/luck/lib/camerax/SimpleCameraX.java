// Stand-in for PictureSelector's SimpleCameraX (com.luck.lib.camerax): the camera module is not
// served here. start() hands on to the system camera (MediaStore.ACTION_IMAGE_CAPTURE) from
// PictureSelector's fragment for its request code, with an output Uri that PictureSelector itself
// creates and records as its camera path, so the photo comes back through forResult. The camera
// mode (the callers open images only), the output dir and the image engine are accepted and unused.
package com.luck.lib.camerax;

import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;

import androidx.fragment.app.Fragment;

import com.luck.picture.lib.config.SelectorProviders;
import com.luck.picture.lib.utils.MediaStoreUtils;

public class SimpleCameraX {
    public static SimpleCameraX of() { return new SimpleCameraX(); }

    public SimpleCameraX setCameraMode(int cameraMode) { return this; }

    public SimpleCameraX setOutputPathDir(String dir) { return this; }

    public SimpleCameraX setImageEngine(CameraImageEngine engine) { return this; }

    @SuppressWarnings("deprecation")
    public void start(Context context, Fragment fragment, int requestCode) {
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT,
                MediaStoreUtils.createCameraOutImageUri(context, SelectorProviders.getInstance().getSelectorConfig()));
        fragment.startActivityForResult(camera, requestCode);
    }
}
