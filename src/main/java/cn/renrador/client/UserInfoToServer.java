/*
 * Builds the user-account requests: register, login, session check, profile fetch and update,
 * liking a user, and sending and verifying a phone code. Each method takes the e value from
 * Tools.getTimeMillis and passes the request's fields plus e to ClientConfig.generateToken. It
 * then either appends everything to a GET query, or stores the token in a model object that Gson
 * serializes as a POST body. All calls run on the shared executor from CommonClient, and the
 * Handler is handed to Http along with the request.
 */
package cn.renrador.client;

import android.os.Handler;

import cn.renrador.client.config.ClientConfig;
import cn.renrador.client.util.Http;
import cn.renrador.client.util.Tools;
import cn.renrador.model.UserLogInObject;
import cn.renrador.model.UserObject;
import cn.renrador.model.UserRegObject;
import cn.renrador.model.UserUpdateObject;
import cn.renrador.utils.StringUtil;

public class UserInfoToServer extends CommonClient {
    private static final String USER_SERVER = "https://api.service.example/user";


    /**
     * Token inputs run in a fixed order ending with e, with ExtSource and Sex turned into strings
     * first. The token is written into the caller's object, so that object is changed by the call.
     */
    public static void registerUser(UserRegObject user, Handler h) {
        String e = Tools.getTimeMillis();

        String token = ClientConfig.generateToken(
                user.Account,
                user.Password,
                user.UserName,
                user.PhoneNumber,
                user.ExtID, String.valueOf(user.ExtSource),
                String.valueOf(user.Sex),
                user.Avatar,
                user.FileIdent,
                e);

        user.token = token;

        String url = USER_SERVER + "/register/?e=" + e;
        Http.post(getExecutor(), h, url, GSON.toJson(user));
    }

    public static void checkSession(UserObject user, Handler h) {
        String e = Tools.getTimeMillis();

        // The same UserID, Session and e go into both the token and the query, so changing one
        // place means changing the other.
        String token = ClientConfig.generateToken(String.valueOf(user.UserID), user.Session, e);
        String url = USER_SERVER + "/login/v2/?e=" + e + "&UserID=" + user.UserID + "&Session=" + user.Session + "&token=" + token;

        Http.getJson(getExecutor(), url, h);
    }

    public static void logIn(String account, String pwd, Handler h) {
        String e = Tools.getTimeMillis();

        // Only account, password and e feed the token; the URL carries just e, while the
        // credentials and token go in the POST body.
        String token = ClientConfig.generateToken(account, pwd, e);
        String url = USER_SERVER + "/login/?e=" + e;

        UserLogInObject user = new UserLogInObject();
        user.Account = account;
        user.Password = pwd;
        user.token = token;

        Http.post(getExecutor(), h, url, GSON.toJson(user));
    }

    public static void getUserInfo(UserObject user, Handler h) {
        String e = Tools.getTimeMillis();
        // Same signing and query as checkSession; only the path differs.
        String token = ClientConfig.generateToken(String.valueOf(user.UserID), user.Session, e);
        String url = USER_SERVER + "/info/?e=" + e + "&UserID=" + user.UserID + "&Session=" + user.Session + "&token=" + token;

        Http.getJson(getExecutor(), url, h);
    }


    public static void likeTargetUser(long userID,long targetID,boolean isLike,Handler h)
    {
        // For userID 42, targetID 7 and isLike false, the token is built from "42", "7", "0" and
        // e, and the query ends with &UserID=42&TargetID=7&Like=0 before the token.
        String like = isLike ? "1" : "0";
        String uid = Long.toString(userID);
        String tid = Long.toString(targetID);
        String e = Tools.getTimeMillis();

        String token = ClientConfig.generateToken(uid, tid, like, e);
        String url = USER_SERVER + "/like/?e=" + e + "&UserID=" + uid + "&TargetID=" + tid + "&Like=" + like + "&token=" + token;

        Http.getJson(getExecutor(), url, h);
    }

    public static void UpdateUserInfo(UserUpdateObject user,Handler h)
    {
        String e = Tools.getTimeMillis();

        String token = ClientConfig.generateToken(
                String.valueOf(user.UserID),
                user.Session,
                String.valueOf(user.Sex),
                user.UserName,
                user.Avatar,
                user.About,
                user.PhoneNumber,
                user.Email,
                e);


        user.token = token;

        String url = USER_SERVER + "/update/info/?e=" + e;

        Http.post(getExecutor(), h, url, GSON.toJson(user));
    }

    public static void getCode(String phone, Handler h) {
        String e = Tools.getTimeMillis();
        // The token uses the raw phone string, while the URL carries its encoded form.
        String token = ClientConfig.generateToken(phone, e);
        String url = "http://api.service.example//send/code/?PhoneNumber=" + StringUtil.getEncodeStr(phone) + "&token=" + token + "&e=" + e;

        Http.getJson(getExecutor(), url, h);
    }

    public static void checkCode(int ID, String code, Handler h) {
        String e = Tools.getTimeMillis();
        String token = ClientConfig.generateToken(String.valueOf(ID), code, e);
        String url = "http://api.service.example//verify/code/?id="+ID+"&Code=" + code + "&token=" + token + "&e=" + e;

        Http.getJson(getExecutor(), url, h);
    }
}
