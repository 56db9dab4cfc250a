package com.lanvebex.i3dx.engineadapter.base;

/**
 * Mapping CompositeToken
 */
public class I3DXSecurityToken 
{
    private final static String _gsTokSep = "|";
    private final static String _gsCtxSep = ".";
    private final static String _gsCtxPrefix = "ctx::";
    
    private String _user = null;
    private String _context = null;
    private String _org = null;
    private String _project = null;
    private String _role = null;
    private String _location = null;
    
    /**
     * Expected form is "user|context[|location[|...]]". The user must be non-empty, because a
     * leading '|' or no '|' at all is rejected.
     */
    public I3DXSecurityToken(String tok) throws IllegalArgumentException
    {
        // Start with User access first
        int sep1 = tok.indexOf(_gsTokSep);
        if (sep1 > 0) {
            // Get the user
            _user=tok.substring(0, sep1);
            // Look for the Context separator
            int sep2 = tok.indexOf(_gsTokSep, sep1 + 1);
            if (sep2 > 0) {
                // Only the third field is kept as location; anything after a further '|' is
                // ignored.
                int sep3 = tok.indexOf(_gsTokSep, sep2 + 1);
                if ( sep3 <= 0)
                	sep3 = tok.length();
                if ( sep3>sep2)
                	_location = tok.substring(sep2+1, sep3);
            }
            else
                sep2 = tok.length();
            // An empty context, as in "u||loc", gives sep2 equal to sep1 and is rejected here.
            if (sep2 > sep1)
                setSecurityContext(tok.substring(sep1+1, sep2));
            else
                throw new IllegalArgumentException("PLMSecurityToken: '" + tok + "' is not a valid security token (security context is null)");
        } else {
            throw new IllegalArgumentException("PLMSecurityToken: '" + tok + "' is not a valid security token (no security context)");
        }
    }
    
    public String getSecurityContext()
    {
        return _context;
    }
    
    /**
     * Returns the context with the "ctx::" prefix added back, or null before any context has been
     * set.
     */
    public String getM1SecurityContext()
    {
        return _context == null ? null : _gsCtxPrefix + _context;
    }

    public String getRole()
    {
        return _role;
    }
    
    public String getOrganization()
    {
        return _org;
    }
    
    public String getProject()
    {
        return _project;
    }
    
    public String getUser()
    {
        return _user;
    }
    
    public String getLocation()
    {
        return _location;
    }
    
    
    /**
     * Set the current security context
     * The security context could be prefixed by 'ctx::'
     * Once it is extracted, the interface finds out the role, organization and project names
     * @param ctx
     * @throws IllegalArgumentException
     */
    private void setSecurityContext(String ctx) throws IllegalArgumentException 
    {
        // Remove the prefix if any.
        String sCtx = ctx;
        if (sCtx.startsWith(_gsCtxPrefix)) {
            sCtx = sCtx.substring(_gsCtxPrefix.length());
        }
        // Look for the 1st separator
        int sep1 = sCtx.indexOf(_gsCtxSep);
        // A role, then the organisation between the first and last '.', then the project after the
        // last '.'; for "r.o.x.p" that gives org "o.x" and project "p". The role and organisation
        // must be non-empty, but the project may be empty.
        if (sep1 > 0) {
            _role = sCtx.substring(0, sep1);
            // Look for the 2nd and last separator
            int sep2 = sCtx.lastIndexOf(_gsCtxSep);
            if (sep2 > sep1 + 1) {
                // Get the organization
                _org = sCtx.substring(sep1+1, sep2);
                // Get the project
                _project = sCtx.substring(sep2+1, sCtx.length());
            } else {
                throw new IllegalArgumentException("["+sCtx+"] is an invalid security context (expected role"+_gsCtxSep+"org"+_gsCtxSep+"project)");
            }
        } else {
            throw new IllegalArgumentException("["+sCtx+"] is an invalid security context (expected role"+_gsCtxSep+"org"+_gsCtxSep+"project)");
        }
        // Set the context, without the 'ctx::' prefix: "role.org.project"
        _context = sCtx;
    }
}
