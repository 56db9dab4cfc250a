/*
 * Holds the vendor JSON media type that the API handlers also produce.
 */
package com.lanvebex.i3dx.rest.appservices.api;

public class APIConstants {
    public static final String API_MIME_TYPE = "application/vnd.3dcompass+json";
}
