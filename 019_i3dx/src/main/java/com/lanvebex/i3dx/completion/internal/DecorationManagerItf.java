/*
 * Declares a string-keyed decorator and invokes decoration of a navigation set within a completion
 * context, yielding a NavigationSetWithConnections.
 */
package com.lanvebex.i3dx.completion.internal;

import com.lanvebex.i3dx.completion.api.CompletionContext;
import com.lanvebex.i3dx.completion.api.NavigationSet;

public interface DecorationManagerItf {
	public abstract void declare(String string, Decorator decorator);
	
	public abstract NavigationSetWithConnections invoke(CompletionContext completionContext, NavigationSet navigationSet) throws Exception;
	
	
}
