/*
 * Builds the full-size preview surface that CameraManager binds to, holds it in static fields, and
 * offers a mirror switch for it. Each createView drops the earlier view and returns a new
 * container.
 */
package epii.uts.modules.x.camera;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.camera.core.Camera;
import androidx.camera.view.PreviewView;

/**
 * Static holder for a single preview view. CameraManager reads previewView when binding, so
 * createView must run before openCamera for a preview to show.
 */
public class CameraView {
    static boolean previewViewAvailable = false;
    static PreviewView previewView;
    public static FrameLayout container;
    static boolean isMirror = true;
    private static Camera camera;

    public static void setCamera(Camera camera) {
        CameraView.camera = camera;
    }

    /**
     * The fields are reset before the new container exists, so any earlier view is no longer
     * referenced here.
     */
    public static FrameLayout createView(Context context) {
        Log.e("rlr", "initComponentHostView: ");
        container = null;
        previewView = null;
        previewViewAvailable = false;
        container = new FrameLayout(context);
        addPreViewView();
        return container;
    }

    public static void addPreViewView() {
        previewView = new PreviewView(container.getContext());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        previewView.setLayoutParams(layoutParams);
        previewView.setScaleType(PreviewView.ScaleType.FILL_CENTER);
        container.addView(previewView);

        // Every touch is consumed, with or without a camera set, so views beneath the preview
        // never receive it.
        previewView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (camera == null) return true;
                if (previewViewAvailable){

                }
                return true;
            }
        });
    }

    public static void setMirror(boolean mirror) {
        // Mirroring applies only when Tools.isProductTime() and previewViewAvailable are both
        // true; otherwise the call is ignored and isMirror keeps its value.
        if (!Tools.isProductTime()) return;
        if (!previewViewAvailable) return;
        isMirror = mirror;
        // A false mirror value flips the view horizontally with scaleX -1; true restores 1.
        if (!isMirror) {
            previewView.setScaleX(-1f);
        } else {
            previewView.setScaleX(1f);
        }
    }
}
