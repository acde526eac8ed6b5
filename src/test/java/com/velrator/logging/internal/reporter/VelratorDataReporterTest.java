/*
 * Tests VelratorDataReporter as a Declarative Services component driven by consent events. Setup
 * stubs the OS and makes Display.syncExec run its task at once. It also clears ReportingLibrary's
 * static instance, then calls the reporter's bind methods and setup by reflection. Consent is
 * expected to start reporting with a silent login and a Login post, and withdrawal to discard
 * settings. Without consent, settings and messages reach only the logger. drainExecutor waits for
 * the reporter's queued tasks before anything is verified.
 */
package com.velrator.logging.internal.reporter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.startsWith;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import com.velrator.logging.logger.IVelratorLogCustomEvent;
import com.velrator.logging.logger.IVelratorLogEvent;
import com.velrator.logging.logger.IVelratorLogger;
import com.velrator.logging.reporter.IVelratorDataReporter.AgreementType;
import com.velrator.myrenesas.IMyVelrator;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.osgi.service.event.Event;

class VelratorDataReporterTest extends ReportingHostTest {

	private final IVelratorLogger fLogger = mock(IVelratorLogger.class);
	private MockedStatic<Display> fDisplay;
	private VelratorDataReporter fReporter;

	@BeforeEach
	void setUp() throws Exception {
		// JUnit runs the inherited mockHost first, so fPlatform is already open here.
		fPlatform.when(Platform::getOS).thenReturn(Platform.OS_LINUX);
		fPlatform.when(Platform::getOSArch).thenReturn(Platform.ARCH_X86_64);
		Display display = mock(Display.class);
		// Runs the task on the calling thread before syncExec returns, so UI work is done when the
		// call under test returns.
		doAnswer(call -> {
			((Runnable) call.getArgument(0)).run();
			return null;
		}).when(display).syncExec(any());
		fDisplay = mockStatic(Display.class);
		fDisplay.when(Display::getDefault).thenReturn(display);
		// The static dll field would otherwise carry a library from an earlier test into this one.
		setLibrary(null);

		when(fMyVelrator.login(any(), anyBoolean())).thenReturn(Status.OK_STATUS);
		fReporter = new VelratorDataReporter();
		// References are bound first and setup is called last, the order in which Declarative
		// Services calls them.
		invoke("setLogger", IVelratorLogger.class, fLogger);
		invoke("setMyVelratorLoginService", IMyVelrator.class, fMyVelrator);
		invoke("setup", null, null);
	}

	@AfterEach
	void tearDown() throws Exception {
		setLibrary(null);
		fDisplay.close();
	}

	/** Calls a method of the reporter as Declarative Services does. */
	private void invoke(String name, Class<?> type, Object argument) throws Exception {
		// A null type selects the method without parameters.
		Method method = type == null ? VelratorDataReporter.class.getDeclaredMethod(name)
				: VelratorDataReporter.class.getDeclaredMethod(name, type);
		method.setAccessible(true);
		if (type == null) {
			method.invoke(fReporter);
		} else {
			method.invoke(fReporter, argument);
		}
	}

	private static void setLibrary(ReportingLibrary library) throws Exception {
		Field instance = ReportingLibrary.class.getDeclaredField("dll");
		instance.setAccessible(true);
		// The field is static, so the target object is null.
		instance.set(null, library);
	}

	private void drainExecutor() throws Exception {
		Field executor = VelratorDataReporter.class.getDeclaredField("fExecutor");
		executor.setAccessible(true);
		ExecutorService service = (ExecutorService) executor.get(fReporter);
		// Shut down so awaitTermination can end once the queued tasks have run; each test builds a
		// new reporter in setUp, so no later test needs this executor.
		service.shutdown();
		assertTrue(service.awaitTermination(5, TimeUnit.SECONDS));
	}

	@Test
	void consentOnStartsReportingAndConsentOffBlocksIt() throws Exception {
		when(fMyVelrator.isReportingEnabled()).thenReturn(true);
		fReporter.handleEvent(new Event("com/velrator/myrenesas/imyrenesas/reporting", Map.of("reportingEnabled", true)));
		// Expected: a login with no shell and no prompt, then an uncompressed post of API type
		// s_e2s whose data begins with "Login,".
		verify(fMyVelrator).login(null, false);
		verify(fMyVelrator).getReportingContent(eq("s_e2s"), startsWith("Login,"), eq(false));
		assertTrue(fReporter.isReportingEnabled());

		fReporter.setUserSettings("com.example", AgreementType.Information, null, "Ide", "Board", "Selected", "RX");
		// Consent is withdrawn after one Information setting was made.
		when(fMyVelrator.isReportingEnabled()).thenReturn(false);
		fReporter.handleEvent(new Event("com/velrator/myrenesas/imyrenesas/reporting", Map.of("reportingEnabled", false)));
		drainExecutor();
		when(fMyVelrator.isReportingEnabled()).thenReturn(true);
		// Consent is given back to the service mock only, and the library is driven directly; no
		// post of an Information file may follow, so the setting was dropped rather than kept.
		ReportingLibrary.getInstance().sendData();

		verify(fMyVelrator, never()).getReportingContent(startsWith("0_e2s"), any(), anyBoolean());
	}

	@Test
	void whileOffSettingsAndMessagesAreOnlyLogged() throws Exception {
		// No consent event was sent, so the reporter stays off and the mock library must see no
		// call at all.
		ReportingLibrary library = mock(ReportingLibrary.class);
		setLibrary(library);
		fReporter.setUserSettings("com.example", AgreementType.Information, null, "Ide", "Board", "Selected", "RX");
		fReporter.writeUserOperationLogMessage("com.example", "Opened", new String[] { "a" });
		drainExecutor();

		ArgumentCaptor<IVelratorLogEvent> events = ArgumentCaptor.forClass(IVelratorLogEvent.class);
		// One event for the settings and one custom event for the message, both under the plug-in
		// id.
		verify(fLogger, org.mockito.Mockito.times(2)).logEvent(eq("com.example"), events.capture());
		assertEquals("e2studio.reporting.setUserSettings", events.getAllValues().get(0).getTypeId());
		assertTrue(events.getAllValues().get(1) instanceof IVelratorLogCustomEvent);
		verifyNoInteractions(library);
	}
}
