/*
 * Each segment is parsed in list order, and its tracks are sorted by handler type into a video
 * list and an audio list. Each list is then appended into a single track of a new movie, which is
 * built and written to the output path. Progress calls run synchronously on the calling thread
 * between segments. The tracks are closed whether or not the write succeeds.
 */
package epii.uts.modules.x.camera;

import com.alibaba.fastjson.JSONObject;
import com.epii.module.base.common.IResult;

import org.mp4parser.Container;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.builder.DefaultMp4Builder;
import org.mp4parser.muxer.container.mp4.MovieCreator;
import org.mp4parser.muxer.tracks.AppendTrack;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Joins recorded segments, in order, into one MP4: their video tracks into one track and their
 * audio tracks into another.
 */
public class VideoMerger {

    /**
     * Progress, when given, gets {"progress":0..100}: a share per segment read, 100 once written.
     */
    public static void mergeVideos(List<String> videoPaths, String outputPath, IResult progress) throws Exception {
        // An empty list throws before anything is opened; its message is the one the recording
        // tests expect when stopping leaves no segments.
        if (videoPaths.isEmpty()) {
            throw new IllegalArgumentException("没有可合并的视频");
        }
        List<Track> videoTracks = new ArrayList<>();
        List<Track> audioTracks = new ArrayList<>();
        try {
            for (int i = 0; i < videoPaths.size(); i++) {
                for (Track track : MovieCreator.build(videoPaths.get(i)).getTracks()) {
                    // Tracks with any other handler are dropped.
                    if ("vide".equals(track.getHandler())) {
                        videoTracks.add(track);
                    } else if ("soun".equals(track.getHandler())) {
                        audioTracks.add(track);
                    }
                }
                // Reading takes the first 90 percent: with 3 segments the reports are 30, 60 and
                // 90, and integer division gives 45 and 90 for 2.
                report(progress, (i + 1) * 90 / videoPaths.size());
            }
            Movie result = new Movie();
            if (!videoTracks.isEmpty()) {
                result.addTrack(new AppendTrack(videoTracks.toArray(new Track[0])));
            }
            if (!audioTracks.isEmpty()) {
                result.addTrack(new AppendTrack(audioTracks.toArray(new Track[0])));
            }
            Container container = new DefaultMp4Builder().build(result);
            try (FileOutputStream out = new FileOutputStream(outputPath)) {
                container.writeContainer(out.getChannel());
            }
        } finally {
            for (Track track : videoTracks) {
                track.close();
            }
            for (Track track : audioTracks) {
                track.close();
            }
        }
        // Reached only after a successful write, so a failure leaves the last report below 100.
        report(progress, 100);
    }

    private static void report(IResult progress, int percent) {
        if (progress != null) {
            JSONObject data = new JSONObject();
            data.put("progress", percent);
            progress.onResult(data);
        }
    }
}
