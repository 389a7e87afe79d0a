/*
 * A comment as replies carry it; decodeString URL-decodes only the author's name and the message,
 * and leaves the ids and like count as parsed.
 */
package cn.renrador.model;

import cn.renrador.utils.StringUtil;

public class CommentObject extends HttpResponseObject {
    public int id;
    public long VideoID;
    public long UserID;
    public String UserName;
    public String Msg;
    public int CommentLike;

    @Override
    public void decodeString() {
        UserName = StringUtil.getDecodeStr(UserName);
        Msg = StringUtil.getDecodeStr(Msg);
    }
}
