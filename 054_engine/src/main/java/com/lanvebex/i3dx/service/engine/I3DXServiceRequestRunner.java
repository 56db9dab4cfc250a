/*
 * Serves administrative requests that switch and inspect a request snooper and its per-user
 * filter, writing each outcome as JSON or plain text. The engine creates one runner per request,
 * and execute does the work. It first checks the scope argument and picks the response format from
 * the Accept header. It then handles the snooperoperation argument against the manager returned by
 * I3DXSnooperManager.getFilterManager, and after that the snooperfilteroperation argument against
 * the static I3DXSnooperFilterUser methods, so one call can change both. Unknown operations set
 * 400, and throwables reaching the outer handler set 500.
 */
package com.lanvebex.i3dx.service.engine;

import com.lanvebex.i3dx.engineadapter.base.I3DXContext;
import com.lanvebex.i3dx.engineadapter.base.I3DXRequest;
import com.lanvebex.i3dx.engineadapter.base.I3DXResponse;
import com.lanvebex.i3dx.engineadapter.itf.I3DXIRequestRunner;
import com.lanvebex.i3dx.engineadapter.resources.I3DXSnooperFilterUser;
import com.lanvebex.i3dx.engineadapter.resources.I3DXSnooperManager;

import java.io.PrintStream;
import java.io.PrintWriter;

import matrix.db.Context;

public class I3DXServiceRequestRunner implements I3DXIRequestRunner
{
  /**
   * Per-request collaborators supplied by the engine; the context is read only for the session
   * user when a filter add or remove gives no value.
   */
  private I3DXContext _context = null;
  private I3DXRequest _request = null;
  private I3DXResponse _response = null;
  private boolean _interrupted = false;
  /**
   * Root path captured at construction; it stays null when getFilterManager returns no manager.
   */
  private String _snooperRootPath = null;
  private static final String CONTENT_TYPE_HEADER_NAME = "content-type";
  
  public I3DXServiceRequestRunner(I3DXContext context,I3DXRequest request,I3DXResponse response)
  {
    this._context = context;
    this._request = request;
    this._response = response;
    this._interrupted = false;

    I3DXSnooperManager snooper = I3DXSnooperManager.getFilterManager();
    if (snooper!=null)
      this._snooperRootPath = snooper.getSnooperRootPath();
  }

  /**
   * Runs in one pass: scope check, format choice, snooper operation, then filter operation, all
   * writing into the same response body.
   */
  public void execute() throws Exception
  {
    try
    {
      // The scope is matched by substring, so any value containing "snooper", such as "mysnooper",
      // selects the admin branch; if getFirst returns null here, indexOf throws and the outer
      // catch answers 500.
      String scope = this._request.getArgs().getList().getFirst("scope");

      if (-1 != scope.indexOf("snooper"))
      {
        boolean isJson = false;

        String accept = this._request.getHeader().getList().getFirst("Accept");
        // Only an exact, case-insensitive "application/json" selects JSON; a header such as
        // "application/json, text/plain" falls back to text.
        if (accept!=null && accept.equalsIgnoreCase("application/json"))
        {
          this._response.getHeader().add(CONTENT_TYPE_HEADER_NAME, "application/json");
          isJson = true;
        }
        else
        {
          this._response.getHeader().add(CONTENT_TYPE_HEADER_NAME, "plain/text");
        }

        PrintWriter out = null;

        try
        {
          // The writer wraps the response itself, so every line printed below becomes body text,
          // and the snooper and filter results build up in the same body.
          out = new PrintWriter(this._response);

          System.out.println("I3DXServiceEngine: snooper required:");

          String operation;

          // The manager is fetched again rather than kept from the constructor; if it is null, the
          // operation branches throw and the inner catch only logs the trace.
          I3DXSnooperManager snooper = I3DXSnooperManager.getFilterManager();

          // A missing snooperoperation only logs and lets the filter section below still run, so a
          // request can address the filter alone.
          operation = this._request.getArgs().getList().getFirst("snooperoperation");
          if (operation==null)
          {
            System.out.println("I3DXServiceEngine: snooperoperation Parameter not found. Please can you set operation and/or sniffermode");
          }
          else if (-1 != operation.indexOf("deactivated"))
          {
            // This branch is tested before the activated one because "deactivated" also contains
            // "activated"; with the order reversed, a deactivate request would activate instead.
            System.out.println("I3DXServiceEngine snoop operation deactivated required.");
            snooper.Deactivated();
            boolean isActivated = snooper.isActivated();
            if (isJson)
            {
              // The status is the state read back after the call, written as a quoted string, e.g.
              // {"name":"snooper","operation":"deactivated","status":"false"} once the switch has
              // taken effect.
              StringBuffer jsonBuffer = new StringBuffer("{\"name\":\"snooper\",\"operation\":\"deactivated\",\"status\":");
              jsonBuffer.append("\"" + isActivated + "\"}");
              out.println(jsonBuffer.toString());
            }
            else
            {
              out.println("Snooper operation=deactivated status=" + isActivated);
            }
          }
          else if (-1 != operation.indexOf("activated"))
          {
            System.out.println("I3DXServiceEngine snoop operation activated required.");
            snooper.Activated();
            boolean isActivated = snooper.isActivated();
            if (isJson)
            {
              StringBuffer jsonBuffer = new StringBuffer("{\"name\":\"snooper\",\"operation\":\"activated\",\"status\":");
              jsonBuffer.append("\"" + isActivated + "\"}");
              out.println(jsonBuffer.toString());
            }
            else
            {
              out.println("Snooper operation=activated status=" + isActivated);
            }
          }
          else if (-1 != operation.indexOf("check"))
          {
            // check only reads the current state without changing it.
            System.out.println("I3DXServiceEngine snoop operation status required.");
            boolean isActivated = snooper.isActivated();
            if (isJson)
            {
              StringBuffer jsonBuffer = new StringBuffer("{\"name\":\"snooper\",\"operation\":\"check\",\"status\":");
              jsonBuffer.append("\"" + isActivated + "\"}");
              out.println(jsonBuffer.toString());
            }
            else
            {
              out.println("Snooper operation=check status=" + isActivated);
            }
          }
          else if (-1 != operation.indexOf("info"))
          {
            System.out.println("I3DXServiceEngine snoop operation info required.");
            // The root path is read live from the manager, not from the field captured in the
            // constructor.
            String rootPath = snooper.getSnooperRootPath();
            if (isJson)
            {
              StringBuffer jsonBuffer = new StringBuffer("{\"name\":\"snooper\",\"operation\":\"check\",\"rootpath\":");
              jsonBuffer.append("\"" + rootPath + "\"}");
              out.println(jsonBuffer.toString());
            }
            else
            {
              out.println("Snooper operation=check rootpath=" + rootPath);
            }
          }
          else
          {
            System.out.println("I3DXServiceEngine snoop invalid operation:"+operation+" required:");
            // An unrecognised operation sets 400 but does not stop processing, so the filter
            // operation below still runs and may add its own line.
            this._response.setReturnCode(400);
            out.println("SnooperError: invalid operation");
          }
          System.out.println("I3DXServiceEngine: snooper filter required:");

          // The filter keywords are tested in sequence by substring, so the first keyword found in
          // the value wins.
          operation = this._request.getArgs().getList().getFirst("snooperfilteroperation");
          if (operation==null)
          {
            System.out.println("I3DXServiceEngine: snooperfilteroperation Parameter not found. Please can you set operation argument");
          }
          else if (-1 != operation.indexOf("deactivated"))
          {
            // Tested ahead of activated for the same substring reason as in the snooper section.
            System.out.println("I3DXServiceEngine snoop operation deactivated required.");
            I3DXSnooperFilterUser.deactivated();
            boolean isActivated = I3DXSnooperFilterUser.isActivated();
            if (isJson)
            {
              StringBuffer jsonBuffer = new StringBuffer("{\"name\":\"snooperfilter\",\"operation\":\"deactivated\",\"status\":");
              jsonBuffer.append("\"" + isActivated + "\"}");
              out.println(jsonBuffer.toString());
            }
            else
            {
              out.println("SnooperFilter operation=deactivated status=" + isActivated);
            }
          }
          else if (-1 != operation.indexOf("activated"))
          {
            System.out.println("I3DXServiceEngine snoop operation activated required.");
            I3DXSnooperFilterUser.activated();
            boolean isActivated = I3DXSnooperFilterUser.isActivated();
            if (isJson)
            {
              StringBuffer jsonBuffer = new StringBuffer("{\"name\":\"snooperfilter\",\"operation\":\"activated\",\"status\":");
              jsonBuffer.append("\"" + isActivated + "\"}");
              out.println(jsonBuffer.toString());
            }
            else
            {
              out.println("SnooperFilter operation=activated status=" + isActivated);
            }
          }
          else if (-1 != operation.indexOf("check"))
          {
            System.out.println("I3DXServiceEngine snoop operation status required.");
            boolean isActivated = I3DXSnooperFilterUser.isActivated();
            if (isJson)
            {
              StringBuffer jsonBuffer = new StringBuffer("{\"name\":\"snooperfilter\",\"operation\":\"check\",\"status\":");
              jsonBuffer.append("\"" + isActivated + "\"}");
              out.println(jsonBuffer.toString());
            }
            else
            {
              out.println("SnooperFilter operation=check status=" + isActivated);
            }
          }
          else if (-1 != operation.indexOf("getcontent"))
          {
            System.out.println("I3DXServiceEngine snoop filter operation getContent required.");
            String contentFilter = I3DXSnooperFilterUser.getContent();
            // This branch writes plain text even when JSON was chosen from the Accept header.
            out.println("SnooperFilter operation=getContent value=" + contentFilter);
          }
          else if (-1 != operation.indexOf("add"))
          {
            System.out.println("I3DXServiceEngine snoop filter operation add required.");
            // An explicit snooperfiltervalue takes priority over the session user.
            String theArgValue = this._request.getArgs().getList().getFirst("snooperfiltervalue");
            // Here the status tells whether a user was added: it becomes false only when neither
            // the argument nor the session context yields a user name.
            boolean isActivated = true;
            if (theArgValue!=null)
              I3DXSnooperFilterUser.add(theArgValue);
            else
            {
              // No explicit value: fall back to the user of the current session
              String currentUser = null;
              Context theContext = this._context.getM1Context();
              if(theContext!=null)
                currentUser = theContext.getUser();
              if (currentUser!=null)
                I3DXSnooperFilterUser.add(currentUser);
              else
                isActivated = false;
            }
            if (isJson)
            {
              StringBuffer jsonBuffer = new StringBuffer("{\"name\":\"snooperfilter\",\"operation\":\"add\",\"status\":");
              jsonBuffer.append("\"" + isActivated + "\"}");
              out.println(jsonBuffer.toString());
            }
            else
            {
              // Text mode echoes the argument, so a fallback to the session user prints
              // "value=null".
              out.println("SnooperFilter operation=add value=" + theArgValue);
            }
          }
          else if (-1 != operation.indexOf("removeall"))
          {
            // removeall is tested before remove because "removeall" also contains "remove";
            // reversed, it would reach the single-user branch.
            System.out.println("I3DXServiceEngine snoop filter operation removeall required.");
            boolean isActivated = true;
            // The status stays true because removeall returns nothing to report.
            I3DXSnooperFilterUser.removeall();
            if (isJson)
            {
              StringBuffer jsonBuffer = new StringBuffer("{\"name\":\"snooperfilter\",\"operation\":\"removeall\",\"status\":");
              jsonBuffer.append("\"" + isActivated + "\"}");
              out.println(jsonBuffer.toString());
            }
            else
            {
              out.println("SnooperFilter operation=removeall status=" + isActivated);
            }
          }
          else if (-1 != operation.indexOf("remove"))
          {
            System.out.println("I3DXServiceEngine snoop filter operation remove required.");
            String theArgValue = this._request.getArgs().getList().getFirst("snooperfiltervalue");
            // Mirrors the add branch: the status is false only when there is no argument and no
            // session user.
            boolean isActivated = true;
            if (theArgValue!=null)
              I3DXSnooperFilterUser.remove(theArgValue);
            else
            {
              // No explicit value: fall back to the user of the current session
              String currentUser = null;
              Context theContext = this._context.getM1Context();
              if(theContext!=null)
                currentUser = theContext.getUser();
              if (currentUser!=null)
                I3DXSnooperFilterUser.remove(currentUser);
              else
                isActivated = false;
            }
            if (isJson)
            {
              StringBuffer jsonBuffer = new StringBuffer("{\"name\":\"snooperfilter\",\"operation\":\"remove\",\"status\":");
              jsonBuffer.append("\"" + isActivated + "\"}");
              out.println(jsonBuffer.toString());
            }
            else
            {
              out.println("SnooperFilter operation=remove status=" + isActivated);
            }
          }
          else
          {
            System.out.println("I3DXServiceEngine snoopfilter invalid operation:"+operation+" required:");
            this._response.setReturnCode(400);
            out.println("SnooperFilterError: invalid operation");
          }

        }
        catch (Exception e)
        {
          // Exceptions in the operation branches are only logged here; the return code keeps
          // whatever was set before, and the finally block still flushes any partial body.
          e.printStackTrace();
        }
        finally
        {
          // Flushing in finally sends lines already written even when an operation failed midway.
          if (out!=null)
            out.flush();
        }
      }
      else
      {
        // Any scope without "snooper" gets 400 with a fixed text body.
        this._response.getHeader().add(CONTENT_TYPE_HEADER_NAME, "plain/text");
        this._response.setReturnCode(400);
        System.out.print("I3DXServiceEngine unknown scope required");
        PrintWriter out = null;
        try
        {
          out = new PrintWriter(this._response);
          out.println("Invalid parameter");
          out.flush();
        }
        finally
        {
          if (out!=null)
            out.flush();
        }
      }
    }
    catch (Throwable e)
    {
      // Throwables that reach this point, including those raised before the inner try such as
      // header or scope lookups, are printed to the console and into the response body before the
      // code is set to 500.
      e.printStackTrace();
      e.printStackTrace(new PrintStream(this._response));
      this._response.setReturnCode(500);
    }
  }

  public void cancel() throws Exception
  {
    // Marks the runner interrupted and closes the response, if there is one, so that its stream is
    // ended.
    this._interrupted = true;
    if (this._response != null)
    {
      this._response.close();
    }
  }
}
