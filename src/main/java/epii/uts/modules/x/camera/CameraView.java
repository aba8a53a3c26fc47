package epii.uts.modules.x.camera;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.camera.core.Camera;
import androidx.camera.view.PreviewView;

/**
 * Static holder for a single preview view. CameraManager reads textureView when binding, so
 * createView must run before openCamera for a preview to show.
 */
public class CameraView {
    static boolean textureViewAvailable = false;
    static PreviewView textureView;
    public static FrameLayout container;
    static boolean isMirror = true;
    private static Camera camera;

    public static void setCamera(Camera camera) {
        CameraView.camera = camera;
    }

    public static FrameLayout createView(Context context) {
        Log.e("rlr", "initComponentHostView: ");
        // Resetting the statics drops any earlier view, so only the newest one is used.
        container = null;
        textureView = null;
        textureViewAvailable = false;
        container = new FrameLayout(context);
        addPreViewView();
        return container;
    }

    public static void addPreViewView() {
        textureView = new PreviewView(container.getContext());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        textureView.setLayoutParams(layoutParams);
        textureView.setScaleType(PreviewView.ScaleType.FILL_CENTER);
        container.addView(textureView);

        textureView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every touch is consumed, whether or not a camera is set.
                if (camera == null) return true;
                if (textureViewAvailable){

                }
                return true;
            }
        });
    }

    public static void setMirror(boolean mirror) {
        if (!Tools.isProductTime()) return;
        if (!textureViewAvailable) return;
        isMirror = mirror;
        // A false flag flips the view horizontally with scale -1, and true restores 1. Either
        // early return leaves the scale as it was.
        if (!isMirror) {
            textureView.setScaleX(-1f);
        } else {
            textureView.setScaleX(1f);
        }
    }
}
