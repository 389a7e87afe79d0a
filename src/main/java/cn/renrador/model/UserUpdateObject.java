/*
 * Request body for editing a profile; UserID picks the user and Session goes with it.
 */
package cn.renrador.model;

public class UserUpdateObject {
    public long UserID;
    public String Session;
    public int Sex;
    public String UserName;
    public String Avatar;
    public String About;
    public String PhoneNumber;
    public String Email;
    public String token;
}
