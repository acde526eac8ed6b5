package com.velrator.logging.reporter;

import org.eclipse.core.resources.IProject;

/**
 * Service interface used to report user selected data to Velrator servers
 *
 */
public interface IVelratorDataReporter {

    /**
     * Each constant carries an explicit numeric value, so getValue stays the same when constants
     * are reordered. Keep existing values unchanged when adding constants.
     */
    public enum AgreementType {
        /**
         * Value 0. Per setUserSettings, choosing Information also sets any other agreement types
         * that are not already set, but never overwrites ones that are.
         */
        Information(0),
        ImproveTool(1);

        private int fValue;
        private AgreementType(int value) {
            fValue = value;
        }
        /**
         * Returns the explicit value, which is independent of ordinal().
         */
        public int getValue() {
            return fValue;
        }
    }

    /**
     * Set the user's information agreement status
     *
     * <p>IMPORTANT: Any changes to the "About" preference category will be assumed to
     * to be performed by the "reporting".IVelratorDataReporterAgent when this method is called</p>
     *
     * <p>Note: Giving an agreement type of "Information" will set all agreement types
     * <b>IF AND ONLY IF</b> those fields are <b>NOT</b> already set </p>
     *
     * @param pluginId
     *            ID of the plug-in that reports the data
     * @param agreementType
     *            the agreement type the data falls under
     * @param project
     *            the selected project
     * @param mainKey
     *            top-level category of the data
     * @param subKey
     *            subcategory of the data
     * @param itemKey
     *            item within the subcategory
     * @param data
     *            the value to report
     */
    void setUserSettings(String pluginId, AgreementType agreementType, IProject project, String mainKey, String subKey, String itemKey, String data);

    /**
     * Write out a log message for tracking user operations
     *
     * The log file will contain logger descriptor information as well as date/time to the message
     *
     * @param pluginId
     * @param message
     * @param parameters
     */
    void writeUserOperationLogMessage(String pluginId, String message, String[] parameters);

    /**
     * Should we report the data to Velrator servers?
     *
     * Note: This method checks if the "About" preference attribute has been set and that the user
     * has agreed to participate in the program
     *
     * @return <code>true</code> if data should be reported otherwise <code>false</code>
     */
    boolean isReportingEnabled();

}
