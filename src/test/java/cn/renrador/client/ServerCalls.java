/*
 * Base for the client tests: it starts the server once per test class and turns each asynchronous
 * call into a blocking step. A test gives call, ok or failure a lambda that starts the call with a
 * handler from one of the factories below. That handler records the outcome in the lambda's Reply,
 * and call spins the main looper until onFinish marks it done. signUp and publish build on ok to
 * give a test a user or a video in one line.
 */
package cn.renrador.client;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.renrador.client.handler.GetCommentListHandler;
import cn.renrador.client.handler.GetResponseStatusHandler;
import cn.renrador.client.handler.GetTagsHandler;
import cn.renrador.client.handler.GetVideoInfoHandler;
import cn.renrador.client.handler.GetVideoListHandler;
import cn.renrador.client.handler.UserLoginHandler;
import cn.renrador.model.CommentObject;
import cn.renrador.model.TagObject;
import cn.renrador.model.UserObject;
import cn.renrador.model.UserRegObject;
import cn.renrador.model.VideoObject;
import server.ApiServer;

/** Calls the library against the stand-in server, as an app does, with handlers that record the reply. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerCalls {
    /** A handler's target: what reached the handler. */
    public static class Reply {
        public Object value;
        /**
         * Boxed, so null means onFailure never ran, while 0 is still a status that a failure can
         * carry.
         */
        public Integer failure;
        /**
         * call waits on this alone, so both ok and failure rely on onFinish running after either
         * outcome.
         */
        public boolean finished;
    }

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs once before a test class's tests, so the tests of a class share one server; for
        // this reason account and tag names carry per-test prefixes.
        ApiServer.start();
    }

    /** Makes the call, then runs the main looper until the handler's onFinish ran. */
    public static Reply call(Consumer<Reply> call) throws InterruptedException {
        Reply reply = new Reply();
        call.accept(reply);
        long end = System.currentTimeMillis() + 10000;
        while (!reply.finished) {
            // Checked before each pass, so a call that never finishes fails the test after ten
            // seconds instead of hanging it.
            assertTrue("no reply within 10 s", System.currentTimeMillis() < end);
            // Runs the handler callbacks posted to the main looper; the sleep lets the reply
            // arrive between passes.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return reply;
    }

    @SuppressWarnings("unchecked")
    public static <T> T ok(Consumer<Reply> call) throws InterruptedException {
        Reply reply = call(call);
        assertNull("failure", reply.failure);
        assertNotNull("no value", reply.value);
        return (T) reply.value;
    }

    /**
     * Returns the status that onFailure got, once it has checked that onSuccess never ran.
     */
    public static int failure(Consumer<Reply> call) throws InterruptedException {
        Reply reply = call(call);
        assertNull("value", reply.value);
        assertNotNull("no failure", reply.failure);
        return reply.failure;
    }

    public static UserLoginHandler<Reply> user(Reply reply) {
        return new UserLoginHandler<Reply>(reply) {
            public void onSuccess(Reply r, UserObject user) { r.value = user; }
            public void onFailure(Reply r, int status) { r.failure = status; }
            public void onFinish(Reply r) { r.finished = true; }
        };
    }

    /**
     * What onSuccess receives depends on the call: the new id for issue, addComment and getCode,
     * and 1 for likes, updates, deletes and checkCode, as the tests expect.
     */
    public static GetResponseStatusHandler<Reply> status(Reply reply) {
        return new GetResponseStatusHandler<Reply>(reply) {
            public void onSuccess(Reply r, int status) { r.value = status; }
            public void onFailure(Reply r, int status) { r.failure = status; }
            public void onFinish(Reply r) { r.finished = true; }
        };
    }

    public static GetVideoInfoHandler<Reply> video(Reply reply) {
        return new GetVideoInfoHandler<Reply>(reply) {
            public void onSuccess(Reply r, VideoObject video) { r.value = video; }
            public void onFailure(Reply r, int status) { r.failure = status; }
            public void onFinish(Reply r) { r.finished = true; }
        };
    }

    public static GetVideoListHandler<Reply> videos(Reply reply) {
        return new GetVideoListHandler<Reply>(reply) {
            public void onSuccess(Reply r, List<VideoObject> list) { r.value = list; }
            public void onFailure(Reply r, int status) { r.failure = status; }
            public void onFinish(Reply r) { r.finished = true; }
        };
    }

    public static GetCommentListHandler<Reply> comments(Reply reply) {
        return new GetCommentListHandler<Reply>(reply) {
            public void onSuccess(Reply r, List<CommentObject> list) { r.value = list; }
            public void onFailure(Reply r, int status) { r.failure = status; }
            public void onFinish(Reply r) { r.finished = true; }
        };
    }

    public static GetTagsHandler<Reply> tags(Reply reply) {
        return new GetTagsHandler<Reply>(reply) {
            public void onSuccess(Reply r, List<TagObject> list) { r.value = list; }
            public void onFailure(Reply r, int status) { r.failure = status; }
            public void onFinish(Reply r) { r.finished = true; }
        };
    }

    public static UserObject signUp(String account) throws InterruptedException {
        UserRegObject reg = new UserRegObject();
        reg.Account = account;
        // The tests rely on these patterns: logIn sends "pw-" plus the account, and the name read
        // back is "名字 " plus the account.
        reg.Password = "pw-" + account;
        reg.UserName = "名字 " + account;
        // Fails the test unless sign-up succeeds, so reusing an account name against the same
        // server breaks it.
        return ok(r -> UserInfoToServer.registerUser(reg, user(r)));
    }

    /** Publishes a video of the user's with these tags; gives its VideoID. */
    public static long publish(UserObject user, String name, String... tags) throws InterruptedException {
        VideoObject video = new VideoObject();
        video.Name = name;
        // Path and About are built from the name; editVideo expects About to read "about before"
        // for a video named "before".
        video.Path = "/videos/" + name + ".mp4";
        video.About = "about " + name;
        // With no tags given, Tags is an empty list, not null.
        video.Tags = new ArrayList<>(Arrays.asList(tags));
        // status stores the id as an Integer; it unboxes here and widens to long on return.
        int id = ok(r -> VideoInfoToServer.issue(user.UserID, user.Session, video, status(r)));
        return id;
    }

    public static List<Long> ids(List<VideoObject> videos) {
        List<Long> ids = new ArrayList<>();
        // Keeps the list's order, so tests check newest-first ordering as well as contents.
        for (VideoObject video : videos) ids.add(video.VideoID);
        return ids;
    }
}
