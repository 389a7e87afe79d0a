/*
 * Checks each UserInfoToServer call against the server, mostly by making the call and then reading
 * its effect back through another call: likes and updates through getUserInfo, and codes through
 * checkCode. Each test signs up its own account with a distinct prefix, and the last test covers
 * the error statuses that reach onFailure.
 */
package cn.renrador.client;

import static cn.renrador.client.config.ClientConfig.ResponseStatus.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Message;

import org.junit.Test;

import cn.renrador.client.util.Http;
import cn.renrador.model.UserObject;
import cn.renrador.model.UserRegObject;
import cn.renrador.model.UserUpdateObject;
import server.ApiServer;

public class UserInfoToServerTest extends ServerCalls {
    @Test
    public void registerUser() throws Exception {
        UserObject user = signUp("reg-alice");
        assertTrue(user.UserID > 0);
        assertTrue(user.Session.length() > 0);
        assertEquals("reg-alice", user.Account);
        assertEquals("名字 reg-alice", user.UserName);
        // The last request the server saw was this sign-up, which carried the password, and the
        // server's flag must be set for it.
        assertTrue("password sent in clear", ApiServer.lastRequestSecure);
    }

    @Test
    public void logIn() throws Exception {
        UserObject signedUp = signUp("login-bob");
        UserObject user = ok(r -> UserInfoToServer.logIn("login-bob", "pw-login-bob", user(r)));
        assertEquals(signedUp.UserID, user.UserID);
        // Each log-in issues a new Session, so it differs from the one given at sign-up.
        assertNotEquals(signedUp.Session, user.Session);
        assertTrue("password sent in clear", ApiServer.lastRequestSecure);
    }

    @Test
    public void checkSession() throws Exception {
        UserObject signedUp = signUp("session-carol");
        UserObject user = ok(r -> UserInfoToServer.checkSession(signedUp, user(r)));
        assertEquals(signedUp.UserID, user.UserID);
        assertEquals("名字 session-carol", user.UserName);
    }

    @Test
    public void getUserInfo() throws Exception {
        UserObject signedUp = signUp("info-dave");
        UserObject user = ok(r -> UserInfoToServer.getUserInfo(signedUp, user(r)));
        assertEquals("info-dave", user.Account);
        // A new account starts with no likes.
        assertEquals(0, user.UserLike);
    }

    @Test
    public void likeTargetUser() throws Exception {
        UserObject fan = signUp("like-erin");
        UserObject star = signUp("like-frank");
        // true adds a like and false removes it; both answer 1, and the count read back goes from
        // 1 to 0.
        assertEquals(1, (int) ok(r -> UserInfoToServer.likeTargetUser(fan.UserID, star.UserID, true, status(r))));
        assertEquals(1, ((UserObject) ok(r -> UserInfoToServer.getUserInfo(star, user(r)))).UserLike);
        assertEquals(1, (int) ok(r -> UserInfoToServer.likeTargetUser(fan.UserID, star.UserID, false, status(r))));
        assertEquals(0, ((UserObject) ok(r -> UserInfoToServer.getUserInfo(star, user(r)))).UserLike);
    }

    @Test
    public void updateUserInfo() throws Exception {
        UserObject signedUp = signUp("update-grace");
        UserUpdateObject update = new UserUpdateObject();
        update.UserID = signedUp.UserID;
        update.Session = signedUp.Session;
        update.Sex = 2;
        // The text holds &, %, + and =, which URL encoding treats specially, so the readback
        // checks that they return unchanged.
        update.UserName = "新名字 & 100%";
        update.About = "关于我 a+b=c";
        update.Email = "grace@example.org";
        assertEquals(1, (int) ok(r -> UserInfoToServer.UpdateUserInfo(update, status(r))));

        UserObject user = ok(r -> UserInfoToServer.getUserInfo(signedUp, user(r)));
        assertEquals("新名字 & 100%", user.UserName);
        assertEquals("关于我 a+b=c", user.About);
        // Email is not among the fields that UserObject.decodeString decodes, so it is compared as
        // received.
        assertEquals("grace@example.org", user.Email);
        assertEquals(2, user.Sex);
    }

    @Test
    public void getCode() throws Exception {
        int id = ok(r -> UserInfoToServer.getCode("13800000001", status(r)));
        // getCode answers an id, not the code itself; ApiServer.code gives the six-digit code
        // issued under that id.
        assertTrue(ApiServer.code(id).matches("\\d{6}"));
    }

    @Test
    public void checkCode() throws Exception {
        int id = ok(r -> UserInfoToServer.getCode("13800000002", status(r)));
        // Sending back the exact code that was issued must answer 1.
        assertEquals(1, (int) ok(r -> UserInfoToServer.checkCode(id, ApiServer.code(id), status(r))));
    }

    @Test
    public void errorRepliesReachOnFailure() throws Exception {
        UserObject user = signUp("error-heidi");
        // A known account with a wrong password and an unknown account get different statuses.
        assertEquals(ERROR_USER_PASSWORD, failure(r -> UserInfoToServer.logIn("error-heidi", "wrong", user(r))));
        assertEquals(ERROR_USER_ACCOUNT, failure(r -> UserInfoToServer.logIn("error-nobody", "pw", user(r))));

        UserObject stale = new UserObject();
        stale.UserID = user.UserID;
        stale.Session = "not-a-session";
        // A real UserID with a made-up Session is refused by checkSession.
        assertEquals(ERROR_USER_SESSION, failure(r -> UserInfoToServer.checkSession(stale, user(r))));

        UserRegObject again = new UserRegObject();
        again.Account = "error-heidi";
        again.Password = "other";
        // Signing up an existing account again fails, whatever the password.
        assertEquals(ERROR_USER_ACCOUNT_EXIST, failure(r -> UserInfoToServer.registerUser(again, user(r))));

        int id = ok(r -> UserInfoToServer.getCode("13800000003", status(r)));
        // Picks a code that differs from the issued one even when the issued one is 000000.
        String wrong = ApiServer.code(id).equals("000000") ? "111111" : "000000";
        assertEquals(ERROR_VERIFY, failure(r -> UserInfoToServer.checkCode(id, wrong, status(r))));

        // A reply that isn't one (here a 404) reaches onFailure with 0.
        assertEquals(0, failure(r -> Http.getJson(CommonClient.getExecutor(), "http://api.service.example/nowhere/", user(r))));
        // So does a status reply that is empty, without a status, or an HTML page.
        for (String body : new String[] {"", "{}", "<html><body>502 Bad Gateway</body></html>"}) {
            // Feeds body straight to the status handler's handleMessage as an OK message, with no
            // network involved, and uses body as the assertion message so a failure names the
            // case.
            assertEquals(body, 0, failure(r -> status(r).handleMessage(Message.obtain(null, Http.MESSAGE_WHAT_OK, body))));
        }
    }
}
