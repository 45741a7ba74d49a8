/*
 * Stores a destination document with a null id through NoSQLDatabase and reads it back by type
 * alone.
 */
package com.zentaro.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The destination, settings and i18n are stored without an id, and must be found again so. */
@RunWith(RobolectricTestRunner.class)
public class DocumentKeyTest {

	@Test
	public void aDocumentStoredWithoutAnIdIsFoundAgain() {
		Map<String, Object> destination = new HashMap<String, Object>();
		destination.put("destination_name", "Vall Blanca");
		NoSQLDatabase.createDocumentByWSResult(destination, NoSQLDatabase.DB_TYPE_DESTINATION, null);

		// Lookups with null and with "" must both reach the document stored with a null id.
		assertNotNull(NoSQLDatabase.getDocument(NoSQLDatabase.DB_TYPE_DESTINATION, null));
		assertEquals("Vall Blanca",
				NoSQLDatabase.getDocument(NoSQLDatabase.DB_TYPE_DESTINATION, "").getProperties().get("destination_name"));
	}
}
