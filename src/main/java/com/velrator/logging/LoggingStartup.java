package com.velrator.logging;

import com.velrator.logging.internal.logger.PartListener;
import com.velrator.logging.internal.reporter.VelratorDataReporter;
import com.velrator.logging.logger.IVelratorLogger;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IStartup;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Startup class for logging.  This class can be used to trigger a UI component in a safe manner after the workbench has finished starting.
 */
public class LoggingStartup implements IStartup {

	public LoggingStartup() {

	}

	/**
	 * Called on Eclipse startup
	 */
	@Override
	public void earlyStartup() {
		// getDefault() returns null until the plugin's start() has run, and getVelratorLogger()
		// returns null when no logger service is registered; the trace is then skipped.
		IVelratorLogger logger = VelratorLoggingPlugin.getDefault().getVelratorLogger();
		if (logger != null) {
			logger.logTraceMessage(VelratorLoggingPlugin.PLUGIN_ID, "Workbench started.");
		}
		// The cast expects the registered IVelratorDataReporter service to be a
		// VelratorDataReporter. It is null when no reporter service is registered.
		VelratorDataReporter reporter = (VelratorDataReporter) VelratorLoggingPlugin.getDefault().getVelratorDataReporter();
		if (reporter != null) {
			if (reporter.getOSCompatible() && !reporter.isReportingSuppressed()) {
				// This platform is compatible with the data reporting library and those services have not been suppressed
				reportingLibraryStartupProcesses(reporter);
			}
		}

		// Initialize the part listener by fetching it as a service.
		BundleContext bundleContext = VelratorLoggingPlugin.getDefault().getBundleContext();
		if (bundleContext != null) {
			ServiceReference<PartListener> partListenerService = bundleContext.getServiceReference(PartListener.class);
			if (partListenerService != null) {
				// PartListener is declared with immediate=false, so this fetch is what makes
				// Declarative Services create and activate it. The returned object itself is not
				// needed.
				bundleContext.getService(partListenerService);
			}
		}
	}

	/**
	 * Performs the processes needed for workbench compatible with the Velrator DLL
	 * @param reporter Reference to the reporting backend.
	 */
	private void reportingLibraryStartupProcesses(VelratorDataReporter reporter) {
		reporter.setWorkbenchLoaded();

		// Display the agreement dialog if needed
		if (reporter.startupDialogNeeded()) {
			// earlyStartup runs off the UI thread, so the dialog is queued on the display thread.
			// startDLL below therefore runs before the dialog has opened.
			Display.getDefault().asyncExec(() -> showStartupDialog(reporter));
		}

		// Start the backend services
		reporter.startDLL();
	}

	/**
	 * Open the login dialog.
	 * @param reporter Reference to the reporting backend.
	 */
	private void showStartupDialog(VelratorDataReporter reporter) {
		// The shown flag is set after loginWithDialog returns, whatever the user chose.
		reporter.loginWithDialog();

		// Set that the dialogs has been shown and does not need to be shown again automatically.
		reporter.startupDialogShown();
	}
}
