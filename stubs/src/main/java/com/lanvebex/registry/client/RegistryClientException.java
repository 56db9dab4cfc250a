/*
 * Stand-in for the platform registry client's error (see README: stubs/).
 */
package com.lanvebex.registry.client;

public class RegistryClientException extends Exception {

    public RegistryClientException(String message) {
        super(message);
    }
}
