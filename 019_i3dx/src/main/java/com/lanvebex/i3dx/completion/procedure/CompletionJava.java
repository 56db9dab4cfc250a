package com.lanvebex.i3dx.completion.procedure;

import java.util.List;

import matrix.db.Context;

/**
 * Interface for tagging programs that has to be executed as System 
 * called by client side applications (PLM Tools)
 *
 */
public interface CompletionJava {
    /**
    * 
    * Entry point of the program.
    * @param context The current Matrix Context.
    * @param dValues the roots Id.
    * @param sValues the configuration Ids.
    * @return the response.
    * @throws Exception is thrown if there is a problem.
    */
   List<String> main(Context context, List<String> dValues, List<String> sValues)
			throws Exception;;
}
