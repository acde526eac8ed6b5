/*
 * Runs VelratorLogger end to end against files in a temporary folder. The plugin singleton,
 * Platform and the static getLogDir are mocked, while preferences live in a real in-memory
 * PreferenceStore. Setting enableLogging during a test therefore fires a real change event that
 * the logger reacts to. Each log line is a JSON object with eventType, timestamp, sourcePlugin and
 * data. The main log uses the e2studio_ prefix, and a usage log with a prefix chosen by the caller
 * is written only between initUsageLogger and deInitUsageLogger.
 */
package com.velrator.logging.internal.logger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;

import com.velrator.logging.VelratorLoggingPlugin;
import com.velrator.logging.logger.AbstractVelratorLogCustomEvent;
import com.velrator.logging.logger.AbstractVelratorLogEvent;
import com.velrator.logging.logger.IVelratorLogEventWriter;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.PreferenceStore;
import org.json.JSONObject;
import org.json.JSONString;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.MockedStatic;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

class VelratorLoggerTest {

	@TempDir
	File fDir;
	private final PreferenceStore fStore = new PreferenceStore();
	/**
	 * getBundles returns one named bundle, so the osgi.startup snapshot has known content.
	 */
	private final BundleContext fContext = mock(BundleContext.class);
	private MockedStatic<VelratorLoggingPlugin> fPluginStatic;
	private MockedStatic<Platform> fPlatformStatic;
	private MockedStatic<VelratorLogger> fLogDirStatic;

	@BeforeEach
	void setUp() {
		VelratorLoggingPlugin plugin = mock(VelratorLoggingPlugin.class);
		when(plugin.getPreferenceStore()).thenReturn(fStore);
		when(plugin.getBundleContext()).thenReturn(fContext);
		Bundle bundle = mock(Bundle.class);
		when(bundle.getSymbolicName()).thenReturn("org.example.bundle");
		when(fContext.getBundles()).thenReturn(new Bundle[] { bundle });
		fPluginStatic = mockStatic(VelratorLoggingPlugin.class);
		fPluginStatic.when(VelratorLoggingPlugin::getDefault).thenReturn(plugin);
		fPlatformStatic = mockStatic(Platform.class);
		// CALLS_REAL_METHODS keeps every other static of VelratorLogger real, and only getLogDir
		// is sent to the temporary folder.
		fLogDirStatic = mockStatic(VelratorLogger.class, CALLS_REAL_METHODS);
		fLogDirStatic.when(VelratorLogger::getLogDir).thenReturn(new Path(fDir.getPath()));
	}

	@AfterEach
	void tearDown() {
		// Closed in reverse order of opening.
		fLogDirStatic.close();
		fPlatformStatic.close();
		fPluginStatic.close();
	}

	/** Creates the logger and activates it as Declarative Services does. */
	private VelratorLogger activatedLogger() throws Exception {
		// init is private and found by name, so renaming it breaks every test.
		VelratorLogger logger = new VelratorLogger();
		Method init = VelratorLogger.class.getDeclaredMethod("init");
		init.setAccessible(true);
		init.invoke(logger);
		return logger;
	}

	private List<String> lines(String prefix) throws IOException {
		List<String> lines = new ArrayList<>();
		// Names embed their timestamps, so sorting them yields lines in write order across several
		// files.
		String[] names = fDir.list((dir, name) -> name.startsWith(prefix));
		Arrays.sort(names);
		for (String name : names) {
			lines.addAll(Files.readAllLines(new File(fDir, name).toPath()));
		}
		return lines;
	}

	/**
	 * The test expects toJSONString to be written unchanged as data. getAttributes returns null,
	 * and the array in the output shows it is not used.
	 */
	private static class JsonEvent extends AbstractVelratorLogEvent implements JSONString {
		@Override
		public String getTypeId() {
			return "test.json";
		}

		@Override
		public Map<String, String> getAttributes() {
			return null;
		}

		@Override
		public String toJSONString() {
			return "[1,2]";
		}
	}

	@Test
	void enableLogsEventsAndDisableClosesLog() throws Exception {
		VelratorLogger logger = activatedLogger();
		// Logging is off at init here. Enabling it opens the log with a startup record and the
		// activation trace, but no bundle snapshot.
		fStore.setValue("enableLogging", true);
		logger.logTraceMessage("com.example", "hello");
		logger.logEvent("com.example", new AbstractVelratorLogEvent() {
			@Override
			public String getTypeId() {
				return "test.attributes";
			}

			@Override
			public Map<String, String> getAttributes() {
				return Map.of("key", "value");
			}
		});
		logger.logEvent("com.example", new JsonEvent());
		logger.logEvent("com.example", new AbstractVelratorLogCustomEvent() {
			@Override
			public String getTypeId() {
				return "test.custom";
			}

			@Override
			public void writeEventData(IVelratorLogEventWriter output) throws com.velrator.logging.logger.VelratorLogEventWriterException {
				output.writeAttribute("count", 3);
			}
		});
		// Disabling writes the deactivation trace and stops logging, so the next trace is dropped.
		fStore.setValue("enableLogging", false);
		logger.logTraceMessage("com.example", "dropped");
		logger.shutdown();

		List<String> lines = lines("e2studio_");
		// The seven lines are startup, activation, hello, the three events and deactivation. The
		// dropped trace is absent.
		assertEquals(7, lines.size(), lines.toString());
		String[] types = { "startup", "traceMessage", "traceMessage", "test.attributes", "test.json", "test.custom", "traceMessage" };
		for (int i = 0; i < types.length; i++) {
			JSONObject line = new JSONObject(lines.get(i));
			assertEquals(types[i], line.getString("eventType"));
			assertTrue(line.has("timestamp") && line.has("sourcePlugin") && line.has("data"), lines.get(i));
		}
		assertEquals("Logging activated by user", new JSONObject(lines.get(1)).getJSONObject("data").getString("message"));
		assertEquals("hello", new JSONObject(lines.get(2)).getJSONObject("data").getString("message"));
		assertEquals("com.example", new JSONObject(lines.get(2)).getString("sourcePlugin"));
		assertEquals("value", new JSONObject(lines.get(3)).getJSONObject("data").getString("key"));
		// The JSON event's text becomes data unchanged, so element 1 of [1,2] is 2.
		assertEquals(2, new JSONObject(lines.get(4)).getJSONArray("data").getInt(1));
		// A custom event fills the data object through the writer it is given.
		assertEquals(3, new JSONObject(lines.get(5)).getJSONObject("data").getLong("count"));
		assertEquals("Logging deactivated by user", new JSONObject(lines.get(6)).getJSONObject("data").getString("message"));
	}

	@Test
	void clearLogsLeavesFreshLog() throws Exception {
		// Enabled before init, so the log is opened during activation.
		fStore.setValue("enableLogging", true);
		VelratorLogger logger = activatedLogger();
		logger.logTraceMessage("com.example", "before clearing");
		// clearLogs removes the old file and starts a new one. The new file holds only its startup
		// record, with no snapshot and no earlier trace.
		logger.clearLogs();
		logger.shutdown();

		String[] names = fDir.list();
		assertEquals(1, names.length);
		List<String> lines = lines("e2studio_");
		assertEquals(1, lines.size());
		assertEquals("startup", new JSONObject(lines.get(0)).getString("eventType"));
	}

	@Test
	void snapshotFollowsStartupRecord() throws Exception {
		fStore.setValue("enableLogging", true);
		VelratorLogger logger = activatedLogger();
		logger.shutdown();

		List<String> lines = lines("e2studio_");
		// With logging on at init, the osgi.startup snapshot is the second line and lists the one
		// mocked bundle.
		assertEquals("osgi.startup", new JSONObject(lines.get(1)).getString("eventType"));
		assertEquals("org.example.bundle", new JSONObject(lines.get(1)).getJSONArray("data").getJSONObject(0).getString("bundleName"));
	}

	@Test
	void usageLogOnlyWhileInitializedAndEmptyPluginIdRefused() throws Exception {
		VelratorLogger logger = activatedLogger();
		// Before initUsageLogger this usage event is dropped.
		logger.logUsageEvent("com.example", new JsonEvent());
		logger.initUsageLogger("reportingLog_");
		logger.logUsageEvent("com.example", new JsonEvent());
		// An empty plugin id throws IllegalArgumentException instead of being written.
		assertThrows(IllegalArgumentException.class, () -> logger.logUsageEvent("", new JsonEvent()));
		logger.deInitUsageLogger();
		// After deInitUsageLogger events are dropped again, leaving exactly one line in the usage
		// file.
		logger.logUsageEvent("com.example", new JsonEvent());
		logger.shutdown();

		List<String> lines = lines("reportingLog_");
		assertEquals(1, lines.size());
		assertEquals("test.json", new JSONObject(lines.get(0)).getString("eventType"));
		// Usage events never reach the main log, which has no lines because logging was never
		// enabled.
		assertEquals(0, lines("e2studio_").size());
	}
}
