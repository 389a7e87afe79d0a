/*
 * Builds the video requests: publishing and editing, fetching details and comment pages, listing
 * new, own and searched videos, top tags, liking videos and comments, and deleting. Every method
 * follows one pattern: take e from Tools.getTimeMillis, turn numeric fields into strings, and pass
 * them with e last to ClientConfig.generateToken. It then sends either a GET whose query repeats
 * the same values, or a POST with only e in the URL and a Gson-serialized body carrying the token.
 * The executor comes from CommonClient, and the Handler is handed to Http along with the request.
 */
package cn.renrador.client;

import android.os.Handler;

import cn.renrador.client.config.ClientConfig;
import cn.renrador.client.util.Http;
import cn.renrador.client.util.Tools;
import cn.renrador.model.AddCommentObject;
import cn.renrador.model.VideoIssueObject;
import cn.renrador.model.VideoObject;
import cn.renrador.utils.StringUtil;

public class VideoInfoToServer extends CommonClient {
    private static final String VIDEO_SERVER = "http://api.service.example/video";


    public static void issue(long userID, String session, VideoObject obj, Handler h) {
        String e = Tools.getTimeMillis();
        String uid = Long.toString(userID);
        String width = Integer.toString(obj.Width);
        String height = Integer.toString(obj.Height);
        String size = Long.toString(obj.Size);
        String length = Long.toString(obj.Length);
        String isComment = Integer.toString(obj.IsComment);
        // tagsToString gives the tags as one string so they can be a single token input.
        String tags = obj.tagsToString();

        // Thirteen inputs in this fixed order, ending with e; editVideo uses the same list with
        // the video ID in front.
        String token = ClientConfig.generateToken(
                uid,
                session,
                obj.Name, obj.Path,
                obj.Snapshot,
                obj.About,
                width, height,
                isComment,
                size,
                length,
                tags,
                e);

        String url = VIDEO_SERVER + "/add/?e=" + e;

        VideoIssueObject issueObj = new VideoIssueObject();
        // UserID, Session and token are assigned after copy, so these values are the ones
        // serialized whatever copy fills in.
        issueObj.copy(obj);
        issueObj.UserID = userID;
        issueObj.Session = session;
        issueObj.token = token;

        Http.post(getExecutor(), h, url, GSON.toJson(issueObj));
    }

    public static class VideoResponse {
        public int VideoID;
        public String Name;
        public String Path;
        public int VideoLike;
    }

    public static void getInfo(final long videoID, final long userID, final Handler h) {
        String e = Tools.getTimeMillis();

        // No session is part of this token or query; only the two IDs and e are signed.
        String token = ClientConfig.generateToken(
                Long.toString(videoID),
                Long.toString(userID),
                e);

        String url = VIDEO_SERVER + "/info/?e=" + e
                + "&VideoID=" + videoID
                + "&UserID=" + userID
                + "&token=" + token;

        Http.getJson(getExecutor(), url, h);
    }

    public static void getComments(long videoID, long userID, int pageIndex, Handler h) {
        String e = Tools.getTimeMillis();

        // pageIndex goes into both the token and the query as its decimal string, so page 2 is
        // signed and sent as "2".
        String token = ClientConfig.generateToken(Long.toString(videoID),
                Long.toString(userID),
                Integer.toString(pageIndex),
                e);

        String url = VIDEO_SERVER + "/comment/list/?e=" + e
                + "&VideoID=" + videoID
                + "&UserID=" + userID
                + "&PageIndex=" + pageIndex
                + "&token=" + token;

        Http.getJson(getExecutor(), url, h);
    }

    public static void addComment(long videoID, long userID, String session, String msg, Handler h) {
        String e = Tools.getTimeMillis();
        // The comment text is signed as given, then sent in the POST body rather than the URL.
        String token = ClientConfig.generateToken(Long.toString(videoID), Long.toString(userID), session, msg, e);

        String url = VIDEO_SERVER + "/comment/add/?e=" + e;

        AddCommentObject addObj = new AddCommentObject();
        addObj.VideoID = videoID;
        addObj.UserID = userID;
        addObj.Session = session;
        addObj.Msg = msg;
        addObj.token = token;

        Http.post(getExecutor(), h, url, GSON.toJson(addObj));
    }

    public static void getNewVideos(int pageIndex, Handler h) {
        String e = Tools.getTimeMillis();

        String url = VIDEO_SERVER + "/list/?e=" + e;

        // The query is built in steps, but the token, appended last, covers only pageIndex and e.
        url += "&PageIndex=" + pageIndex;

        String token = ClientConfig.generateToken(Integer.toString(pageIndex), e);
        url += "&token=" + token;

        Http.getJson(getExecutor(), url, h);
    }

    public static void getMyVideos(long userID, String session, int pageIndex, Handler h) {
        String uid = Long.toString(userID);
        String index = Integer.toString(pageIndex);
        String e = Tools.getTimeMillis();
        // Token inputs are UserID, Session, PageIndex and e, the same values the query then
        // carries.
        String token = ClientConfig.generateToken(uid, session, index, e);

        String url = VIDEO_SERVER + "/list/my/?e=" + e;

        url += "&UserID=" + uid;
        url += "&Session=" + session;
        url += "&PageIndex=" + index;
        url += "&token=" + token;

        Http.getJson(getExecutor(), url, h);
    }

    public static void searchVideos(String key, int pageIndex, Handler h) {
            // Trimming comes first so the token and the query see the same key; a null key throws
            // NullPointerException here.
            key = key.trim();
            String index = Integer.toString(pageIndex);

            String e = Tools.getTimeMillis();
            String token = ClientConfig.generateToken(key, index, e);

            String url = VIDEO_SERVER + "/list/search/?e=" + e;

            // The query carries the encoded key, while the token was built from the plain trimmed
            // one.
            url += "&Key=" + StringUtil.getEncodeStr(key);
            url += "&PageIndex=" + index;
            url += "&token=" + token;

            Http.getJson(getExecutor(), url, h);
    }

    public static void getHotTags(long userID,Handler h)
    {
        String uid = Long.toString(userID);
        String e = Tools.getTimeMillis();
        // Only the user ID and e are signed; no session is needed.
        String token = ClientConfig.generateToken(uid,e);

        String url = VIDEO_SERVER + "/tag/top/?e=" + e;
        url += "&UserID=" + uid;
        url += "&token=" + token;

        Http.getJson(getExecutor(),url,h);
    }

    public static void likeTargetVideo(Long videoID,long userID,String session,boolean isLike, Handler h)
    {
        // For videoID 5, userID 42 and isLike true, the token inputs are "5", "42", session, "1"
        // and e, in that order.
        String like = isLike ? "1" : "0";
        // videoID is a boxed Long, so a null value throws NullPointerException when converted.
        String vid = Long.toString(videoID);
        String uid = Long.toString(userID);
        String e = Tools.getTimeMillis();

        String token = ClientConfig.generateToken(vid, uid, session,like, e);
        String url = VIDEO_SERVER+ "/like/?e=" + e + "&VideoID=" + vid + "&UserID=" + uid+ "&Session=" + session + "&Like=" + like + "&token=" + token;

        Http.getJson(getExecutor(), url, h);
    }

    public static void likeVideoComment(long videoID,int cmtID,long userID,String session,boolean isLike, Handler h)
    {
        String like = isLike ? "1" : "0";
        String vid = Long.toString(videoID);
        String id = Integer.toString(cmtID);
        String uid = Long.toString(userID);
        String e = Tools.getTimeMillis();

        // The comment ID sits between the video and user IDs in both the token inputs and the
        // query, where it is named id.
        String token = ClientConfig.generateToken(vid, id,uid, session,like, e);
        String url = VIDEO_SERVER + "/comment/like/?e=" + e + "&VideoID=" + vid + "&id=" + id + "&UserID=" + uid+ "&Session=" + session + "&Like=" + like + "&token=" + token;

        Http.getJson(getExecutor(), url, h);
    }

    public static void deleteVideo(long videoID,long userID,String session, Handler h)
    {
        String vid = Long.toString(videoID);
        String uid = Long.toString(userID);
        String e = Tools.getTimeMillis();

        // Deletion is a GET; video ID, user ID, session and e are signed and repeated in the
        // query.
        String token = ClientConfig.generateToken(vid, uid, session, e);
        String url = VIDEO_SERVER + "/del/?e=" + e + "&VideoID=" + vid + "&UserID=" + uid + "&Session=" + session + "&token=" + token;

        Http.getJson(getExecutor(), url, h);
    }

    public static void editVideo(long userID, String session, VideoObject obj, Handler h) {
        String e = Tools.getTimeMillis();
        String uid = Long.toString(userID);
        String width = Integer.toString(obj.Width);
        String height = Integer.toString(obj.Height);
        String size = Long.toString(obj.Size);
        String length = Long.toString(obj.Length);
        String isComment = Integer.toString(obj.IsComment);
        String tags = obj.tagsToString();
        // Unlike issue, the token starts with the existing video ID, and the request goes to the
        // update path.
        String vid = Long.toString(obj.VideoID);

        String token = ClientConfig.generateToken(
                vid,
                uid,
                session,
                obj.Name,
                obj.Path,
                obj.Snapshot,
                obj.About,
                width,
                height,
                isComment,
                size,
                length,
                tags,
                e);

        String url = VIDEO_SERVER + "/update/?e=" + e;

        VideoIssueObject issueObj = new VideoIssueObject();
        // The same VideoIssueObject type as issue is reused, so an edit sends the same body shape
        // with its own token.
        issueObj.copy(obj);
        issueObj.UserID = userID;
        issueObj.Session = session;
        issueObj.token = token;

        Http.post(getExecutor(), h, url, GSON.toJson(issueObj));
    }
}
