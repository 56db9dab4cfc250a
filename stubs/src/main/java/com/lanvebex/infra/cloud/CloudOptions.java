/*
 * Stand-in for the hosting platform's com.lanvebex.infra.cloud.CloudOptions (see README: stubs/):
 * this host runs on premise unless the setting CLOUD_MODE is true.
 */
package com.lanvebex.infra.cloud;

public class CloudOptions {

    public static boolean isCloudMode() {
        return Boolean.parseBoolean(System.getenv("CLOUD_MODE"));
    }
}
