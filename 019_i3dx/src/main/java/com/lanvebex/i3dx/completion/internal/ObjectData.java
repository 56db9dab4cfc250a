package com.lanvebex.i3dx.completion.internal;

/**
 * Class to store useful data about a physicalId (modelerName, physicalId, isBsf)
 */
public class ObjectData {    
    private String _physicalId;
    private boolean _isBsf;
    private String _modelerName;
    
    /**
     * Constructor of ObjectData
     * @param physicalId
     * @param modelerName
     * @param isBsf
     */
    public ObjectData( String physicalId, String modelerName, boolean isBsf) {
        // Fields are set only here and have no setters.
        _physicalId = physicalId;
        _modelerName= modelerName;
        _isBsf = isBsf;        
    }
    
    /**
     * 
     * @return physicalId associated to the object
     */
    public String getPhysicalId(){
        return _physicalId;
    };
    /**
     * 
     * @return True if a bsf is associated
     */
    public boolean isIsBsf() {
        // Reports the isBsf flag given at construction.
        return _isBsf;
    }

    /**
     * 
     * @return modelerName of the object
     */
    public String getModelerName() {
        return _modelerName;
    }
    
    @Override
    public String toString(){
        // Used for logs. The field order here differs from the constructor's order.
        return "ObjectData[_modelerName="+_modelerName+",_physicalId="+_physicalId+",_isBsf="+_isBsf+"]";
    };
}
