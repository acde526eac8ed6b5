/*
 * Tests UiFreezeLogger, which turns a UiFreezeEvent from Eclipse UI monitoring into an
 * eclipse.uiFreeze event sent through the plugin's logger service. The event's timestamp is the
 * freeze start in UTC. Its JSON holds the total duration and each stack sample with its threads
 * and frames. With no logger service the freeze is dropped without an exception.
 */
package com.velrator.logging.internal.logger;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.velrator.logging.VelratorLoggingPlugin;
import com.velrator.logging.logger.IVelratorLogEvent;
import com.velrator.logging.logger.IVelratorLogger;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;

import org.eclipse.ui.monitoring.StackSample;
import org.eclipse.ui.monitoring.UiFreezeEvent;
import org.json.JSONObject;
import org.json.JSONString;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;

class UiFreezeLoggerTest {

	@Test
	void freezeIsLoggedWithStackSamples() {
		VelratorLoggingPlugin plugin = mock(VelratorLoggingPlugin.class);
		IVelratorLogger logger = mock(IVelratorLogger.class);
		when(plugin.getVelratorLogger()).thenReturn(logger);
		// Real thread info for the current thread, with up to five frames, so the written stack
		// cannot be empty.
		ThreadInfo info = ManagementFactory.getThreadMXBean().getThreadInfo(Thread.currentThread().getId(), 5);
		long start = 1_700_000_000_000L;
		// The freeze begins at start and lasts 1500 ms, with one sample taken 500 ms in. The
		// trailing flags are all false.
		UiFreezeEvent freeze = new UiFreezeEvent(start, 1500, new StackSample[] { new StackSample(start + 500, new ThreadInfo[] { info }) },
				false, false, false);

		try (MockedStatic<VelratorLoggingPlugin> statics = mockStatic(VelratorLoggingPlugin.class)) {
			statics.when(VelratorLoggingPlugin::getDefault).thenReturn(plugin);
			// The logger is fetched through getDefault during log, so the call must run while the
			// static mock is open.
			new UiFreezeLogger().log(freeze);
		}

		ArgumentCaptor<IVelratorLogEvent> captor = ArgumentCaptor.forClass(IVelratorLogEvent.class);
		verify(logger).logEvent(eq("com.velrator.logging"), captor.capture());
		IVelratorLogEvent event = captor.getValue();
		assertEquals("eclipse.uiFreeze", event.getTypeId());
		// The epoch milliseconds of start become a ZonedDateTime in UTC.
		assertEquals(ZonedDateTime.ofInstant(Instant.ofEpochMilli(start), ZoneOffset.UTC), event.getTimeStamp());
		JSONObject json = new JSONObject(((JSONString) event).toJSONString());
		assertEquals(1500, json.getLong("totalDuration"));
		JSONObject sample = json.getJSONArray("stackTraceSamples").getJSONObject(0);
		// Sample times stay absolute epoch milliseconds, here start plus 500, not offsets from the
		// freeze start.
		assertEquals(start + 500, sample.getLong("timestamp"));
		JSONObject thread = sample.getJSONArray("threads").getJSONObject(0);
		assertEquals(Thread.currentThread().getName(), thread.getString("threadName"));
		assertTrue(thread.getJSONArray("stackTrace").length() > 0);
	}

	@Test
	void freezeIsDroppedWithoutLoggerService() {
		VelratorLoggingPlugin plugin = mock(VelratorLoggingPlugin.class);
		// getVelratorLogger is unstubbed and returns null, so log must cope with a missing logger.
		UiFreezeEvent freeze = new UiFreezeEvent(0, 1500, new StackSample[0], false, false, false);

		try (MockedStatic<VelratorLoggingPlugin> statics = mockStatic(VelratorLoggingPlugin.class)) {
			statics.when(VelratorLoggingPlugin::getDefault).thenReturn(plugin);
			assertDoesNotThrow(() -> new UiFreezeLogger().log(freeze));
		}
	}
}
