/*
 * Tests VideoInfoToServer end to end: each test publishes its own videos through
 * ServerCalls.publish, calls one method and reads the result back with getInfo, getComments,
 * getMyVideos or getNewVideos. Lists are compared by id in order, and the expected order is newest
 * first. Names, messages and tags mix Chinese text with &, % and + to check that text comes back
 * decoded.
 */
package cn.renrador.client;

import static cn.renrador.client.config.ClientConfig.ResponseStatus.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import cn.renrador.model.CommentObject;
import cn.renrador.model.TagObject;
import cn.renrador.model.UserObject;
import cn.renrador.model.VideoObject;

public class VideoInfoToServerTest extends ServerCalls {
    @Test
    public void issue() throws Exception {
        UserObject user = signUp("issue-ivan");
        long first = publish(user, "第一个 video", "issue-a", "issue-b");
        long second = publish(user, "second", "issue-a");
        assertTrue(first > 0);
        // Each publish gets its own VideoID.
        assertNotEquals(first, second);
        VideoObject video = ok(r -> VideoInfoToServer.getInfo(first, user.UserID, video(r)));
        assertEquals("第一个 video", video.Name);
        // Tags come back in the order in which they were published.
        assertEquals(Arrays.asList("issue-a", "issue-b"), video.Tags);
    }

    @Test
    public void getInfo() throws Exception {
        UserObject user = signUp("info-judy");
        VideoObject issued = new VideoObject();
        issued.Name = "夜曲 & more";
        issued.Path = "/v/nocturne.mp4";
        issued.Snapshot = "/v/nocturne.jpg";
        issued.About = "关于 100%";
        issued.Width = 1280;
        issued.Height = 720;
        issued.IsComment = 1;
        // 5000000000 is above the int maximum of 2147483647, so this checks that Size travels as a
        // long.
        issued.Size = 5000000000L;
        issued.Length = 300;
        issued.Tags = Arrays.asList("info-音乐", "info-piano");
        // issue answers the new id as an int, which getInfo takes after widening it to long.
        int id = ok(r -> VideoInfoToServer.issue(user.UserID, user.Session, issued, status(r)));

        VideoObject video = ok(r -> VideoInfoToServer.getInfo(id, user.UserID, video(r)));
        assertEquals(id, video.VideoID);
        assertEquals(user.UserID, video.UserID);
        assertEquals("夜曲 & more", video.Name);
        assertEquals("/v/nocturne.mp4", video.Path);
        assertEquals("/v/nocturne.jpg", video.Snapshot);
        assertEquals("关于 100%", video.About);
        assertEquals(Arrays.asList(1280, 720, 1), Arrays.asList(video.Width, video.Height, video.IsComment));
        // The L suffixes make both lists hold Long values; a plain 300 would be an Integer and
        // never equal the Long Length.
        assertEquals(Arrays.asList(5000000000L, 300L), Arrays.asList(video.Size, video.Length));
        assertEquals("info-音乐,info-piano", video.tagsToString());
    }

    @Test
    public void getComments() throws Exception {
        UserObject owner = signUp("comments-kate");
        UserObject fan = signUp("comments-leo");
        long videoID = publish(owner, "comments");
        int first = ok(r -> VideoInfoToServer.addComment(videoID, owner.UserID, owner.Session, "你好 first", status(r)));
        int second = ok(r -> VideoInfoToServer.addComment(videoID, fan.UserID, fan.Session, "second+", status(r)));

        List<CommentObject> list = ok(r -> VideoInfoToServer.getComments(videoID, owner.UserID, 1, comments(r)));
        assertEquals(2, list.size());
        // Comments come newest first, so the second one posted leads.
        assertEquals(Arrays.asList(second, first), Arrays.asList(list.get(0).id, list.get(1).id));
        assertEquals(Arrays.asList("second+", "你好 first"), Arrays.asList(list.get(0).Msg, list.get(1).Msg));
        // Each comment carries its author's decoded UserName.
        assertEquals("名字 comments-leo", list.get(0).UserName);
        assertEquals("名字 comments-kate", list.get(1).UserName);
    }

    @Test
    public void addComment() throws Exception {
        UserObject user = signUp("comment-mia");
        long videoID = publish(user, "commented");
        int id = ok(r -> VideoInfoToServer.addComment(videoID, user.UserID, user.Session, "nice", status(r)));
        List<CommentObject> list = ok(r -> VideoInfoToServer.getComments(videoID, user.UserID, 1, comments(r)));
        assertEquals(id, list.get(0).id);
        // The comment records the video it was posted on and its author.
        assertEquals(videoID, list.get(0).VideoID);
        assertEquals(user.UserID, list.get(0).UserID);
    }

    @Test
    public void getNewVideos() throws Exception {
        UserObject[] users = {signUp("new-nick"), signUp("new-olga")};
        List<Long> newest = new ArrayList<>();
        // Alternates between two authors and puts each new id at the front, so newest runs from
        // video 10 down to video 0.
        for (int i = 0; i < 11; i++) newest.add(0, publish(users[i % 2], "new " + i));
        // Page 1 holds ten videos, video 10 through video 1, newest first.
        assertEquals(newest.subList(0, 10), ids(ok(r -> VideoInfoToServer.getNewVideos(1, videos(r)))));
        // Video 0, the eleventh newest, opens page 2; older videos from other tests follow it.
        assertEquals(newest.get(10), ids(ok(r -> VideoInfoToServer.getNewVideos(2, videos(r)))).get(0));
    }

    @Test
    public void getMyVideos() throws Exception {
        UserObject user = signUp("my-paul");
        long older = publish(user, "mine 1");
        // Another user's video, published in between, must not appear.
        publish(signUp("my-other"), "not mine");
        long newer = publish(user, "mine 2");
        List<VideoObject> list = ok(r -> VideoInfoToServer.getMyVideos(user.UserID, user.Session, 1, videos(r)));
        // The list holds only the user's own videos, newest first.
        assertEquals(Arrays.asList(newer, older), ids(list));
    }

    @Test
    public void searchVideos() throws Exception {
        UserObject user = signUp("search-quinn");
        long byName = publish(user, "月光 sonata quinn");
        long byTag = publish(user, "plain", "search-tag 春");
        // The query has a leading space that the name lacks, so a plain substring match on it
        // would find nothing; only the name match is expected, not the other video.
        assertEquals(Arrays.asList(byName), ids(ok(r -> VideoInfoToServer.searchVideos(" 月光 sonata ", 1, videos(r)))));
        // This text appears only in a tag, so the match must come from tags.
        assertEquals(Arrays.asList(byTag), ids(ok(r -> VideoInfoToServer.searchVideos("search-tag 春", 1, videos(r)))));
    }

    @Test
    public void getHotTags() throws Exception {
        UserObject user = signUp("hot-rita");
        // All four videos get hot-四, the first three (i < 3) get hot-三 and the last gets
        // hot-other, which gives counts of 4, 3 and 1.
        for (int i = 0; i < 4; i++) publish(user, "hot " + i, "hot-四", i < 3 ? "hot-三" : "hot-other");
        List<TagObject> tags = ok(r -> VideoInfoToServer.getHotTags(user.UserID, tags(r)));
        int four = indexOf(tags, "hot-四");
        int three = indexOf(tags, "hot-三");
        // indexOf gives -1 for a missing tag, so this fails unless both tags are present and hot-四
        // comes first.
        assertTrue(tags.toString(), four >= 0 && three > four);
        assertEquals(4, tags.get(four).Count);
        assertEquals(3, tags.get(three).Count);
        // Counts never rise along the list.
        for (int i = 1; i < tags.size(); i++) assertTrue(tags.get(i - 1).Count >= tags.get(i).Count);
    }

    static int indexOf(List<TagObject> tags, String name) {
        // Linear search by Name; returns -1 when the name is absent.
        for (int i = 0; i < tags.size(); i++) if (tags.get(i).Name.equals(name)) return i;
        return -1;
    }

    @Test
    public void likeTargetVideo() throws Exception {
        UserObject owner = signUp("likev-sam");
        UserObject fan = signUp("likev-tina");
        long videoID = publish(owner, "liked");
        // The fan's like and unlike both answer 1, and the VideoLike the owner reads back goes
        // from 1 to 0.
        assertEquals(1, (int) ok(r -> VideoInfoToServer.likeTargetVideo(videoID, fan.UserID, fan.Session, true, status(r))));
        assertEquals(1, ((VideoObject) ok(r -> VideoInfoToServer.getInfo(videoID, owner.UserID, video(r)))).VideoLike);
        assertEquals(1, (int) ok(r -> VideoInfoToServer.likeTargetVideo(videoID, fan.UserID, fan.Session, false, status(r))));
        assertEquals(0, ((VideoObject) ok(r -> VideoInfoToServer.getInfo(videoID, owner.UserID, video(r)))).VideoLike);
    }

    @Test
    public void likeVideoComment() throws Exception {
        UserObject user = signUp("likec-uma");
        long videoID = publish(user, "comment liked");
        int id = ok(r -> VideoInfoToServer.addComment(videoID, user.UserID, user.Session, "like me", status(r)));
        assertEquals(1, (int) ok(r -> VideoInfoToServer.likeVideoComment(videoID, id, user.UserID, user.Session, true, status(r))));
        // The cast fixes ok's T, so get(0) gives a CommentObject; the video has only this one
        // comment.
        assertEquals(1, ((List<CommentObject>) ok(r -> VideoInfoToServer.getComments(videoID, user.UserID, 1, comments(r)))).get(0).CommentLike);
        assertEquals(1, (int) ok(r -> VideoInfoToServer.likeVideoComment(videoID, id, user.UserID, user.Session, false, status(r))));
        assertEquals(0, ((List<CommentObject>) ok(r -> VideoInfoToServer.getComments(videoID, user.UserID, 1, comments(r)))).get(0).CommentLike);
    }

    @Test
    public void deleteVideo() throws Exception {
        UserObject user = signUp("del-victor");
        long kept = publish(user, "kept");
        long deleted = publish(user, "deleted");
        // Deletion answers 1, and the video then drops out of both the owner's list and the newest
        // list.
        assertEquals(1, (int) ok(r -> VideoInfoToServer.deleteVideo(deleted, user.UserID, user.Session, status(r))));
        assertEquals(Arrays.asList(kept), ids(ok(r -> VideoInfoToServer.getMyVideos(user.UserID, user.Session, 1, videos(r)))));
        assertFalse(ids(ok(r -> VideoInfoToServer.getNewVideos(1, videos(r)))).contains(deleted));
        // Asking for a deleted id fails with ERROR_PARAMETER.
        assertEquals(ERROR_PARAMETER, failure(r -> VideoInfoToServer.getInfo(deleted, user.UserID, video(r))));
    }

    @Test
    public void editVideo() throws Exception {
        UserObject user = signUp("edit-wendy");
        long videoID = publish(user, "before", "edit-old");
        // The fetched object is edited and sent back, so it keeps its VideoID and every field not
        // changed here.
        VideoObject edit = ok(r -> VideoInfoToServer.getInfo(videoID, user.UserID, video(r)));
        edit.Name = "之后 after";
        // Tags are replaced, not merged, so edit-old is gone afterwards.
        edit.Tags = Arrays.asList("edit-新");
        assertEquals(1, (int) ok(r -> VideoInfoToServer.editVideo(user.UserID, user.Session, edit, status(r))));
        VideoObject video = ok(r -> VideoInfoToServer.getInfo(videoID, user.UserID, video(r)));
        assertEquals("之后 after", video.Name);
        assertEquals(Arrays.asList("edit-新"), video.Tags);
        // About was not touched, so it keeps the value that publish built from the old name.
        assertEquals("about before", video.About);
    }

    @Test
    public void errorRepliesReachOnFailure() throws Exception {
        UserObject owner = signUp("verr-xena");
        UserObject other = signUp("verr-yuri");
        long videoID = publish(owner, "not yours");
        // A bad Session on getMyVideos fails with status 0, unlike the ERROR_USER_SESSION that
        // deleteVideo gives below.
        assertEquals(0, failure(r -> VideoInfoToServer.getMyVideos(owner.UserID, "not-a-session", 1, videos(r))));
        // A valid user acting on someone else's video gets ERROR_PARAMETER.
        assertEquals(ERROR_PARAMETER, failure(r -> VideoInfoToServer.deleteVideo(videoID, other.UserID, other.Session, status(r))));
        // The owner's UserID paired with another user's Session gets ERROR_USER_SESSION.
        assertEquals(ERROR_USER_SESSION, failure(r -> VideoInfoToServer.deleteVideo(videoID, owner.UserID, other.Session, status(r))));
        VideoObject edit = ok(r -> VideoInfoToServer.getInfo(videoID, owner.UserID, video(r)));
        // Editing by a non-owner is refused the same way as deleting.
        assertEquals(ERROR_PARAMETER, failure(r -> VideoInfoToServer.editVideo(other.UserID, other.Session, edit, status(r))));
        // Other users may comment (see getComments), so this failure comes from the empty message.
        assertEquals(ERROR_PARAMETER, failure(r -> VideoInfoToServer.addComment(videoID, other.UserID, other.Session, "", status(r))));
    }
}
