/*
 * Calls the index server's mobile path with one signed GET, where the token is built from the e
 * value alone and both travel in the query string.
 */
package cn.renrador.client;

import android.os.Handler;

import cn.renrador.client.config.ClientConfig;
import cn.renrador.client.util.Http;
import cn.renrador.client.util.Tools;

public class HomeInfoToServer extends CommonClient {
    private static final String HOME_SERVER = "http://api.service.example/index";

    public static void getHomeInfo(Handler h) {
        String e = Tools.getTimeMillis();

        String token = ClientConfig.generateToken(e);
        String url = HOME_SERVER + "/mobile/?e=" + e + "&token=" + token;

        Http.getJson(getExecutor(), url, h);
    }
}
