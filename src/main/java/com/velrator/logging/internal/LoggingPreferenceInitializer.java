/*
 * Registers the reporting schedule interval default in the plugin's preference store, so reading
 * that key returns 180 until a user value is stored.
 */
package com.velrator.logging.internal;

import com.velrator.logging.VelratorLoggingPlugin;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Class used to initialize default preference values.
 */
public class LoggingPreferenceInitializer extends AbstractPreferenceInitializer {

	/**
	 * Constructor for LoggingPreferenceInitializer.
	 */
	public LoggingPreferenceInitializer() {
	}

	/*
	 * {@inheritDoc}
	 */
	@Override
	public void initializeDefaultPreferences() {
		// Relies on getDefault() being non-null, which holds only after the plugin's start() has
		// run.
		IPreferenceStore preferenceStore = VelratorLoggingPlugin.getDefault().getPreferenceStore();
		preferenceStore.setDefault(ILoggingPreferenceConstants.KEY_REPORTING_TIMER, ILoggingPreferenceConstants.DEFAULT_REPORTING_TIMER_VALUE);
	}

}
