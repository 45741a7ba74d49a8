// Stand-in for Couchbase Lite 1.x's Database: one JSON file per document in the database folder.
package com.couchbase.lite;

import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class Database {
    static final ObjectMapper JSON = new ObjectMapper();
    private final String name;
    private final File dir;
    private final Map<String, Document> docs = new HashMap<>();

    Database(String name, File dir) { this.name = name; this.dir = dir; }

    public String getName() { return name; }

    /** The stored document with this id, or null when there is none (or it was deleted). */
    public synchronized Document getExistingDocument(String id) {
        Document doc = docs.get(id);
        if (doc == null) {
            doc = new Document(this, id);
            if (doc.getCurrentRevision() == null) return null;
            docs.put(id, doc);
        }
        return doc.getCurrentRevision() == null ? null : doc;
    }

    synchronized void remember(Document doc) { docs.put(doc.getId(), doc); }

    File fileFor(String id) {
        try {
            return new File(dir, URLEncoder.encode(id, "UTF-8") + ".json");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
