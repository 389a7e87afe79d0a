/*
 * A reply with only the shared error and status fields and nothing to decode.
 */
package cn.renrador.model;

public class ResultObject extends HttpResponseObject {
}
