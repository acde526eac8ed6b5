/*
 * Receives UI freeze reports from the Eclipse UI monitoring hook and logs each as an
 * "eclipse.uiFreeze" event under the logging plugin's id. The event keeps the UiFreezeEvent and
 * serializes it only when the logger writes it, giving its UTC start time, total duration, whether
 * it is still running, and every stack sample with the threads captured in it.
 */
package com.velrator.logging.internal.logger;

import com.velrator.logging.VelratorLoggingPlugin;
import com.velrator.logging.logger.IVelratorLogEvent;
import com.velrator.logging.logger.IVelratorLogger;

import java.lang.management.ThreadInfo;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.Temporal;
import java.util.Map;

import org.eclipse.ui.monitoring.IUiFreezeEventLogger;
import org.eclipse.ui.monitoring.StackSample;
import org.eclipse.ui.monitoring.UiFreezeEvent;
import org.json.JSONException;
import org.json.JSONString;
import org.json.JSONStringer;
import org.json.JSONWriter;

public class UiFreezeLogger implements IUiFreezeEventLogger {

	/**
	 * Implements IVelratorLogEvent directly so that its timestamp is the freeze start rather than
	 * the moment of logging.
	 */
	private static class UiFreezeLogEvent implements IVelratorLogEvent, JSONString {

		private UiFreezeEvent fEvent;
		private Temporal fTimeStamp;

		private UiFreezeLogEvent(UiFreezeEvent event) {
			// The start timestamp is epoch milliseconds; converting through a ZonedDateTime at UTC
			// makes toString produce ISO-8601 text ending in Z.
			Instant ins = Instant.ofEpochMilli(event.getStartTimestamp());
			fTimeStamp = ZonedDateTime.ofInstant(ins, ZoneOffset.UTC);
			fEvent = event;
		}

		@Override
		public Temporal getTimeStamp() {
			return fTimeStamp;
		}

		@Override
		public String getTypeId() {
			return "eclipse.uiFreeze";
		}

		@Override
		public Map<String, String> getAttributes() {
			// VelratorLogger does not read this null map, since JSONString events are written
			// through toJSONString.
			return null;
		}

		/**
		 * Writes the freeze's start, duration, running state and stack samples, each sample with
		 * its threads as JsonUtil writes them.
		 */
		@Override public String toJSONString() {
			JSONWriter writer = new JSONStringer();
			try {
				writer.object();
				writer.key("startTimestamp").value(fTimeStamp.toString()); //$NON-NLS-1$
				writer.key("totalDuration").value(fEvent.getTotalDuration()); //$NON-NLS-1$
				writer.key("isStillRunning").value(fEvent.isStillRunning()); //$NON-NLS-1$
				writer.key("stackTraceSamples").array(); //$NON-NLS-1$
				for (StackSample sample : fEvent.getStackTraceSamples()) {
					writer.object();
					writer.key("timestamp").value(sample.getTimestamp()); //$NON-NLS-1$
					writer.key("threads").array(); //$NON-NLS-1$
					for (ThreadInfo info : sample.getStackTraces()) {
						JsonUtil.writeThreadInfo(writer, info);
					}
					writer.endArray();
					writer.endObject();
				}
				writer.endArray();
				writer.endObject();
			} catch (JSONException e) {
				// The error goes to the plugin's own log; JSONStringer.toString then returns null
				// because the outer object was never closed.
				VelratorLoggingPlugin.logException("Error writing UI freeze event", e); //$NON-NLS-1$
			}
			return writer.toString();
		}

	}


	@Override
	public void log(UiFreezeEvent event) {
		// Without a registered logger service the freeze is not logged.
		IVelratorLogger logger = VelratorLoggingPlugin.getDefault().getVelratorLogger();
		// The logger is fetched again on every freeze report rather than cached.
		if (logger != null) {
			logger.logEvent(VelratorLoggingPlugin.PLUGIN_ID, new UiFreezeLogEvent(event));
		}
	}

}
