package com.lanvebex.i3dx.core.model;

/**
 * Options of a delete operation; the default options delete what the inputs name.
 */
public class I3DXDeleteOptions {
}
