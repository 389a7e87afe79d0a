/*
 * A user as replies carry it, including the Session that later calls send back; decodeString
 * decodes only UserName and About, so the other text fields stay as received.
 */
package cn.renrador.model;

import cn.renrador.utils.StringUtil;

public class UserObject extends HttpResponseObject {
    public long UserID;
    public String Session;
    public String Account;
    public String UserName;
    public String Avatar;
    public String About;
    public String PhoneNumber;
    public String Email;
    public int Sex;
    public int UserLike;

    @Override
    public void decodeString() {
        UserName = StringUtil.getDecodeStr(UserName);
        About = StringUtil.getDecodeStr(About);
    }
}
