/*
 * Stand-in for the PLM framework's MapList: a list of maps, one per object (see README: stubs/).
 */
package com.calnera.apps.domain.util;

import java.util.ArrayList;
import java.util.Map;

@SuppressWarnings("rawtypes")
public class MapList extends ArrayList<Map> {

    private static final long serialVersionUID = 1L;
}
