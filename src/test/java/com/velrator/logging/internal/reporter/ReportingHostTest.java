/*
 * Base for reporting tests, with fresh static mocks for each test that are closed again after it.
 * Secure storage answers every node path with one mock. Platform is mocked but left for subclasses
 * to stub. The sign-in mock answers a fixed body for any reporting content. A subclass's own
 * @BeforeEach runs after mockHost, so it can restub these mocks.
 */
package com.velrator.logging.internal.reporter;

import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;

import com.velrator.myrenesas.IMyVelrator;

import java.io.File;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.variables.IDynamicVariable;
import org.eclipse.core.variables.IStringVariableManager;
import org.eclipse.core.variables.VariablesPlugin;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.MockedStatic;

/**
 * Stands in for what reporting finds in a running Eclipse: the support area variable (a temporary
 * folder), secure storage and the platform, and a logged-in sign-in service that a test mocks.
 */
abstract class ReportingHostTest {

	@TempDir
	File fSupportArea;
	final IMyVelrator fMyVelrator = mock(IMyVelrator.class);
	/**
	 * Left unstubbed here, so Platform's static methods give Mockito defaults unless a subclass
	 * stubs them, as VelratorDataReporterTest does for the OS.
	 */
	MockedStatic<Platform> fPlatform;
	private MockedStatic<VariablesPlugin> fVariables;
	private MockedStatic<SecurePreferencesFactory> fSecure;

	/** Sends and uploads run as jobs; they are held back so that no test reaches the server. */
	@BeforeAll
	static void holdJobs() {
		Job.getJobManager().suspend();
	}

	@AfterAll
	static void releaseJobs() {
		// cancel(null) matches every job, so the jobs held since holdJobs are dropped instead of
		// starting when the manager resumes.
		Job.getJobManager().cancel(null);
		Job.getJobManager().resume();
	}

	@BeforeEach
	void mockHost() throws Exception {
		VariablesPlugin variables = mock(VariablesPlugin.class);
		IStringVariableManager manager = mock(IStringVariableManager.class);
		IDynamicVariable supportArea = mock(IDynamicVariable.class);
		when(variables.getStringVariableManager()).thenReturn(manager);
		when(manager.getDynamicVariable("support_area_loc")).thenReturn(supportArea);
		// Only a null argument is stubbed; ReportingLibraryTest later restubs this same chain to
		// return null.
		when(supportArea.getValue(null)).thenReturn(fSupportArea.getPath());
		fVariables = mockStatic(VariablesPlugin.class);
		fVariables.when(VariablesPlugin::getDefault).thenReturn(variables);
		ISecurePreferences node = mock(ISecurePreferences.class);
		// Every node() call returns the same mock, so a path of any depth resolves, and its put
		// and flush calls do nothing.
		when(node.node(anyString())).thenReturn(node);
		fSecure = mockStatic(SecurePreferencesFactory.class);
		fSecure.when(SecurePreferencesFactory::getDefault).thenReturn(node);
		fPlatform = mockStatic(Platform.class);
		// Logged in by default, so sending is allowed unless a test switches isLoggedIn to false.
		when(fMyVelrator.isLoggedIn()).thenReturn(true);
		when(fMyVelrator.getReportingContent(anyString(), anyString(), anyBoolean())).thenReturn("body");
	}

	@AfterEach
	void closeHost() {
		// Each static mock must be closed, or the next test's mockStatic of the same class on this
		// thread fails.
		fPlatform.close();
		fSecure.close();
		fVariables.close();
	}
}
