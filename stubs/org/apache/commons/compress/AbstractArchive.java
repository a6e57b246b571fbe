/*
 * Stand-in for the commons-compress sandbox class of this name, which no
 * registry serves: only the members that the Activator calls.
 */
package org.apache.commons.compress;

import java.io.File;

/**
 * An archive file
 */
public abstract class AbstractArchive {
	// The archive file
	protected File archive = null;

	/**
	 * Set the archive file to work on
	 */
	public void setArchive(File archive) {
		this.archive = archive;
	}
}
