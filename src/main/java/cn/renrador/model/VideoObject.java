/*
 * A video as replies carry it; tagsToString joins Tags with commas, and decodeString URL-decodes
 * the name, the description and each tag.
 */
package cn.renrador.model;

import cn.renrador.utils.StringUtil;

import java.util.List;

public class VideoObject extends HttpResponseObject {
    public long VideoID;
    public long UserID;
    public String Name;
    public String Path;
    public String Snapshot;
    public String About;
    public int Width;
    public int Height;
    public int IsComment;
    public long Size;
    public long Length;
    public int VideoLike;
    public List<String> Tags;

    public String tagsToString() {
        // A null Tags gives ""; the list ["a", "b"] gives "a,b".
        return Tags == null ? "" : String.join(",", Tags);
    }

    @Override
    public void decodeString() {
        Name = StringUtil.getDecodeStr(Name);
        About = StringUtil.getDecodeStr(About);
        if (Tags != null) {
            // Rewrites the elements in place, so Tags must support set, as ArrayList and
            // Arrays.asList lists do.
            Tags.replaceAll(StringUtil::getDecodeStr);
        }
    }
}
