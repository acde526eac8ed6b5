/*
 * Exercises ReportingLibrary against the mocked host, where settings become XML .set files under
 * UsageData in the support area and sendData hands each file to getReportingContent. Each test
 * starts a fresh library with reporting enabled, then varies isLoggedIn and isReportingEnabled.
 * The tests show when files are sent and deleted, kept and merged, trimmed to the newest hundred,
 * cleared by stopCommunications, or never written.
 */
package com.velrator.logging.internal.reporter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.velrator.logging.reporter.IVelratorDataReporter.AgreementType;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.eclipse.core.variables.VariablesPlugin;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

class ReportingLibraryTest extends ReportingHostTest {

	/**
	 * Project id the library is expected to use in file names and API types when setUserSettings
	 * gets a null project.
	 */
	private static final String NO_PROJECT = "00000000-0000-0000-0000-000000000000";

	private File fUsageData;
	private ReportingLibrary fLibrary;

	@BeforeEach
	void setUp() throws Exception {
		fUsageData = new File(fSupportArea, "UsageData");
		// Stubbed before initialize, which each test requires to return true.
		when(fMyVelrator.isReportingEnabled()).thenReturn(true);
		fLibrary = new ReportingLibrary();
		fLibrary.setMyVelratorService(fMyVelrator);
		assertTrue(fLibrary.initialize());
	}

	/**
	 * File of one agreement type for no project; the tests show Information as "0" and ImproveTool
	 * as "1", so setFile("0") is UsageData/0_<NO_PROJECT>.set.
	 */
	private File setFile(String type) {
		return new File(fUsageData, type + "_" + NO_PROJECT + ".set");
	}

	@Test
	void sendDataHandsEachFileOffAndDeletesIt() {
		fLibrary.setUserSettings(AgreementType.Information, null, "Ide", "PC", "NameVer", "ide;1.0");
		fLibrary.setUserSettings(AgreementType.ImproveTool, null, "Ide", "PC", "Locale", "Japan");
		// Two agreement types give two files, so one sendData call is expected to post twice,
		// compressed.
		fLibrary.sendData();

		ArgumentCaptor<String> apiTypes = ArgumentCaptor.forClass(String.class);
		ArgumentCaptor<String> data = ArgumentCaptor.forClass(String.class);
		verify(fMyVelrator, times(2)).getReportingContent(apiTypes.capture(), data.capture(), eq(true));
		// API types are expected as type digit, "_e2s_", project id and today's date as eight
		// digits in the default time zone.
		String date = new SimpleDateFormat("yyyyMMdd").format(new Date());
		List<String> sent = apiTypes.getAllValues();
		// The order of the two posts is not fixed, so the Information one is found by value and
		// its index reused in the data captor, which holds values in the same call order.
		int information = sent.indexOf("0_e2s_" + NO_PROJECT + "_" + date);
		assertTrue(information >= 0, sent.toString());
		assertTrue(sent.contains("1_e2s_" + NO_PROJECT + "_" + date), sent.toString());
		// The key is the main, sub and item keys joined by commas, and the value is the data
		// string.
		assertTrue(data.getAllValues().get(information).contains("<KeyValueOfstringstring><Key>Ide,PC,NameVer</Key><Value>ide;1.0</Value>"));
		assertEquals(0, fUsageData.list().length);
	}

	@Test
	void filesStayUntilSendingIsAllowedAndLaterSettingsMerge() throws Exception {
		when(fMyVelrator.isLoggedIn()).thenReturn(false);
		fLibrary.setUserSettings(AgreementType.Information, null, "Ide", "PC", "NameVer", "ide;1.0");
		// Not logged in, so this send must leave the file in place.
		fLibrary.sendData();
		when(fMyVelrator.isLoggedIn()).thenReturn(true);
		// Now logged in but without consent, which must block the send as well.
		when(fMyVelrator.isReportingEnabled()).thenReturn(false);
		fLibrary.setUserSettings(AgreementType.Information, null, "Ide", "UsingFunction", "Activated", "a,b");
		fLibrary.sendData();

		verify(fMyVelrator, never()).getReportingContent(any(), any(), anyBoolean());
		// Both values sit in one file, so the second setting of the same type and project merged
		// into the kept file rather than replacing it.
		String xml = Files.readString(setFile("0").toPath());
		assertTrue(xml.contains("<Key>Ide,PC,NameVer</Key><Value>ide;1.0</Value>"), xml);
		assertTrue(xml.contains("<Key>Ide,UsingFunction,Activated</Key><Value>a,b</Value>"), xml);
	}

	@Test
	void oldestFilesGoBeyondOneHundred() throws Exception {
		assertTrue(fUsageData.mkdirs());
		long now = System.currentTimeMillis();
		// 101 ImproveTool files with distinct ids; file i gets a time (200 - i) seconds in the
		// past, so i = 0 is the oldest.
		for (int i = 0; i < 101; i++) {
			File file = new File(fUsageData, String.format("1_00000000-0000-0000-0000-%012d.set", i));
			Files.writeString(file.toPath(), "<x/>");
			assertTrue(file.setLastModified(now - (200 - i) * 1000L));
		}
		// With the new Information file there are 102; sending is blocked, and the library is
		// expected to delete the two oldest, i = 0 and 1, leaving 100 that include the new one.
		when(fMyVelrator.isLoggedIn()).thenReturn(false);
		fLibrary.setUserSettings(AgreementType.Information, null, "Ide", "PC", "NameVer", "ide;1.0");
		fLibrary.sendData();

		assertEquals(100, fUsageData.list().length);
		assertFalse(new File(fUsageData, "1_00000000-0000-0000-0000-000000000000.set").exists());
		assertFalse(new File(fUsageData, "1_00000000-0000-0000-0000-000000000001.set").exists());
		assertTrue(setFile("0").exists());
	}

	@Test
	void stopCommunicationsClearsDataAndStopsSending() {
		when(fMyVelrator.isLoggedIn()).thenReturn(false);
		fLibrary.setUserSettings(AgreementType.Information, null, "Ide", "PC", "NameVer", "ide;1.0");
		fLibrary.sendData();
		assertTrue(setFile("0").exists());

		// Removes the whole UsageData folder, not only its files.
		fLibrary.stopCommunications();
		assertFalse(fUsageData.exists());

		// Logged in again, yet nothing may be sent after a stop.
		when(fMyVelrator.isLoggedIn()).thenReturn(true);
		fLibrary.setUserSettings(AgreementType.Information, null, "Ide", "PC", "NameVer", "ide;2.0");
		fLibrary.sendData();
		verify(fMyVelrator, never()).getReportingContent(any(), any(), anyBoolean());
	}

	@Test
	void unreadableFileIsRemovedAndInvalidSettingsDropped() throws Exception {
		assertTrue(fUsageData.mkdirs());
		// A file that cannot be parsed is deleted when the next setting of its type tries to merge
		// into it, and no file is left after the call.
		Files.writeString(setFile("0").toPath(), "not xml");
		fLibrary.setUserSettings(AgreementType.Information, null, "Ide", "PC", "NameVer", "ide;1.0");
		assertFalse(setFile("0").exists());

		when(fMyVelrator.isLoggedIn()).thenReturn(false);
		// A blank sub key and a null value are both expected to be rejected, so no ImproveTool
		// file exists even though sending is blocked.
		fLibrary.setUserSettings(AgreementType.ImproveTool, null, "Ide", " ", "Locale", "Japan");
		fLibrary.setUserSettings(AgreementType.ImproveTool, null, "Ide", "PC", "Locale", null);
		fLibrary.sendData();
		assertFalse(setFile("1").exists());
	}

	@Test
	void withoutSupportAreaSettingsAreKeptAndNothingIsWritten() throws Exception {
		// The base mocks hand back the same objects, so this chain restubs the support area to
		// null before the second library initialises.
		when(VariablesPlugin.getDefault().getStringVariableManager().getDynamicVariable("support_area_loc").getValue(null))
				.thenReturn(null);
		ReportingLibrary library = new ReportingLibrary();
		library.setMyVelratorService(fMyVelrator);
		// A missing support area must not make initialize fail; the library then writes no folder
		// and sends nothing.
		assertTrue(library.initialize());
		library.setUserSettings(AgreementType.Information, null, "Ide", "PC", "NameVer", "ide;1.0");
		library.sendData();

		assertFalse(fUsageData.exists());
		verify(fMyVelrator, never()).getReportingContent(any(), any(), anyBoolean());
	}
}
