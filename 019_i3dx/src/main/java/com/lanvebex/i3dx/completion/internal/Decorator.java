package com.lanvebex.i3dx.completion.internal;

import com.lanvebex.i3dx.completion.api.CompletionContext;
import com.lanvebex.i3dx.completion.api.NavigationSet;

import java.util.Set;

/**
 * Interface which defines an object in charge to decorate elements.
 */
public interface Decorator {

    /**
     * decorate a navigation set. The NavigationSet could be updated.
     */
    public Set<String> decorate(CompletionContext completionContext, NavigationSet navigationSet) throws Exception;

}
