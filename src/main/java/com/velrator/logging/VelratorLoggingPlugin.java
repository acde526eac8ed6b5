package com.velrator.logging;

import com.velrator.logging.logger.IVelratorLogger;
import com.velrator.logging.reporter.IVelratorDataReporter;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Velrator Logging plugin implementation class
 */
public class VelratorLoggingPlugin extends AbstractUIPlugin {
	/** Logging plugin ID */
	public static final String PLUGIN_ID = "com.velrator.logging"; //$NON-NLS-1$

	// The shared instance
	private static VelratorLoggingPlugin plugin;
	/** Main plugin bundle context */
	private BundleContext fContext;

	/**
	 * The constructor
	 */
	public VelratorLoggingPlugin() {
		// No special activation needed
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.plugin.AbstractUIPlugin#start(org.osgi.framework.BundleContext)
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		// plugin is published only after super.start, so getDefault() stays null until the base
		// class has started.
		super.start(context);
		plugin = this;
		fContext = context;
	}

	/**
	 * Returns this bundle's bundle context.
	 * @return Bundle context to this Eclipse plugin.
	 */
	public BundleContext getBundleContext() {
		return fContext;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		// The instance is cleared before super.stop, so logException and logStatus quietly drop
		// messages from this point on.
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static VelratorLoggingPlugin getDefault() {
		return plugin;
	}

	/**
	 * Get a reference to the Velrator logger
	 * @return Velrator logger interface
	 */
	public IVelratorLogger getVelratorLogger() {
		// fContext is set only in start(), so this must not be called before the plugin has
		// started.
		ServiceReference<IVelratorLogger> loggingService = fContext.getServiceReference(IVelratorLogger.class);
		if (loggingService != null) {
			// Returns null when no logger service is registered, and callers get nothing to log
			// to.
			return fContext.getService(loggingService);
		}
		return null;
	}

	/**
	 * Get a reference to the Velrator data reporter backend
	 * @return Velrator data reporter interface
	 */
	public IVelratorDataReporter getVelratorDataReporter() {
		// Returns null when no reporter service is registered.
		ServiceReference<IVelratorDataReporter> reportingService = fContext.getServiceReference(IVelratorDataReporter.class);
		if (reportingService != null) {
			return fContext.getService(reportingService);
		}
		return null;
	}

	/**
	 * Utility function to log exceptions.
	 * @param message Top level exception log message.
	 * @param ex Exception to append to the log.
	 */
	public static void logException(String message, Exception ex) {
		// When the plugin is not started or has no log, the message and exception are silently
		// discarded.
		if (getDefault() != null && getDefault().getLog() != null) {
			getDefault().getLog().log(new Status(IStatus.ERROR, PLUGIN_ID, message, ex));
		}
	}

	/**
	 * Utility function to log status info.
	 * @param status Eclipse status object to log.
	 */
	public static void logStatus(IStatus status) {
		if (getDefault() != null && getDefault().getLog() != null) {
			getDefault().getLog().log(status);
		}
	}
}
