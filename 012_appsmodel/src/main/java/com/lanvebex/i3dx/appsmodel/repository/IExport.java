package com.lanvebex.i3dx.appsmodel.repository;

import com.lanvebex.i3dx.appsmodel.matrix.IBusinessObject;

/**
 * An export job record whose state moves through the State values and carries a file name, message
 * and tenant.
 */
public interface IExport extends IBusinessObject {

	public enum State {

		//@formatter:off
		NEW                     ("NEW"),
		/**
		 * The constant is spelled PROGESS; references must use that spelling.
		 */
		EXPORT_IN_PROGESS      ("EIP"),
		EXPORT_FAILED           ("EKO"),
		EXPORT_DONE             ("EOK");
		//@formatter:on

        private String value;

        /**
         * The short codes such as "EIP" are the stored values, so renaming a constant does not
         * change persisted data but changing a code does.
         */
        private State(String pValue) {
            this.value = pValue;
        }

        /**
         * Matching ignores case and returns null for an unknown or null value rather than
         * throwing.
         */
        public static State byValue(String value) {
            State result = null;
            for (State crmIntegrationMessageState : State.values()) {
                if (crmIntegrationMessageState.getValue().equalsIgnoreCase(value)) {
                    result = crmIntegrationMessageState;
                    break;
                }
            }
            return result;
        }

        public String getValue() {
            return this.value;
        }

    }
	
	/**
	 * @return state
	 */
	State getState();
	
	
	/**
	 * @return message
	 */
	String getMessage();
	
	/**
	 * @return filename
	 */
	String getFileName();

	/**
	 * @param state the export state
	 */
	void setState(IExport.State state);

	/**
	 * @param fileName the export file name
	 */
	void setFileName(String fileName);
	
	/**
	 * @param message the export message
	 */
	void setMessage(String message);
	
	/**
	 * @return String tenant
	 */
	String getTenant();

}
