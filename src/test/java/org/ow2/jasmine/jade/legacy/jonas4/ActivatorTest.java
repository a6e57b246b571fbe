/*
 * Tests the Activator against a mocked BundleContext whose bundle serves the zip archive from the
 * test classpath. Before each test the activator is started, and tests then drive it with a
 * local.dir configuration through updated and with stop. The results are checked on disk under a
 * per-test temporary folder.
 */
package org.ow2.jasmine.jade.legacy.jonas4;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.same;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.File;
import java.util.Dictionary;
import java.util.Hashtable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mockito.ArgumentCaptor;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.cm.ManagedService;

/**
 * The Activator as the framework and Configuration Admin call it
 */
public class ActivatorTest {
	private static final String ARCHIVE = "jonas4.8.4-tomcat5.5.17.zip";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private BundleContext context = mock(BundleContext.class);

	private Activator activator = new Activator();

	@Before
	public void start() throws Exception {
		Bundle bundle = mock(Bundle.class);
		when(context.getBundle()).thenReturn(bundle);
		// The leading slash resolves the archive from the classpath root, not from this class's
		// package.
		when(bundle.getResource(ARCHIVE)).thenReturn(
				getClass().getResource("/" + ARCHIVE));
		activator.start(context);
	}

	/**
	 * The configuration holds a single key, local.dir, set to the directory path.
	 */
	private static Dictionary config(File localDir) {
		Dictionary props = new Hashtable();
		props.put("local.dir", localDir.getPath());
		return props;
	}

	@Test
	public void startRegistersAsManagedService() {
		ArgumentCaptor<Dictionary> props = ArgumentCaptor
				.forClass(Dictionary.class);
		verify(context).registerService(eq(ManagedService.class.getName()),
				same(activator), props.capture());
		assertEquals("org.ow2.jasmine.jade.wrapper.jonas4", props.getValue()
				.get("service.pid"));
	}

	@Test
	public void updatedInstallsJonas() throws Exception {
		File local = new File(tmp.getRoot(), "local");
		activator.updated(config(local));
		assertTrue(new File(local, "JONAS_4_8_4/conf/jonas.properties")
				.isFile());
		// After installation the extracted tree must exist, and the archive must not be left as a
		// copy in the target directory.
		assertFalse(new File(local, ARCHIVE).exists());
	}

	@Test
	public void stopDeletesJonas() throws Exception {
		File local = new File(tmp.getRoot(), "local");
		activator.updated(config(local));
		activator.stop(context);
		assertFalse(new File(local, "JONAS_4_8_4").exists());
		// Stop must remove only the extracted tree, not the configured directory itself.
		assertTrue(local.isDirectory());
	}

	@Test
	public void installsOnlyOnFirstConfigurationIntoNewDir() throws Exception {
		// Stopping first, then configuring with null, an existing folder and a new path, must
		// extract nothing anywhere and never look up the context's bundle.
		activator.stop(context);
		activator.updated(null);
		File existing = tmp.newFolder("existing");
		activator.updated(config(existing));
		File second = new File(tmp.getRoot(), "second");
		activator.updated(config(second));
		assertArrayEquals(new String[0], existing.list());
		assertFalse(second.exists());
		verify(context, never()).getBundle();
	}
}
