/*
 * Enumerates four JSON resource paths, one per entity kind, each held in a public field.
 */
package com.lanvebex.i3dx.compassmodel.util;

public class JsonLoaderUtil {
	
	public enum SourceFile {
		INDUSTRY("/industry.json")
		,SOLUTION("/solution.json")
		,PROCESS("/process.json")
		,ROLE("/role.json")
		;
		
	    public String source;  
	    SourceFile(String source){
	        this.source=source;
	    } 
	}
	
}
