// Stand-in for Couchbase Lite 1.x's Document: properties kept as a JSON file, read back after a restart.
package com.couchbase.lite;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Document {
    private final Database database;
    private final String id;
    private SavedRevision current;
    private boolean loaded;

    public Document(Database database, String id) {
        this.database = database;
        this.id = id;
    }

    public String getId() { return id; }

    /** The current revision, or null for a new or deleted document. */
    public SavedRevision getCurrentRevision() {
        if (!loaded) {
            loaded = true;
            File f = database.fileFor(id);
            if (f.isFile()) {
                try {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> props = Database.JSON.readValue(f, HashMap.class);
                    current = new SavedRevision((String) props.get("_rev"), props);
                } catch (IOException e) {
                    throw new CouchbaseLiteException("Can't read document " + id, e);
                }
            }
        }
        return current;
    }

    public String getCurrentRevisionId() {
        SavedRevision rev = getCurrentRevision();
        return rev == null ? null : rev.revId;
    }

    /** The current properties (with _id and _rev), or null when there is no revision. */
    public Map<String, Object> getProperties() {
        SavedRevision rev = getCurrentRevision();
        return rev == null ? null : Collections.unmodifiableMap(rev.properties);
    }

    /** Stores the properties as a new revision and returns it. */
    public SavedRevision putProperties(Map<String, Object> properties) {
        SavedRevision prev = getCurrentRevision();
        int generation = 1;
        if (prev != null && prev.revId != null) generation = Integer.parseInt(prev.revId.substring(0, prev.revId.indexOf('-'))) + 1;
        Map<String, Object> props = new HashMap<>(properties);
        props.remove("_rev");
        props.put("_id", id);
        String revId = generation + "-" + Integer.toHexString(props.hashCode());
        props.put("_rev", revId);
        try {
            File f = database.fileFor(id), tmp = new File(f.getPath() + ".tmp");
            Database.JSON.writeValue(tmp, props);
            if (!tmp.renameTo(f)) throw new IOException("Can't write " + f);
        } catch (IOException e) {
            throw new CouchbaseLiteException("Can't store document " + id, e);
        }
        current = new SavedRevision(revId, props);
        database.remember(this);
        return current;
    }

    /** Deletes the document; it then has no current revision. */
    public boolean delete() {
        File f = database.fileFor(id);
        if (f.exists() && !f.delete()) throw new CouchbaseLiteException("Can't delete document " + id, null);
        boolean had = getCurrentRevision() != null;
        current = null;
        return had;
    }
}
