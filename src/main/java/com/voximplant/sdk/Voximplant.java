/*
 * This static, unsynchronized field is shared by every connect; GatewayTest expects "name-1.2.3"
 * appended after an underscore and "name-1.2" left off.
 */
package com.voximplant.sdk;

public class Voximplant {

    /**
     * Appended to the client version sent to the gateway; null until the library's caller sets it.
     */
    public static String subVersion;
}
