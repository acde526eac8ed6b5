/*
 * Tests LogFileManager, which creates log files in one folder with a fixed prefix and suffix and a
 * timestamp between them. It deletes the oldest such files once there are too many. Files lacking
 * either the prefix or the suffix are never counted or deleted.
 */
package com.velrator.logging.internal.logger;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.Arrays;

import org.eclipse.core.runtime.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

class LogFileManagerTest {

	@TempDir
	File fTemp;

	@Test
	void openNewFileCreatesFolderAndStampedFile() {
		File dir = new File(fTemp, "velrator_log");
		// The folder does not exist yet, so openNewFile must create it.
		File file = new LogFileManager("e2studio_", ".log", new Path(dir.getPath())).openNewFile();

		assertTrue(file.isFile());
		assertEquals(dir, file.getParentFile());
		// The name is the prefix, a date, an underscore, a six-digit time, a dot, milliseconds and
		// the suffix.
		assertTrue(file.getName().matches("e2studio_\\d{4}-\\d\\d-\\d\\d_\\d{6}\\.\\d{3}\\.log"), file.getName());
	}

	@Test
	void cleanupDeletesOldestOfItsOwnKindOnly() throws IOException {
		// Three files of this manager's kind, one with another prefix and one with another suffix.
		for (String name : new String[] { "e2studio_2024-01-01_100000.000.log", "e2studio_2024-01-02_100000.000.log",
				"e2studio_2024-01-03_100000.000.log", "reportingLog_2020-01-01_100000.000.log", "e2studio_old.txt" }) {
			Files.createFile(new File(fTemp, name).toPath());
		}
		LogFileManager manager = new LogFileManager("e2studio_", ".log", new Path(fTemp.getPath()));
		// A log opened in the midnight hour is older than one opened at 10:00 the same day
		LocalDateTime midnightHour = LocalDateTime.of(2024, 1, 3, 0, 30);
		// CALLS_REAL_METHODS keeps LocalDateTime.of and formatting real, and only now is pinned.
		try (MockedStatic<LocalDateTime> clock = Mockito.mockStatic(LocalDateTime.class, Mockito.CALLS_REAL_METHODS)) {
			clock.when(LocalDateTime::now).thenReturn(midnightHour);
			manager.openNewFile();
		}

		// Four files of this kind exist, the three plus the new one, so a limit of 4 deletes
		// nothing and returns false.
		assertFalse(manager.cleanupOldFiles(4));
		// A limit of 1 deletes the January 1 and January 2 files and the 00:30 file. It keeps the
		// 10:00 file and returns true.
		assertTrue(manager.cleanupOldFiles(1));

		String[] left = fTemp.list();
		Arrays.sort(left);
		assertArrayEquals(new String[] { "e2studio_2024-01-03_100000.000.log", "e2studio_old.txt",
				"reportingLog_2020-01-01_100000.000.log" }, left);
	}
}
