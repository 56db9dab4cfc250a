/*
 * Stand-in for the kernel's access-rights API (com.lanvebex.accessrights.model.itf): the grant levels,
 * weakest first (see README: stubs/).
 */
package com.lanvebex.accessrights.model.itf;

public enum EAccessRight {
    read, edit, delegate
}
