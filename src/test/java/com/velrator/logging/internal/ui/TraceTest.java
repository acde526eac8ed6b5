/*
 * Checks how Trace reads its static debug flags from Platform debug options. The flags are fixed
 * when the class initialises, so each case loads a new copy of Trace in its own class loader.
 * Platform.getDebugOption is mocked to answer from a map, and the two public static fields are
 * read by reflection.
 */
package com.velrator.logging.internal.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.util.Map;

import org.eclipse.core.runtime.Platform;
import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

class TraceTest {

	/** Loads Trace afresh, so that its flags are read from the debug options of this test. */
	private static Class<?> loadTrace() throws Exception {
		String name = Trace.class.getName();
		// Only Trace is defined by this loader, from the parent's class bytes; all other classes
		// are delegated, so the copy shares Platform and the static mock.
		ClassLoader loader = new ClassLoader(TraceTest.class.getClassLoader()) {
			@Override
			protected Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
				if (!className.equals(name)) {
					return super.loadClass(className, resolve);
				}
				try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
					byte[] bytes = in.readAllBytes();
					return defineClass(name, bytes, 0, bytes.length);
				} catch (java.io.IOException e) {
					throw new ClassNotFoundException(name, e);
				}
			}
		};
		// Passing true runs the copy's static initializer now, while the mock is open.
		return Class.forName(name, true, loader);
	}

	private static boolean[] flags(Map<String, String> options) throws Exception {
		try (MockedStatic<Platform> platform = Mockito.mockStatic(Platform.class)) {
			// A key absent from the map answers null.
			platform.when(() -> Platform.getDebugOption(Mockito.anyString())).thenAnswer(call -> options.get(call.getArgument(0)));
			Class<?> trace = loadTrace();
			return new boolean[] { trace.getField("DEBUG_VELRATOR_DATA_REPORTER").getBoolean(null),
					trace.getField("DEBUG_VELRATOR_REPORTING_LIBRARY").getBoolean(null) };
		}
	}

	@Test
	void subOptionsCountOnlyUnderDebug() throws Exception {
		String prefix = "com.velrator.logging/debug";
		// The main option is given as "TRUE", and only the sub-option that is set turns on.
		boolean[] on = flags(Map.of(prefix, "TRUE", prefix + "/ReportingLibrary", "true"));
		assertEquals(false, on[0]);
		assertEquals(true, on[1]);
		// Without the main debug option, both sub-options stay off.
		boolean[] off = flags(Map.of(prefix + "/VelratorDataReporter", "true", prefix + "/ReportingLibrary", "true"));
		assertEquals(false, off[0] || off[1]);
	}
}
