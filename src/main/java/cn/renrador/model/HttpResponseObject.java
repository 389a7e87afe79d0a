/*
 * Base of every reply type, holding the error and status fields that all replies share.
 */
package cn.renrador.model;

public class HttpResponseObject {
    public int error;
    public int status;

    // URL-decodes the text fields of a reply in place
    public void decodeString() {
    }
}
