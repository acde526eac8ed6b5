/*
 * Checks that LoggingPreferenceInitializer writes its defaults into the preference store of the
 * plugin returned by the mocked getDefault.
 */
package com.velrator.logging.internal;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.velrator.logging.VelratorLoggingPlugin;

import org.eclipse.jface.preference.IPreferenceStore;
import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;

class LoggingPreferenceInitializerTest {

	@Test
	void reportingTimerDefaultsTo180() {
		VelratorLoggingPlugin plugin = mock(VelratorLoggingPlugin.class);
		IPreferenceStore store = mock(IPreferenceStore.class);
		when(plugin.getPreferenceStore()).thenReturn(store);
		// getDefault is mocked only inside the try, so the initializer must fetch the store during
		// the call. Verifying afterwards works because the store mock outlives the static mock.
		try (MockedStatic<VelratorLoggingPlugin> statics = mockStatic(VelratorLoggingPlugin.class)) {
			statics.when(VelratorLoggingPlugin::getDefault).thenReturn(plugin);

			new LoggingPreferenceInitializer().initializeDefaultPreferences();
		}
		// The interval default is the plain int 180 under this exact key.
		verify(store).setDefault("reportingScheduleInterval", 180);
	}
}
