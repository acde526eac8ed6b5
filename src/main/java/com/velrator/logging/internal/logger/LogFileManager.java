package com.velrator.logging.internal.logger;

import com.velrator.logging.VelratorLoggingPlugin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * This class manages old logging files and ensures there remains only a max amount of file on storage
 */
public class LogFileManager
{
	/** Format of the current date timestamp */
	private static final String DATE_FORMAT_STRING = "uuuu-MM-dd_HHmmss.SSS";

	/** Location where the files are storage */
	private IPath fLocation;
	/** Prefix in the name of the file which is shared and used to identify and filter out only one type of file out among  the folder*/
	private String fPrefix;
	/** Extension of the files */
	private String fExtension;
	/**
	 * @param prefix
	 * @param extension
	 * @param location
	 */
	public LogFileManager(String prefix, String extension, IPath location)
	{
		fPrefix = prefix;
		fExtension = extension;
		fLocation= location;
	}

	/**
	 * Removes any files with the matching prefix and file extension in the log file output directory
	 * @param maxFiles Amount fo files to leave on disk.
	 * @return True if some files were removed.
	 */
	public boolean cleanupOldFiles(int maxFiles){
		IPath filePath;

		if (fLocation == null)
			return false;

		File dir = new  File(fLocation.toOSString());

		if (!dir.exists() || !dir.isDirectory())
			return false;

		// Search for only the file with the filter of the prefix and the extension type
		String[] logFiles = dir.list((folder, name) -> {if(name.startsWith(fPrefix) && name.endsWith(fExtension)){
													return true;}return false;});

		// The count only includes files matching both prefix and extension. For example, 7 matches
		// with maxFiles 5 removes 2, while exactly maxFiles gives overLimit 0 and deletes nothing.
		int overLimit = logFiles.length - maxFiles;
		// There is no files above the maximum number limit
		if (overLimit < 0)
			return false;

		// Sorting the array so the file left on disk will be the most latest ones
		Arrays.sort(logFiles);

		// Deletes the older files
		boolean deleted = false;
		// After sorting by name, the first overLimit entries are deleted. Because the prefix is
		// shared, names order by their timestamp text, year first.
		for(int i = 0; i < overLimit; i++){
			filePath = new Path(dir.getPath());
			filePath = filePath.append(logFiles[i]);

			File toDelete = new File(filePath.toOSString());

			try {
				// The result is true if at least one file was removed. A failed delete is logged
				// and the loop moves on to the next file.
				deleted |= Files.deleteIfExists(toDelete.toPath());
			} catch (IOException e) {
				VelratorLoggingPlugin.logException("Error deleting file", e);
			}
		}

		return deleted;
	}

	/**
	 * Gets a new available file to store logging info into
	 * @return File to save logging info into
	 */
	public synchronized File openNewFile()  {
		// Returns null when there is no location, the directory can't be made, or creation fails.
		// It also returns null when a file with the same millisecond-stamped name already exists.
		File logFile;

		if (fLocation == null){
			return null;
		}

		File dir = new File(fLocation.toOSString());

		// Create directories if the doesn't exist
		if (!dir.exists()) {
			// The mkdirs result isn't checked here, because the isDirectory test below catches a
			// failure.
			dir.mkdirs();
		}

		if (!dir.isDirectory()){
			return null;
		}

		// Generate a new file name based on the timestamp and the prefix
		logFile = new File(fLocation.append(fPrefix + LocalDateTime.now().
				format(DateTimeFormatter.ofPattern(DATE_FORMAT_STRING)) + fExtension).toOSString());

		if (!logFile.exists()){
			try {
				logFile.createNewFile();
				return logFile;
			} catch (IOException e) {
				VelratorLoggingPlugin.logException("Error creating log file", e);
			}
		}
		return null;
	}
}
