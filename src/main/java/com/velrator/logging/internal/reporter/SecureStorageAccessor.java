/*
 * Reads and writes reporting values in the Equinox default secure preferences: a flag saying the
 * logging startup notice was shown, which can be read and written, and an agreement id, which can
 * only be read. The constructor resolves the storage node once, and every method uses that shared
 * node. Storage failures are logged through the plugin and then swallowed. A getter that fails
 * returns its fallback value, and the setter simply returns without storing anything.
 */
package com.velrator.logging.internal.reporter;

import com.velrator.logging.VelratorLoggingPlugin;
import com.velrator.logging.internal.ILoggingPreferenceConstants;

import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.equinox.security.storage.StorageException;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

/**
 * Get and set values in secure storage
 */
@SuppressWarnings("nls")
public class SecureStorageAccessor {

    /**
     * Node for the current product version. It is resolved once and reused by every getter and
     * setter.
     */
    private ISecurePreferences fNode;
    /**
     * The failing key name is appended to this prefix to form the logged message.
     */
    private static final String ERROR_RETRIEVING_ATTRIBUTE = "Error retrieving attribute: ";
    private static final String ERROR_STORING_ATTRIBUTE = "Error storing attribute: ";

    public SecureStorageAccessor() {
        // Values are kept under a node per product version, so a product upgrade starts with empty
        // values. For example, product 1.2.3 uses node "VelratorReporting/1_2_3".
        fNode = SecurePreferencesFactory.getDefault().node("VelratorReporting").node(getVersion());
    }

    /**
     * @return the product version in "Major_Minor_Micro" format, or "0_0_0" if no product bundle is available
     */
    private static String getVersion() {
        IProduct prod = Platform.getProduct();
        if (prod != null) {
            Bundle bundle = prod.getDefiningBundle();
            if (bundle != null) {
                Version version = bundle.getVersion();
                int major = version.getMajor();
                int minor = version.getMinor();
                int micro = version.getMicro();
                // Only the three numeric parts are used, so a qualifier is dropped: a product at
                // 1.2.3.v1 and one at 1.2.3.v2 share node "1_2_3".
                return String.format("%d_%d_%d", major, minor, micro);
            }
        }

        // Without a defined product or defining bundle, every run shares one fallback node.
        return "0_0_0";
    }

    public boolean getLoggingStartupShown() {
        // The value is only replaced when the read succeeds. A missing key yields false, while a
        // storage failure leaves this true.
        boolean result = true;

        try {
            result = fNode.getBoolean(ILoggingPreferenceConstants.KEY_LOGGING_STARTUP_SHOWN, false);
        } catch (StorageException e) {
            // assume true if unable to retrieve value
            VelratorLoggingPlugin.logException(ERROR_RETRIEVING_ATTRIBUTE + ILoggingPreferenceConstants.KEY_LOGGING_STARTUP_SHOWN, e);
        }

        return result;
    }

    public void setLoggingStartupShown(boolean loggingStartupShown) {
        try {
            // The last argument false asks secure storage to keep the value unencrypted.
            fNode.putBoolean(ILoggingPreferenceConstants.KEY_LOGGING_STARTUP_SHOWN, loggingStartupShown, false);
        } catch (StorageException e) {
            VelratorLoggingPlugin.logException(ERROR_STORING_ATTRIBUTE + ILoggingPreferenceConstants.KEY_LOGGING_STARTUP_SHOWN, e);
        }
    }

    public String getAgreementId() {
        String result = ""; // $NON-NLS-1$

        try {
            // Both a missing key and a storage failure give the same default, so callers cannot
            // tell the two cases apart.
            result = fNode.get(ILoggingPreferenceConstants.KEY_AGREEMENT_ID, ""); // $NON-NLS-1$ // $NON-NLS-2$
        } catch (StorageException e) {
            VelratorLoggingPlugin.logException(ERROR_RETRIEVING_ATTRIBUTE + ILoggingPreferenceConstants.KEY_AGREEMENT_ID, e);
        }

        return result;
    }
}
