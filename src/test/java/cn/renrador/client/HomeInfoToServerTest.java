/*
 * Publishes eleven videos under one tag, then checks the home reply: the videos must be the ten
 * newest, newest first, and the tag list must hold at most ten entries, with this tag counted over
 * all eleven.
 */
package cn.renrador.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import cn.renrador.client.handler.GetHomeInfoHandler;
import cn.renrador.model.HomeInfoObject;
import cn.renrador.model.TagObject;
import cn.renrador.model.UserObject;

public class HomeInfoToServerTest extends ServerCalls {
    @Test
    public void getHomeInfo() throws Exception {
        UserObject user = signUp("home-zoe");
        List<Long> newest = new ArrayList<>();
        // Inserting at index 0 keeps the list newest first, from "home 10" down to "home 0".
        for (int i = 0; i < 11; i++) newest.add(0, publish(user, "home " + i, "home-首页"));
        HomeInfoObject home = ok(r -> HomeInfoToServer.getHomeInfo(new GetHomeInfoHandler<Reply>(r) {
            public void onSuccess(Reply t, HomeInfoObject info) { t.value = info; }
            public void onFailure(Reply t, int status) { t.failure = status; }
            public void onFinish(Reply t) { t.finished = true; }
        }));
        assertEquals(newest.subList(0, 10), ids(home.Videos));
        assertEquals("home 10", home.Videos.get(0).Name);
        assertTrue(home.Tags.size() <= 10);
        TagObject tag = home.Tags.stream().filter(t -> t.Name.equals("home-首页")).findFirst().get();
        // The count covers all eleven videos, not only the ten that are listed.
        assertEquals(11, tag.Count);
    }
}
