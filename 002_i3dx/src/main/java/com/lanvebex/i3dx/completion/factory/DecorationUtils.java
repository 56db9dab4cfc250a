/*
 * Exposes the shared decoration manager through its interface type, so callers depend only on that
 * interface.
 */
package com.lanvebex.i3dx.completion.factory;

import com.lanvebex.i3dx.completion.internal.DecorationManager;
import com.lanvebex.i3dx.completion.internal.DecorationManagerItf;

public class DecorationUtils {

    public static DecorationManagerItf getInstance() {
        return DecorationManager.getInstance();
    }
}
