/*
 * Checked exception with no fields or message of its own.
 */
package com.lanvebex.i3dx.xmql.depr.engine;

public class NotAcceptableException extends Exception {
}
