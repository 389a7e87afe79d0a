/*
 * Request body for signing up, with account, profile and external-source fields; it is not a reply
 * and has no decoding step.
 */
package cn.renrador.model;

public class UserRegObject {
    public String Account;
    public String Password;
    public String UserName;
    public String PhoneNumber;
    public String ExtID;
    public int ExtSource;
    public int Sex;
    public String Avatar;
    public String FileIdent;
    public String token;
}
