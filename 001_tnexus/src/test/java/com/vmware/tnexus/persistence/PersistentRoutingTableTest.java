/*
 * Tests how PersistentRoutingTable saves and loads through a Persister on a temporary folder.
 * Changes made by one table are seen by a new table on the same folder. An unreadable newest file
 * is passed over. An empty folder fails unless load errors are ignored.
 */
package com.vmware.tnexus.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.tnexus.model.Destination;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PersistentRoutingTableTest {
	@TempDir
	File folder;

	@Test
	void putAndRemoveAreLoadedByANewTable() throws Exception {
		// An empty table file must exist first; a folder without one makes the constructor throw.
		new File(folder, "tnexus.json").createNewFile();
		PersistentRoutingTable table = new PersistentRoutingTable(new Persister(folder));
		table.put("kept.test", "group1", new Destination("127.0.0.1", 8443, "kept"));
		table.put("removed.test", "group1", new Destination("127.0.0.1", 8444, null));
		table.remove("removed.test");

		// A second table on the same folder sees only what the first one wrote out.
		PersistentRoutingTable reloaded = new PersistentRoutingTable(new Persister(folder));
		assertEquals(Arrays.asList(new Destination("127.0.0.1", 8443, "kept")),
				reloaded.getTable().routingRules.get("group1").forwardDestinations.get("kept.test"));
		assertFalse(reloaded.getTable().routingRules.get("group1").forwardDestinations.containsKey("removed.test"));
	}

	@Test
	void corruptNewestFileFallsBackToAnOlderOne() throws Exception {
		File older = new File(folder, "tnexus.json");
		older.createNewFile();
		new PersistentRoutingTable(new Persister(folder))
				.put("saved.test", "group1", new Destination("127.0.0.1", 8443, null));
		// Backdating the saved file by a minute makes the corrupt tnexus-2.json the newest, so
		// loading must fall back to the older, valid file.
		older.setLastModified(System.currentTimeMillis() - 60_000);
		File newest = new File(folder, "tnexus-2.json");
		Files.write(newest.toPath(), "{ not json".getBytes(StandardCharsets.UTF_8));

		PersistentRoutingTable reloaded = new PersistentRoutingTable(new Persister(folder));
		assertTrue(reloaded.getTable().routingRules.get("group1").forwardDestinations.containsKey("saved.test"));
	}

	@Test
	void folderWithoutFilesFailsUnlessLoadErrorsAreIgnored() throws Exception {
		assertThrows(IOException.class, () -> new PersistentRoutingTable(new Persister(folder)));

		PersistentRoutingTable table = new PersistentRoutingTable(new Persister(folder), true);
		assertEquals(Arrays.asList(new Destination("127.0.0.1", 443, null)), table.getTable().defaultDestination);
	}
}
