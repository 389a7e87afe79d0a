/*
 * A video plus the Session and token that a publish request needs.
 */
package cn.renrador.model;

public class VideoIssueObject extends VideoObject {
    public String Session;
    public String token;

    /**
     * UserID and VideoLike are left unset, and Tags is the same list object as obj's, not a copy.
     */
    public void copy(VideoObject obj) {
        VideoID = obj.VideoID;
        Name = obj.Name;
        Path = obj.Path;
        Snapshot = obj.Snapshot;
        About = obj.About;
        Width = obj.Width;
        Height = obj.Height;
        IsComment = obj.IsComment;
        Size = obj.Size;
        Length = obj.Length;
        Tags = obj.Tags;
    }
}
