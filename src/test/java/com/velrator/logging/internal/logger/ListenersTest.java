/*
 * Tests the two listeners the logger attaches. PluginListener logs a snapshot of all installed
 * bundles when attached, logs each bundle event as it arrives, and removes itself from the same
 * context at shutdown. PlatformLogListener registers with the platform log when constructed and
 * mirrors each status tree as a JSON event under the status's own plugin id. It skips statuses
 * from this plugin and unregisters at shutdown. All events go to a mocked IVelratorLogger.
 */
package com.velrator.logging.internal.logger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.velrator.logging.logger.IVelratorLogEvent;
import com.velrator.logging.logger.IVelratorLogger;

import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONString;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;

/**
 * The bundle and platform log listeners that the logger attaches.
 */
class ListenersTest {

	private final IVelratorLogger fLogger = mock(IVelratorLogger.class);

	/**
	 * Verifies exactly one logEvent for the plugin id and returns that event, so callers must
	 * expect a single event.
	 */
	private IVelratorLogEvent loggedEvent(String pluginId) {
		ArgumentCaptor<IVelratorLogEvent> event = ArgumentCaptor.forClass(IVelratorLogEvent.class);
		verify(fLogger).logEvent(eq(pluginId), event.capture());
		return event.getValue();
	}

	private static Bundle bundle(String name, int state) {
		Bundle bundle = mock(Bundle.class);
		when(bundle.getSymbolicName()).thenReturn(name);
		when(bundle.getState()).thenReturn(state);
		return bundle;
	}

	@Test
	void pluginListenerSnapshotsBundlesAndDetachesAtShutdown() {
		BundleContext context = mock(BundleContext.class);
		// Each bundle gets a known state so the snapshot's state field can be checked.
		Bundle[] bundles = { bundle("a", Bundle.ACTIVE), bundle("b", Bundle.RESOLVED) };
		when(context.getBundles()).thenReturn(bundles);
		PluginListener listener = new PluginListener(fLogger);

		listener.attach(context);
		verify(context).addBundleListener(listener);
		// The snapshot is logged under com.velrator.logging, not under any bundle's name.
		IVelratorLogEvent snapshot = loggedEvent("com.velrator.logging");
		assertEquals("osgi.startup", snapshot.getTypeId());
		// The event exposes its JSON through JSONString. The snapshot is an array with one object
		// per bundle, in getBundles order.
		JSONArray json = new JSONArray(((JSONString) snapshot).toJSONString());
		assertEquals("b", json.getJSONObject(1).getString("bundleName"));
		assertEquals(Bundle.RESOLVED, json.getJSONObject(1).getInt("state"));

		// shutdown takes no context, so the listener must keep the one it was attached to.
		listener.shutdown();
		verify(context).removeBundleListener(listener);
	}

	@Test
	void bundleEventsNameTheirType() {
		PluginListener listener = new PluginListener(fLogger);
		// bundleChanged needs no attach first, because each event carries its bundle.
		listener.bundleChanged(new BundleEvent(BundleEvent.STOPPED, bundle("a", Bundle.RESOLVED)));
		listener.bundleChanged(new BundleEvent(BundleEvent.RESOLVED, bundle("b", Bundle.RESOLVED)));

		ArgumentCaptor<IVelratorLogEvent> events = ArgumentCaptor.forClass(IVelratorLogEvent.class);
		verify(fLogger, org.mockito.Mockito.times(2)).logEvent(eq("com.velrator.logging"), events.capture());
		List<IVelratorLogEvent> logged = events.getAllValues();
		assertEquals("osgi.bundleEvent", logged.get(0).getTypeId());
		// status is the bundle's state as a decimal string, so RESOLVED gives "4". eventType is
		// the event kind in lower case.
		assertEquals(Map.of("eventType", "stopped", "bundleName", "a", "status", "4"), logged.get(0).getAttributes());
		// A RESOLVED event is reported as default, so not every event kind gets its own name.
		assertEquals("default", logged.get(1).getAttributes().get("eventType"));
	}

	@Test
	void platformLogMirrorsStatusTreeAndIgnoresOwnStatuses() {
		try (MockedStatic<Platform> platform = mockStatic(Platform.class)) {
			PlatformLogListener listener = new PlatformLogListener(fLogger);
			// Registration happens in the constructor, so the static mock must be open before the
			// listener is built.
			platform.verify(() -> Platform.addLogListener(listener));

			Exception ex = new IllegalStateException("outer", new RuntimeException("inner"));
			MultiStatus status = new MultiStatus("org.example", 1, "parent", null);
			status.add(new Status(IStatus.ERROR, "org.example", "child", ex));
			// The event is keyed by the status's plugin id, org.example, not by the second
			// argument.
			listener.logging(status, "org.eclipse.core.runtime");
			// This status comes from com.velrator.logging. The never() check below shows it is
			// dropped.
			listener.logging(new Status(IStatus.ERROR, "com.velrator.logging", "own"), "org.eclipse.core.runtime");

			IVelratorLogEvent event = loggedEvent("org.example");
			assertEquals("platform.log", event.getTypeId());
			JSONObject json = new JSONObject(((JSONString) event).toJSONString());
			assertEquals("parent", json.getString("message"));
			assertEquals(IStatus.ERROR, json.getInt("severity"));
			JSONObject child = json.getJSONArray("children").getJSONObject(0);
			// A leaf status has no children key at all, rather than an empty array.
			assertFalse(child.has("children"));
			JSONObject exception = child.getJSONObject("exception");
			assertEquals(IllegalStateException.class.getName(), exception.getString("class"));
			// The exception's cause chain is nested under cause, one level per cause.
			assertEquals("inner", exception.getJSONObject("cause").getString("message"));
			verify(fLogger, never()).logEvent(eq("com.velrator.logging"), any());

			listener.shutdown();
			platform.verify(() -> Platform.removeLogListener(listener));
		}
	}
}
