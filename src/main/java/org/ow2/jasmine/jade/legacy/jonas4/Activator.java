package org.ow2.jasmine.jade.legacy.jonas4;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.compress.AbstractArchive;
import org.apache.commons.compress.archivers.zip.ZipArchive;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;

/**
 * Activator
 */
public class Activator implements BundleActivator, ManagedService {
	private static final String PID = "org.ow2.jasmine.jade.wrapper.jonas4";

	// OSGi props
	private Dictionary properties = null;

	// OSGi Registration and context
	private ServiceRegistration registration = null;

	private BundleContext context = null;

	// The logger
	private Logger logger = Logger
			.getLogger(Activator.class.getName());

	// Directories
	private String dirLocal = null;

	private String dirInstall = null;

	// Default JOnAS name for install directory
	private static final String JONAS_DIR = "JONAS_4_8_4" + File.separator;

	// Archive file name
	private static final String ARCHIVE = "jonas4.8.4-tomcat5.5.17.zip";

	// Boolean to store an initial startup
	private boolean started = false;

	/**
	 * Register this object as a managed service
	 */
	public void start(BundleContext context) throws Exception {
		if (!started) {
			this.context = context;
			// The service.pid lets Configuration Admin deliver this PID's configuration to
			// updated().
			registration = context.registerService(ManagedService.class
					.getName(), this, getDefaults());
		}
	}

	/**
	 * Delete the installed JOnAS directory
	 */
	public void stop(BundleContext context) throws Exception {
		// Only the JONAS_DIR subdirectory is deleted; the local directory itself stays.
		uninstall();
		started = false;
	}

	/**
	 * Receive new properties and install JOnAS on the first configuration.
	 */
	public void updated(Dictionary props) throws ConfigurationException {
		// A null dictionary means no configuration exists yet, and nothing happens until one
		// arrives.
		if (props != null) {
			properties = props;
			try {
				// started takes the result of install(), so a failed install is tried again on the
				// next configuration update.
				if (!started) {
					dirLocal = getDirLocal();
					dirInstall = dirLocal + JONAS_DIR;
					started = install();
				}
			} catch (Exception e) {
				throw new ConfigurationException(null, e.toString(), e);
			}
		}
	}

	/**
	 * Get the local directory for JOnAS
	 * 
	 * @return the local directory, ending with a file separator
	 */
	private String getDirLocal() {
		String result = (String) properties.get("local.dir");
		// The trailing separator lets file names be appended directly, e.g. "/opt/jonas" +
		// "JONAS_4_8_4/" gives "/opt/jonas/JONAS_4_8_4/".
		if (!result.endsWith(File.separator)) {
			result = result + File.separator;
		}
		return result;
	}

	/**
	 * Default properties values
	 * 
	 * @return Default properties values
	 */
	private Dictionary getDefaults() {
		Dictionary defaults = new Hashtable();
		defaults.put("service.pid", PID);
		return defaults;
	}

	/**
	 * Install the zip file and extract it
	 */
	private boolean install() {
		logger.log(Level.INFO,
				"The JOnAS directory is now localised on : " + dirLocal);
		try {
			File dir = new File(dirLocal);
			// Extraction runs only when the local directory does not exist yet; an existing
			// directory counts as installed and returns true.
			if (!dir.exists()) {
				// directory containing the zip
				dir.mkdirs();
				File archive = new File(dirLocal + ARCHIVE);
				if (!archive.exists()) {
					logger.log(Level.INFO, "copying " + ARCHIVE
							+ " to the local dir...");
					URL url = context.getBundle().getResource(ARCHIVE);
					try (BufferedInputStream fis = new BufferedInputStream(url
							.openConnection().getInputStream());
							FileOutputStream out = new FileOutputStream(archive)) {
						byte[] buffer = new byte[4096];
						int read;
						while ((read = fis.read(buffer)) != -1) {
							out.write(buffer, 0, read);
						}
						out.flush();
					}
				}
				logger.log(Level.INFO, "extracting the '" + ARCHIVE
						+ "' in the local dir...");
				ZipArchive zipArchiver = new ZipArchive();
				zipArchiver.setArchive(archive);
				zipArchiver.unpack(dir);
				// The copied archive is removed once unpacked, leaving only the extracted tree.
				archive.delete();
				logger
						.log(Level.INFO, "JOnAS is now installed in "
								+ dirLocal);

			} else {
				logger.log(Level.INFO, "The directory " + dirLocal
						+ " already exists.");
			}
			return true;
		} catch (IOException e) {
			logger.log(Level.SEVERE, e.getMessage());
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Delete the directory
	 * 
	 */
	private void uninstall() {
		logger.log(Level.INFO, "deleting JOnAS directory...");
		// nothing was installed if no configuration was received
		if (dirInstall != null) {
			File file = new File(dirInstall);
			deleteDir(file);
		}
		logger.log(Level.INFO, "done");
	}

	/**
	 * Delete recursively a directory and its content
	 * 
	 * @param dir the directory to delete
	 * @return true if the directory was deleted
	 */
	private static boolean deleteDir(File dir) {
		// Returns false for anything that is not an existing directory, so a missing install
		// directory is left alone.
		if (dir.isDirectory() == false) {
			return false;
		}
		// Refuse to follow symbolic links
		File candir;
		try {
			candir = dir.getCanonicalFile();
		} catch (IOException e) {
			return false;
		}
		// The canonical and absolute forms differ when the path goes through a symbolic link, and
		// the directory is then kept rather than followed.
		if (!candir.equals(dir.getAbsoluteFile())) {
			return false;
		}
		File[] files = candir.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				// delete() fails on a non-empty directory, so the recursion empties it and deletes
				// it at its end.
				boolean deleted = file.delete();
				if (deleted == false) {
					// Must be a directory to recurse in.
					if (file.isDirectory()) {
						deleteDir(file);
					}
				}
			}
		}
		return dir.delete();
	}
}
