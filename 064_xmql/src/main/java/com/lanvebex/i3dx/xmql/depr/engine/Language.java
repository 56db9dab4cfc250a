/*
 * The four languages that an Input can declare.
 */
package com.lanvebex.i3dx.xmql.depr.engine;

public enum Language {
    MQL,
    xMQL,
    PLMQL,
    IPML
}
