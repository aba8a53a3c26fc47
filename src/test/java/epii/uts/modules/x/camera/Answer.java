/*
 * Splits the objects a call sends: those with a progress key are recorded in order, and the first
 * other object completes the future, which get waits on.
 */
package epii.uts.modules.x.camera;

import com.alibaba.fastjson.JSONObject;
import com.epii.module.base.common.IResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import uts.sdk.modules.ivityCameraXUts.Host;

/** What a CameraX call answers: its result, and the progress reported on the way. */
class Answer extends IResult {
    final CompletableFuture<JSONObject> value = new CompletableFuture<>();
    final List<Integer> progress = new ArrayList<>();

    @Override
    public void onResult(JSONObject data) {
        if (data.containsKey("progress")) {
            progress.add(data.getInteger("progress"));
        } else {
            // Later non-progress objects are ignored, since a completed future keeps its first
            // value.
            value.complete(data);
        }
    }

    JSONObject get() throws Exception {
        return Host.await(value);
    }
}
