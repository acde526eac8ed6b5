/*
 * Checks LoggingStartup.earlyStartup against mocked plugin and display singletons. A start traces
 * through the logger service, marks the workbench loaded and starts the reporter, then fetches the
 * PartListener service. On a first start it also queues the login dialog on the display. Static
 * mocks of VelratorLoggingPlugin.getDefault and Display.getDefault are opened before each test and
 * closed after it, so every test begins with fresh wiring.
 */
package com.velrator.logging;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.velrator.logging.internal.logger.PartListener;
import com.velrator.logging.internal.reporter.VelratorDataReporter;
import com.velrator.logging.logger.IVelratorLogger;

import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.InOrder;
import org.mockito.MockedStatic;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

class LoggingStartupTest {

	private final VelratorLoggingPlugin fPlugin = mock(VelratorLoggingPlugin.class);
	private final IVelratorLogger fLogger = mock(IVelratorLogger.class);
	private final VelratorDataReporter fReporter = mock(VelratorDataReporter.class);
	private final BundleContext fContext = mock(BundleContext.class);
	private final Display fDisplay = mock(Display.class);
	@SuppressWarnings("unchecked")
	private final ServiceReference<PartListener> fPartListenerRef = mock(ServiceReference.class);
	private MockedStatic<VelratorLoggingPlugin> fPluginStatic;
	private MockedStatic<Display> fDisplayStatic;

	@BeforeEach
	void setUp() {
		fPluginStatic = mockStatic(VelratorLoggingPlugin.class);
		fPluginStatic.when(VelratorLoggingPlugin::getDefault).thenReturn(fPlugin);
		fDisplayStatic = mockStatic(Display.class);
		fDisplayStatic.when(Display::getDefault).thenReturn(fDisplay);
		when(fPlugin.getVelratorLogger()).thenReturn(fLogger);
		when(fPlugin.getVelratorDataReporter()).thenReturn(fReporter);
		when(fPlugin.getBundleContext()).thenReturn(fContext);
		when(fContext.getServiceReference(PartListener.class)).thenReturn(fPartListenerRef);
		// Every test runs with a compatible OS reported, so none covers the incompatible case.
		when(fReporter.getOSCompatible()).thenReturn(true);
	}

	@AfterEach
	void tearDown() {
		// Mockito static mocks are bound to the thread and must be closed, or the next test's
		// mockStatic on the same class fails.
		fDisplayStatic.close();
		fPluginStatic.close();
	}

	@Test
	void firstStartQueuesDialogAndStartsReporter() {
		when(fReporter.startupDialogNeeded()).thenReturn(true);

		new LoggingStartup().earlyStartup();

		verify(fLogger).logTraceMessage(VelratorLoggingPlugin.PLUGIN_ID, "Workbench started.");
		// The single InOrder checks that setWorkbenchLoaded comes before startDLL, and below that
		// login comes before startupDialogShown.
		InOrder order = inOrder(fReporter);
		order.verify(fReporter).setWorkbenchLoaded();
		order.verify(fReporter).startDLL();
		verify(fContext).getService(fPartListenerRef);

		ArgumentCaptor<Runnable> dialog = ArgumentCaptor.forClass(Runnable.class);
		// The dialog is posted with asyncExec rather than run inline, so the captured Runnable is
		// run by hand on the test thread.
		verify(fDisplay).asyncExec(dialog.capture());
		dialog.getValue().run();
		order.verify(fReporter).loginWithDialog();
		order.verify(fReporter).startupDialogShown();
	}

	@Test
	void noDialogOnceShownAndNoReporterWhenSuppressed() {
		// startupDialogNeeded is left unstubbed, so it returns false: no dialog is queued, but the
		// reporter still starts.
		new LoggingStartup().earlyStartup();
		verify(fReporter).startDLL();
		verify(fDisplay, never()).asyncExec(any());

		// setWorkbenchLoaded is verified once across both starts, so the suppressed second start
		// skips it. getService counted twice shows the part listener is fetched either way.
		when(fReporter.isReportingSuppressed()).thenReturn(true);
		new LoggingStartup().earlyStartup();
		verify(fReporter).setWorkbenchLoaded();
		verify(fContext, org.mockito.Mockito.times(2)).getService(fPartListenerRef);
	}

	@Test
	void withoutLoggerServiceReporterAndPartListenerStillStart() {
		// A null logger service only skips the trace and must not stop the rest of the startup.
		when(fPlugin.getVelratorLogger()).thenReturn(null);

		new LoggingStartup().earlyStartup();

		verify(fReporter).startDLL();
		verify(fContext).getService(fPartListenerRef);
	}
}
