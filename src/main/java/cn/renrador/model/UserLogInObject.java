/*
 * Request body for logging in; it is not a reply, so nothing is decoded.
 */
package cn.renrador.model;

public class UserLogInObject {
    public String Account;
    public String Password;
    public String token;
}
