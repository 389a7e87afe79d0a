/*
 * Home-page reply with a video list and a tag list; decodeString passes the call on to every
 * element, and skips a list that is null.
 */
package cn.renrador.model;

import java.util.List;

public class HomeInfoObject extends HttpResponseObject {
    public List<VideoObject> Videos;
    public List<TagObject> Tags;

    @Override
    public void decodeString() {
        if (Videos != null) {
            for (VideoObject video : Videos) {
                video.decodeString();
            }
        }
        if (Tags != null) {
            for (TagObject tag : Tags) {
                tag.decodeString();
            }
        }
    }
}
