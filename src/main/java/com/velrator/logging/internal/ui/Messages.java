/*
 * Holds the localized text for the logging preferences page as public static fields. The static
 * block has NLS fill each field from the properties bundle named by BUNDLE_NAME, matching each key
 * to a field name. The private constructor prevents instances.
 */
package com.velrator.logging.internal.ui;

import org.eclipse.osgi.util.NLS;

@SuppressWarnings("nls")
public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.velrator.logging.internal.ui.messages";
	public static String VelratorLoggingPreferencesPage_Title;
	public static String VelratorLoggingPreferencesPage_Logging_Title;
	public static String VelratorLoggingPreferencesPage_Logging_Description;
	public static String VelratorLoggingPreferencesPage_Logging_Enable;
	public static String VelratorLoggingPreferencesPage_Logging_View;
	public static String VelratorLoggingPreferencesPage_Logging_Clear;
	public static String VelratorLoggingPreferencesPage_Reporting_Settings;
	public static String VelratorLoggingPreferencesPage_Reporting_UpdatedPrivacyPolicy;

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    private Messages() {}
}
