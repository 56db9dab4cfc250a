/*
 * Picks the type of content resolver from which of the workspace name and tag list are non-empty,
 * treating null and empty the same way.
 */
package com.lanvebex.i3dx.web.contenttracker;

import com.lanvebex.i3dx.api.contenttracker.WSIAuthoringKey;
import com.lanvebex.i3dx.api.contenttracker.WSIContentResolver;
import com.lanvebex.i3dx.api.contenttracker.WSIReadKey;
import com.lanvebex.i3dx.api.contenttracker.WSIWorkspace;
import com.lanvebex.i3dx.mql.scripting.ContextWrapper;

import java.util.List;

import matrix.util.MatrixException;

/**
 * Builder class to get WSIContentResolver object (either a read key, a workspace or an authoring key)
 * 
 *
 */
public class ContentResolverBuilder {

    private ContentResolverBuilder() {
    }

    /**
     * The cases are: workspace and tags give an authoring key, a workspace alone gives a
     * workspace, and tags alone give a read key; for example, workspace "" with tags ["t1"] yields
     * a read key, and neither throws.
     */
    public static WSIContentResolver buildContentResolver(ContextWrapper ctx, String workspace, List<String> tags) throws MatrixException {
        if ((tags == null || tags.isEmpty()) && (workspace == null || workspace.isEmpty())) {
            throw new MatrixException("Both workspace name and list of tags are invalid, ContentSolver builder could not process.");
        }

        if (workspace != null && !workspace.isEmpty()) {
            if (tags != null && !tags.isEmpty()) {
                return new WSIAuthoringKey(ctx.getContext(), tags, workspace);
            } else {
                return new WSIWorkspace(ctx.getContext(), workspace);
            }
        } else {
            return new WSIReadKey(ctx.getContext(), tags);
        }
    }
}
