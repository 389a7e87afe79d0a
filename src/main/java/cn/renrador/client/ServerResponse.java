/*
 * Carries a single public status string and no behavior.
 */
package cn.renrador.client;

public class ServerResponse {
    public String status;
}
