/*
 * Request body for posting a comment; unlike the reply types, it has no decoding step.
 */
package cn.renrador.model;

public class AddCommentObject {
    public long VideoID;
    public long UserID;
    public String Session;
    public String Msg;
    public String token;
}
