package com.lanvebex.i3dx.taggingservices;

import matrix.db.Context;

/**
 * Wraps calls from JPO to Java bundled jar <br>
 * <br>
 * Inheriting classes must provide a method doInvoke that will be called by invoke after checking validity of context.
 *
 */
public abstract class JavaIntegrationWrapper {
  /**
   * The method invoked to return the JPO's answer
   *
   * @param JPOArgs
   *          Standard invoke arguments, the first one being the context
   * @return the answer returned by doInvoke
   * @throws Exception
   *           if the arguments are invalid or if doInvoke fails
   */
  public final Object[] invoke(final Object[] JPOArgs) throws Exception {

    // A null or empty argument array is rejected before anything is read, so doInvoke always
    // receives a non-null context.
    if (JPOArgs != null && JPOArgs.length > 0) {
      // The context must be present, be a Context and already hold a session; any other first
      // argument ends with "No context".
      if (null != JPOArgs[0] && JPOArgs[0] instanceof Context && null != ((Context) JPOArgs[0]).getSession()) {

        final Context privContext = (Context) JPOArgs[0];
        Object[] withoutContext;
        // The remaining arguments keep their order shifted down by one, so original index 3
        // arrives at index 2.
        if (JPOArgs.length > 1) {
          withoutContext = new Object[JPOArgs.length - 1];
          for (int i = 1; i < JPOArgs.length; i++) {
            withoutContext[i - 1] = JPOArgs[i];
          }
        } else {
          // With only the context passed, doInvoke gets null rather than an empty array and must
          // handle that.
          withoutContext = null;
        }

        return doInvoke(privContext, withoutContext);

      } else {
        throw new RuntimeException("No context");
      }
    } else {
      throw new RuntimeException("Invalid arguments - context is mandatory");
    }
  }

  /**
   * The method effectively handling the work to be done
   *
   * @param context
   *          The context with which the method calling this method was invoked
   * @param JPOArgs
   *          Standard invoke arguments, without the first one expected to be a context, or null if there are none
   * @return the answer to be returned
   * @throws Exception
   *           if an error occurs
   */
  protected abstract Object[] doInvoke(final Context context, final Object[] JPOArgs) throws Exception;

}
