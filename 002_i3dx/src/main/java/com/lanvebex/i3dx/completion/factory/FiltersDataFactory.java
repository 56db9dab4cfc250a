/*
 * Creates empty filter data, handing it back only through the FiltersData interface.
 */
package com.lanvebex.i3dx.completion.factory;

import com.lanvebex.i3dx.completion.api.FiltersData;
import com.lanvebex.i3dx.completion.internal.FiltersDataImpl;

public class FiltersDataFactory {

    public static FiltersData createFiltersData() {
        return new FiltersDataImpl();
    }
}
