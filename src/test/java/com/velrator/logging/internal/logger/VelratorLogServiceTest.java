/*
 * Tests VelratorLogService, a per-bundle front end. activate records the using bundle. Errors,
 * warnings and info then go to that bundle's platform log as statuses carrying its symbolic name,
 * while events and traces go to the shared IVelratorLogger under the same name. Without a using
 * bundle, traces are attributed to "unknown".
 */
package com.velrator.logging.internal.logger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.velrator.logging.logger.IVelratorLogEvent;
import com.velrator.logging.logger.IVelratorLogger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.osgi.framework.Bundle;
import org.osgi.service.component.ComponentContext;

class VelratorLogServiceTest {

	private final IVelratorLogger fLogger = mock(IVelratorLogger.class);
	private final ILog fLog = mock(ILog.class);

	/** Creates the service for a using bundle as Declarative Services does. */
	private VelratorLogService serviceFor(Bundle usingBundle) throws Exception {
		VelratorLogService service = new VelratorLogService();
		Field logger = VelratorLogService.class.getDeclaredField("fVelratorLogger");
		logger.setAccessible(true);
		logger.set(service, fLogger);
		ComponentContext context = mock(ComponentContext.class);
		when(context.getUsingBundle()).thenReturn(usingBundle);
		Method activate = VelratorLogService.class.getDeclaredMethod("activate", ComponentContext.class);
		activate.setAccessible(true);
		activate.invoke(service, context);
		return service;
	}

	@Test
	void logsGoToUsingBundle() throws Exception {
		Bundle bundle = mock(Bundle.class);
		when(bundle.getSymbolicName()).thenReturn("com.example");
		try (MockedStatic<Platform> platform = mockStatic(Platform.class)) {
			// The ILog mock is returned only for this bundle, so statuses reaching it show the log
			// was looked up for the using bundle.
			platform.when(() -> Platform.getLog(bundle)).thenReturn(fLog);
			VelratorLogService service = serviceFor(bundle);

			service.logError(7, "broken", new RuntimeException("cause"));
			service.logWarning(8, "careful");
			service.logInfo("note");
			IVelratorLogEvent event = mock(IVelratorLogEvent.class);
			service.logEvent(event);
			service.logTraceMessage("trace");

			ArgumentCaptor<IStatus> statuses = ArgumentCaptor.forClass(IStatus.class);
			verify(fLog, org.mockito.Mockito.times(3)).log(statuses.capture());
			// Each row holds a severity and a code. logInfo takes no code and yields 0.
			int[][] expected = { { IStatus.ERROR, 7 }, { IStatus.WARNING, 8 }, { IStatus.INFO, 0 } };
			for (int i = 0; i < expected.length; i++) {
				IStatus status = statuses.getAllValues().get(i);
				assertEquals(expected[i][0], status.getSeverity());
				assertEquals(expected[i][1], status.getCode());
				assertEquals("com.example", status.getPlugin());
			}
			// Only three statuses reach the log, so events and traces skip it and go to the logger
			// tagged with the bundle's name.
			verify(fLogger).logEvent("com.example", event);
			verify(fLogger).logTraceMessage("com.example", "trace");
		}
	}

	@Test
	void tracesWithoutUsingBundleAreUnknown() throws Exception {
		// With Platform mocked, any Platform call made during activation returns a mock default.
		try (MockedStatic<Platform> platform = mockStatic(Platform.class)) {
			serviceFor(null).logTraceMessage("trace");
		}
		// fLogger is an ordinary mock, so it can still be verified after the static mock closes.
		verify(fLogger).logTraceMessage("unknown", "trace");
	}
}
