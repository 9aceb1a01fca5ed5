// Stand-in for the multi-image-selector library, which no registry here serves: the called
// members only. start() asks for the phone's image picker with these settings; the picker screen
// is not rebuilt, and its answer is the chosen paths as the "select_result" string list.
package me.nereo.multi_image_selector;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public class MultiImageSelector {
    private boolean showCamera;
    private int count;
    private boolean multi;
    private ArrayList<String> origin;

    public static MultiImageSelector create(Context context) {
        return new MultiImageSelector();
    }

    public MultiImageSelector showCamera(boolean showCamera) {
        this.showCamera = showCamera;
        return this;
    }

    public MultiImageSelector count(int count) {
        this.count = count;
        return this;
    }

    public MultiImageSelector multi() {
        multi = true;
        return this;
    }

    public MultiImageSelector origin(ArrayList<String> origin) {
        this.origin = origin;
        return this;
    }

    public void start(Fragment fragment, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK).setType("image/*")
                .putExtra("show_camera", showCamera)
                .putExtra("count", count)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multi)
                .putStringArrayListExtra("origin", origin);
        fragment.startActivityForResult(intent, requestCode);
    }
}
