/*
 * Opens a folder in the desktop's file browser by passing its absolute path to SWT's
 * Program.launch. Nothing is kept between calls.
 */
package com.velrator.logging.internal.ui;

import java.io.File;

import org.eclipse.swt.program.Program;

/**
 * Shows folders in the system's file browser.
 */
public final class ShowInExplorerHelper {

	private ShowInExplorerHelper() {
	}

	/**
	 * Opens a folder in the system's file browser.
	 * @param directory Folder to open
	 * @return True if the folder was handed to the file browser
	 */
	public static boolean openDirectoryInExplorer(File directory) {
		// directory must not be null. The result is Program.launch's success flag.
		return Program.launch(directory.getAbsolutePath());
	}
}
