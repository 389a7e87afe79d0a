/*
 * Runs the Videos calls in sequence: it adds a video from comma-joined tags, reads it back with
 * the tags split, and finds it as the user's only course video.
 */
package cn.renrador.client;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import cn.renrador.model.UserObject;
import cn.renrador.model.VideoObject;

public class VideosTest extends ServerCalls {
    @Test
    public void addGetInfoAndCourseVideosOverHttps() throws Exception {
        UserObject user = signUp("https-amy");
        String uid = Long.toString(user.UserID);
        int id = ok(r -> Videos.add(uid, "课程 one", "/c/one.mp4", "https-a,https-b", status(r)));
        // Videos.getInfo takes an int user id, hence the narrowing cast.
        VideoObject video = ok(r -> Videos.getInfo(id, (int) user.UserID, video(r)));
        assertEquals("课程 one", video.Name);
        assertEquals(Arrays.asList("https-a", "https-b"), video.Tags);
        List<VideoObject> list = ok(r -> Videos.getCourseVideos(uid, user.Session, 1, videos(r)));
        // The long cast makes a List<Long> to match ids; Arrays.asList(id) would give a
        // List<Integer>, which never equals it.
        assertEquals(Arrays.asList((long) id), ids(list));
    }
}
