package com.lanvebex.i3dx.core.model;

import java.util.ArrayList;
import java.util.List;

/**
 * What a delete operation did: the inputs deleted and the inputs left, which carry their reason.
 */
public class I3DXDeleteOutputs {

    /**
     * The getters return these lists themselves, so what a caller adds or removes changes the
     * outputs.
     */
    private final List<I3DXDeleteInput> deleted = new ArrayList<>();
    private final List<I3DXDeleteInput> notDeleted = new ArrayList<>();

    public List<I3DXDeleteInput> getDeleted() {
        return deleted;
    }

    public List<I3DXDeleteInput> getNotDeleted() {
        return notDeleted;
    }
}
