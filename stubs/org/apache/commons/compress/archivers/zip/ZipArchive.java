/*
 * Stand-in for the commons-compress sandbox class of this name, which no
 * registry serves: only the members that the Activator calls.
 */
package org.apache.commons.compress.archivers.zip;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.compress.AbstractArchive;

/**
 * A zip archive
 */
public class ZipArchive extends AbstractArchive {

	/**
	 * Extract every entry of the archive under a directory
	 * 
	 * @param dir the directory to extract in
	 */
	public void unpack(File dir) throws IOException {
		try (ZipFile zip = new ZipFile(archive)) {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File file = new File(dir, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
				} else {
					file.getParentFile().mkdirs();
					try (InputStream in = zip.getInputStream(entry)) {
						Files.copy(in, file.toPath());
					}
				}
			}
		}
	}
}
