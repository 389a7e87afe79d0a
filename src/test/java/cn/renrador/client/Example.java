/*
 * Chains the calls by hand-off: each private step starts one request, and its handler's onSuccess
 * calls the next step on the Example it is handed, so only one request is in flight at a time. Any
 * onFailure goes to fail, and the last step's onFinish ends the chain; both set done, which the
 * looper loop in run watches.
 */
package cn.renrador.client;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.renrador.client.handler.GetResponseStatusHandler;
import cn.renrador.client.handler.GetVideoListHandler;
import cn.renrador.client.handler.UserLoginHandler;
import cn.renrador.model.UserObject;
import cn.renrador.model.UserRegObject;
import cn.renrador.model.VideoObject;
import server.ApiServer;

/**
 * The library as an app's code uses it: sign up, log in, publish a video and list the new videos,
 * each call started from the reply to the one before. Not a test: run it with
 * mvn -q test -Dtest=Example (under Robolectric, against the stand-in server of stubs/).
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Only fail and the last step's onFinish set this, and the loop in run stops on it.
     */
    private boolean done;

    private void signUp() {
        UserRegObject reg = new UserRegObject();
        reg.Account = "example";
        reg.Password = "secret";
        reg.UserName = "示例 user";
        // Each callback is handed an Example, here this one, and the chain continues through it.
        UserInfoToServer.registerUser(reg, new UserLoginHandler<Example>(this) {
            public void onSuccess(Example app, UserObject user) {
                System.out.println("signed up: UserID " + user.UserID + ", UserName " + user.UserName);
                // Log-in reuses the account and password just registered, so it starts only from
                // this success callback.
                app.logIn();
            }
            public void onFailure(Example app, int status) { app.fail("sign-up", status); }
            // Left empty because the next step's handler takes over; only the last step ends the
            // run.
            public void onFinish(Example app) { }
        });
    }

    private void logIn() {
        UserInfoToServer.logIn("example", "secret", new UserLoginHandler<Example>(this) {
            public void onSuccess(Example app, UserObject user) {
                System.out.println("logged in: Session " + user.Session);
                // publish needs both the UserID and the Session from this log-in reply.
                app.publish(user);
            }
            public void onFailure(Example app, int status) { app.fail("log-in", status); }
            public void onFinish(Example app) { }
        });
    }

    private void publish(UserObject user) {
        VideoObject video = new VideoObject();
        video.Name = "我的第一个视频";
        video.Path = "/videos/first.mp4";
        video.About = "hello";
        video.Tags = Arrays.asList("示例", "first");
        // For issue, the int that success hands back is the new VideoID.
        VideoInfoToServer.issue(user.UserID, user.Session, video, new GetResponseStatusHandler<Example>(this) {
            public void onSuccess(Example app, int videoID) {
                System.out.println("published: VideoID " + videoID);
                app.listNewVideos();
            }
            public void onFailure(Example app, int status) { app.fail("publish", status); }
            public void onFinish(Example app) { }
        });
    }

    private void listNewVideos() {
        VideoInfoToServer.getNewVideos(1, new GetVideoListHandler<Example>(this) {
            public void onSuccess(Example app, List<VideoObject> videos) {
                System.out.println("new videos:");
                for (VideoObject v : videos) {
                    System.out.println("  " + v.VideoID + " " + v.Name + " [" + v.tagsToString() + "] by " + v.UserID);
                }
            }
            public void onFailure(Example app, int status) { app.fail("new videos", status); }
            // Runs after either outcome of this last call, so the loop in run ends both on success
            // and on failure.
            public void onFinish(Example app) { app.done = true; }
        });
    }

    /**
     * Stops the chain early: no later step is started, and done ends run's loop.
     */
    private void fail(String call, int status) {
        System.out.println(call + " failed: " + status);
        done = true;
    }

    @Test
    public void run() throws Exception {
        // Started before the first call, so sign-up has a server to reach.
        ApiServer.start();
        signUp();
        // An app's main looper runs by itself; here Robolectric's is run until the last reply.
        for (long end = System.currentTimeMillis() + 10000; !done && System.currentTimeMillis() < end; Thread.sleep(5)) {
            // Each pass runs the callbacks already posted to the main looper, and the sleep gives
            // the replies time to arrive; if ten seconds pass first, the loop just stops without
            // an assertion.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
