package com.velrator.logging.internal.logger;

import com.velrator.logging.logger.IVelratorLogEvent;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.Temporal;
import java.util.Map;

import org.eclipse.ui.monitoring.IUiFreezeEventLogger;
import org.eclipse.ui.monitoring.UiFreezeEvent;
import org.json.JSONString;

/**
 * Receives UI freeze reports through the Eclipse UI monitoring IUiFreezeEventLogger interface.
 */
public class UiFreezeLogger implements IUiFreezeEventLogger {

	/**
	 * Log event of type "eclipse.uiFreeze". As a JSONString, its toJSONString() output is what the
	 * logger writes as the event data.
	 */
	private static class UiFreezeLogEvent implements IVelratorLogEvent, JSONString {

		private UiFreezeEvent fEvent;
		private Temporal fTimeStamp;

		private UiFreezeLogEvent(UiFreezeEvent event) {
			Instant ins = Instant.ofEpochMilli(event.getStartTimestamp());
			ZonedDateTime.ofInstant(ins, ZoneOffset.UTC);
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
			return null;
		}

		@Override public String toJSONString() {
			return null;
		}

	}


	@Override
	public void log(UiFreezeEvent event) {

	}

}
