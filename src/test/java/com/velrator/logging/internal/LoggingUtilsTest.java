/*
 * Tests LoggingUtils. getProjectId reads a UUID kept as a persistent project property, and creates
 * and stores a new one when the property is missing or unparsable. bytesToHexString is checked for
 * its byte formatting.
 */
package com.velrator.logging.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.util.UUID;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.QualifiedName;
import org.junit.jupiter.api.Test;

class LoggingUtilsTest {

	/**
	 * Must match the qualifier and local name LoggingUtils uses, or the property stubs below never
	 * match.
	 */
	private static final QualifiedName PROPERTY = new QualifiedName("com.velrator.logging", "projectId");

	private static IProject project(String storedId) throws Exception {
		IProject project = mock(IProject.class);
		when(project.isAccessible()).thenReturn(true);
		when(project.getPersistentProperty(PROPERTY)).thenReturn(storedId);
		return project;
	}

	@Test
	void projectIds() throws Exception {
		// A null project and an unstubbed mock, whose isAccessible returns false, both give new
		// UUID(0, 0).
		UUID none = new UUID(0, 0);
		assertEquals(none, LoggingUtils.getProjectId(null));
		assertEquals(none, LoggingUtils.getProjectId(mock(IProject.class)));

		String stored = "12345678-1234-1234-1234-123456789abc";
		IProject kept = project(stored);
		assertEquals(UUID.fromString(stored), LoggingUtils.getProjectId(kept));
		verify(kept, never()).setPersistentProperty(any(), any());

		// A missing value and an unparsable value each lead to a fresh id, which is written back
		// as its string form.
		for (String storedId : new String[] { null, "not a uuid" }) {
			IProject project = project(storedId);
			UUID id = LoggingUtils.getProjectId(project);
			assertNotEquals(none, id);
			verify(project).setPersistentProperty(eq(PROPERTY), eq(id.toString()));
		}
	}

	@Test
	void hexStringsPadAndMask() {
		// -1 becomes "ff" rather than a sign-extended "ffffffff", and 0 becomes "00". So each byte
		// is masked to eight bits and padded to two digits.
		assertEquals("ff0a00", LoggingUtils.bytesToHexString(new byte[] { -1, 10, 0 }));
	}
}
