/*
 * Holds the client's fixed settings: the signing key, the server address, a time window and the
 * numeric result codes the server returns, plus a helper that signs request parameters by hashing
 * them together with the key.
 */
package cn.renrador.client.config;

import cn.renrador.utils.MD5Util;

public class ClientConfig {
    public static final String KEY_PRIVATE = "YOUR_PRIVATE_KEY";
    public static final String SERVER = "http://api.pen-service.example/";

    /**
     * Three hours in milliseconds (3 × 3600 × 1000 = 10,800,000), the same span the -1002 note
     * below gives for timestamp drift.
     */
    public static final int OVERTIME = 3 * 60 * 60 * 1000;

    public static class ResponseStatus {
        public static final int ERROR = 0;
        public static final int YES = 1;

        /* 错误码含义说明
        错误码	说明
        -1000	参数错误
        -1001	token验证失败
        -1002	时间戳失效（服务器时间与传过来的时间超过3小时）
        -1003	非强制更新的提示性版本更新
        -1004	手机校验失败

        ＊＊＊＊＊USER服务＊＊＊＊＊

        -2000	用户服务：用户信息错误
        -2001	用户服务：注册失败
        -2002	用户后台登录失败
        -2003	session无效/用户没有登录
        -2004	账号为空/账号不存在
        -2005	密码不匹配
        -2006	账号已存在
        -2007	手机号格式错误
        */
        public static final int ERROR_PARAMETER = -1000;
        public static final int ERROR_TOKEN = -1001;
        public static final int ERROR_TIMEOUT = -1002;
        public static final int ERROR_UPDATE = -1003;
        public static final int ERROR_VERIFY = -1004;

        public static final int ERROR_USER_INFO = -2000;
        public static final int ERROR_USER_REGISTER = -2001;
        public static final int ERROR_USER_LOGIN = -2002;
        public static final int ERROR_USER_SESSION = -2003;
        public static final int ERROR_USER_ACCOUNT = -2004;
        public static final int ERROR_USER_PASSWORD = -2005;
        public static final int ERROR_USER_ACCOUNT_EXIST = -2006;
        public static final int ERROR_USER_PHONENUMBER = -2007;
    }

    /**
     * Joins the parameters with underscores, turning null ones into empty text, puts the private
     * key last and hashes the result with MD5Util. For ("a", null, "b") the string is "_a__b_"
     * plus the key; substring(1) drops the leading underscore, leaving "a__b_" plus the key. With
     * no parameters only the key is hashed.
     */
    public static String generateToken(String... parameters) {
        String token_key = "";
        for (String value : parameters) {
            token_key += "_" + (value == null ? "" : value);
        }
        token_key += "_" + ClientConfig.KEY_PRIVATE;
        token_key = token_key.substring(1);
        return MD5Util.getMD5String(token_key);
    }
}
