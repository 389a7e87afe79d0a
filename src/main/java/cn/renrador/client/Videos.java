/*
 * Builds signed requests to a video service and hands them to the shared HTTP helper, which
 * reports results to the caller's Handler. Each method reads a millisecond timestamp, passes it
 * with the request fields to ClientConfig.generateToken, and sends that timestamp as parameter e
 * together with the token. add posts form fields, while the other two methods put everything in
 * the query string.
 */
package cn.renrador.client;

import android.os.Handler;

import cn.renrador.client.config.ClientConfig;
import cn.renrador.client.util.Http;
import cn.renrador.client.util.Tools;

import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.util.ArrayList;

/**
 * Video接口
 */
public class Videos extends CommonClient {


    // BASE URL
    private static final String VIDEO_SERVER = "https://api.service.example/video";


    /**
     * 添加视频
     *
     * @param UserID  UserID
     * @param name    视频名称
     * @param path    视频路径
     * @param tags    视频标签
     * @param handler 接收结果的 Handler
     */
    public static void add(String UserID, String name, String path, String tags, Handler handler) {
        // The same timestamp string must go both into the URL and into the token, so it is read
        // once here.
        String e = Tools.getTimeMillis();
        String url = VIDEO_SERVER + "/add/" + "?" + "e=" + e ;
        ArrayList<BasicNameValuePair> postData = new ArrayList<>();
        postData.add(new BasicNameValuePair("UserID", UserID));
        postData.add(new BasicNameValuePair("Name", name));
        postData.add(new BasicNameValuePair("Path", path));
        postData.add(new BasicNameValuePair("Tags", tags));
        // The token covers UserID, name, path, tags and e in that order, so adding or reordering
        // fields means changing this argument list too.
        postData.add(new BasicNameValuePair("token", ClientConfig.generateToken(UserID,name,path,tags,e)));
        Http.post(getExecutor(),handler,url, postData);

    }
    //video/info
    /**
     * @param videoId 视频 ID
     * @param userId  用户 ID
     * @param handler 接收结果的 Handler
     */
    public static void getInfo(int videoId, int userId, Handler handler) {
        String e = Tools.getTimeMillis();
        // Both IDs are turned into decimal text first, so videoId 42 is signed as "42", matching
        // what the URL carries.
        String token = ClientConfig.generateToken(Integer.toString(videoId),Integer.toString(userId),e);
        String url = VIDEO_SERVER + "/info/" + "?" + "e=" + e;
        url = url + "&VideoID=" + videoId;
        url = url + "&UserID=" + userId;
        url = url + "&token=" + token;
        Http.getJson(getExecutor(), url, handler);
    }



    /**
     * Fetches one page of the user's own video list, signed with UserID, Session, page index and
     * timestamp.
     */
    public static void getCourseVideos(String UserID, String Session, int pageIndex, Handler handler) {
        String e = Tools.getTimeMillis();
        String url = VIDEO_SERVER + "/list/my/" + "?" + "e=" + e;
        url = url + "&UserID=" + UserID;
        url = url + "&Session=" + Session;
        url = url + "&PageIndex=" + pageIndex;
        // pageIndex + "" gives the same decimal text as the URL, so page 3 is signed as "3".
        url = url + "&token=" + ClientConfig.generateToken(UserID, Session, pageIndex + "", e);
        Http.getJson(getExecutor(), url, handler);
    }


    /**
     * Holds one video's ID, name, path and like count in public fields.
     */
    public static class VideoResponse {
        public int VideoID;
        public String Name;
        public String Path;
        public int VideoLike;
    }

}
