/*
 * Checks that LoggingOnlyDataReporter turns each reporting call into one event on its logger. A
 * mocked logger is put straight into the reporter's field, and a mocked accessible project
 * supplies a stored id. Both events are then captured from logEvent and compared by type id,
 * attribute map and the custom data they write.
 */
package com.velrator.logging.internal.reporter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.velrator.logging.logger.IVelratorLogCustomEvent;
import com.velrator.logging.logger.IVelratorLogEvent;
import com.velrator.logging.logger.IVelratorLogEventWriter;
import com.velrator.logging.logger.IVelratorLogger;
import com.velrator.logging.reporter.IVelratorDataReporter.AgreementType;

import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.QualifiedName;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

class LoggingOnlyDataReporterTest {

	@Test
	void bothCallsAreLogged() throws Exception {
		LoggingOnlyDataReporter reporter = new LoggingOnlyDataReporter();
		reporter.fLogger = mock(IVelratorLogger.class);
		IProject project = mock(IProject.class);
		when(project.isAccessible()).thenReturn(true);
		String id = "12345678-1234-1234-1234-123456789abc";
		// The reporter is expected to copy this stored value unchanged into the projectId
		// attribute.
		when(project.getPersistentProperty(new QualifiedName("com.velrator.logging", "projectId"))).thenReturn(id);

		reporter.setUserSettings("com.example", AgreementType.ImproveTool, project, "Ide", "Board", "Selected", "RX");
		reporter.writeUserOperationLogMessage("com.example", "Opened", new String[] { "a", "b" });

		ArgumentCaptor<IVelratorLogEvent> events = ArgumentCaptor.forClass(IVelratorLogEvent.class);
		// times(2) proves one event per call, both under the plug-in id passed in; the captor
		// keeps call order, so index 0 is the settings call.
		verify(reporter.fLogger, times(2)).logEvent(eq("com.example"), events.capture());
		List<IVelratorLogEvent> logged = events.getAllValues();
		assertEquals("e2studio.reporting.setUserSettings", logged.get(0).getTypeId());
		// Map.of equality needs exactly these five keys, so the agreement type must not appear
		// among the attributes.
		assertEquals(Map.of("projectId", id, "mainKey", "Ide", "subKey", "Board", "itemKey", "Selected", "data", "RX"),
				logged.get(0).getAttributes());
		assertEquals("e2studio.reporting.writeUserOperationLogMessage", logged.get(1).getTypeId());
		IVelratorLogEventWriter writer = mock(IVelratorLogEventWriter.class);
		((IVelratorLogCustomEvent) logged.get(1)).writeEventData(writer);
		verify(writer).writeAttribute("message", "Opened");
		// Mockito compares array arguments by content, so a new array with the same items matches.
		verify(writer).writeArray("parameters", new String[] { "a", "b" });
	}
}
