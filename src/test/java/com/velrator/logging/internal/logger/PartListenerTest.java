/*
 * Tests PartListener, which watches workbench windows, pages and view parts. Opening a window
 * registers the listener with that window's part service and page listener, and logs one event
 * listing each page's views and active part. Each part callback logs a viewPart event naming its
 * action. The first activation of each com.velrator view also reaches the reporter as a growing
 * comma-separated list. The logger and reporter are bound through private setters before each
 * test.
 */
package com.velrator.logging.internal.logger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.velrator.logging.logger.IVelratorLogEvent;
import com.velrator.logging.logger.IVelratorLogger;
import com.velrator.logging.reporter.IVelratorDataReporter;
import com.velrator.logging.reporter.IVelratorDataReporter.AgreementType;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.ui.IPartService;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.json.JSONObject;
import org.json.JSONString;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.InOrder;

class PartListenerTest {

	private final IVelratorLogger fLogger = mock(IVelratorLogger.class);
	private final IVelratorDataReporter fReporter = mock(IVelratorDataReporter.class);
	private PartListener fListener;

	@BeforeEach
	void setUp() throws Exception {
		fListener = new PartListener();
		// The binders are private, so they are looked up by name and parameter type and called by
		// reflection. Renaming them breaks this setup.
		for (Object[] reference : new Object[][] { { "setLogger", IVelratorLogger.class, fLogger },
				{ "setReporter", IVelratorDataReporter.class, fReporter } }) {
			Method bind = PartListener.class.getDeclaredMethod((String) reference[0], (Class<?>) reference[1]);
			bind.setAccessible(true);
			bind.invoke(fListener, reference[2]);
		}
	}

	private static IWorkbenchPartReference part(String id) {
		// Built as an IViewReference so the same helper can fill the view reference array.
		IViewReference part = mock(IViewReference.class);
		when(part.getId()).thenReturn(id);
		return part;
	}

	private List<IVelratorLogEvent> loggedEvents(int count) {
		ArgumentCaptor<IVelratorLogEvent> events = ArgumentCaptor.forClass(IVelratorLogEvent.class);
		// Checks the exact number of logEvent calls, so any extra event fails the test.
		verify(fLogger, times(count)).logEvent(eq("com.velrator.logging"), events.capture());
		return events.getAllValues();
	}

	@Test
	void newWindowListsPagesWithViewsAndActivePart() {
		IWorkbenchWindow window = mock(IWorkbenchWindow.class);
		IPartService partService = mock(IPartService.class);
		when(window.getService(IPartService.class)).thenReturn(partService);
		IWorkbenchPage page = mock(IWorkbenchPage.class);
		IWorkbenchPartReference active = part("view.a");
		// view.a is both the active part and the first view. The active part is logged by id apart
		// from the parts list.
		IViewReference[] views = { (IViewReference) part("view.a"), (IViewReference) part("view.b") };
		when(page.getActivePartReference()).thenReturn(active);
		when(page.getViewReferences()).thenReturn(views);
		when(window.getPages()).thenReturn(new IWorkbenchPage[] { page });

		// Only one logEvent follows both calls, so pageOpened logs a trace but no window event of
		// its own.
		fListener.windowOpened(window);
		fListener.pageOpened(page);

		verify(partService).addPartListener(fListener);
		verify(window).addPageListener(fListener);
		IVelratorLogEvent event = loggedEvents(1).get(0);
		assertEquals("platform.newWindow", event.getTypeId());
		JSONObject json = new JSONObject(((JSONString) event).toJSONString());
		// windowId is the window's hashCode, the same number used in the trace message.
		assertEquals(window.hashCode(), json.getInt("windowId"));
		JSONObject pageJson = json.getJSONArray("pages").getJSONObject(0);
		assertEquals("view.a", pageJson.getString("activePart"));
		assertEquals("view.b", pageJson.getJSONArray("parts").getString(1));
		InOrder order = inOrder(fLogger);
		// The traces follow call order: window first, then page.
		order.verify(fLogger).logTraceMessage("com.velrator.logging", "Window Opened: " + window.hashCode());
		order.verify(fLogger).logTraceMessage("com.velrator.logging", "Page Opened: " + page.hashCode());
	}

	@Test
	void partCallbacksLogTheirAction() {
		IWorkbenchPartReference part = part("view.a");
		fListener.partOpened(part);
		fListener.partActivated(part);
		fListener.partBroughtToTop(part);
		fListener.partVisible(part);
		fListener.partHidden(part);
		fListener.partClosed(part);

		List<String> actions = new ArrayList<>();
		for (IVelratorLogEvent event : loggedEvents(6)) {
			assertEquals("platform.viewPart", event.getTypeId());
			assertEquals("view.a", event.getAttributes().get("viewPartId"));
			actions.add(event.getAttributes().get("event"));
		}
		// Each callback maps to one action word, with partBroughtToTop logged as ONTOP.
		assertEquals(List.of("OPENED", "ACTIVATED", "ONTOP", "VISIBLE", "HIDDEN", "CLOSED"), actions);
	}

	@Test
	void firstActivationOfVelratorViewsReachesReporter() {
		// Only com.velrator views count, and a repeated activation adds nothing, so just the first
		// and last calls reach the reporter.
		fListener.partActivated(part("com.velrator.a"));
		fListener.partActivated(part("org.example.view"));
		fListener.partActivated(part("com.velrator.a"));
		fListener.partActivated(part("com.velrator.b.view"));

		ArgumentCaptor<String> data = ArgumentCaptor.forClass(String.class);
		verify(fReporter, times(2)).setUserSettings(eq("com.velrator.logging"), eq(AgreementType.Information), any(),
				eq("Ide"), eq("UsingFunction"), eq("Activated"), data.capture());
		// Each call carries every distinct com.velrator view activated so far, with the
		// com.velrator. prefix removed and joined by commas. This gives "a", then "a,b.view".
		assertEquals(List.of("a", "a,b.view"), data.getAllValues());
		// No other setUserSettings call of any shape is made.
		verify(fReporter, times(2)).setUserSettings(anyString(), any(), any(), any(), any(), any(), any());
	}
}
