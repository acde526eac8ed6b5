package com.velrator.logging.internal;

import com.velrator.logging.VelratorLoggingPlugin;

import java.util.UUID;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.jdt.annotation.NonNull;

/**
 * The utilities class for IDE logging backend
 */
public class LoggingUtils {

	private LoggingUtils() {
	}

	/** Invalid UUID */
	private static final @NonNull UUID NULL_PROJECT_ID = new UUID(0,0);
	/** Project ID property name */
	private static final @NonNull QualifiedName PROJECT_ID_PROPERTY = new QualifiedName(VelratorLoggingPlugin.PLUGIN_ID, "projectId"); //$NON-NLS-1$

	/**
	 * Gets the project ID. Projects receive an UUID as a persistent property on first call.
	 * @param project Project to fetch the random project ID from
	 * @return Project ID as UUID object
	 */
	public synchronized static @NonNull UUID getProjectId(IProject project) {
		// Holds the project ID
		UUID id;

		// Null, closed or missing projects all share NULL_PROJECT_ID and can't be told apart from
		// each other. The method is synchronized so two first calls on one project can't store two
		// different IDs.
		if (project == null || !project.isAccessible()){
			return NULL_PROJECT_ID;
		}else{
			id = null;

			// Try getting project ID
			try {
				String property = project.getPersistentProperty(PROJECT_ID_PROPERTY);
				if (property != null){
					// A stored value that doesn't parse as a UUID is treated like a missing one
					// and replaced below.
					id = UUID.fromString(property);
				}
			}catch(CoreException e){
				VelratorLoggingPlugin.logException("Error getting project ID", e); //$NON-NLS-1$
			}catch(IllegalArgumentException e){
				VelratorLoggingPlugin.logException("Error parsing project ID", e); //$NON-NLS-1$
			}

			// If storing the new ID fails, the next call generates yet another random ID for the
			// same project.
			if (id == null){
				// Assign a new project ID
				id = UUID.randomUUID();

				// Try setting new project ID
				try {
					project.setPersistentProperty(PROJECT_ID_PROPERTY, id.toString());
				} catch (CoreException e) {
					VelratorLoggingPlugin.logException("Error getting project ID", e); //$NON-NLS-1$
				}
			}

			return id;
		}
	}

	/**
	 * Converts a byte array into a hexadecimal string.
	 * @param bytes input array of bytes
	 * @return converted string
	 */
	public static String bytesToHexString(byte[] bytes){
		StringBuilder strbuf = new StringBuilder();
		for (byte element : bytes) {
			// Masking keeps negative bytes in 0..255, and values below 0x10 are zero-padded. For
			// example -1 becomes "ff" and 10 becomes "0a", and an empty array gives "".
			int bt = element & 0xFF;
			if (bt < 0x10)
				strbuf.append("0");
			strbuf.append(Integer.toHexString(bt));
		}
		return strbuf.toString();
	}
}
