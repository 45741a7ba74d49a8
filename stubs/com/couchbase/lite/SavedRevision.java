// Stand-in for Couchbase Lite 1.x's SavedRevision: one stored revision of a document.
package com.couchbase.lite;

import java.util.Map;

public class SavedRevision {
    final String revId;
    final Map<String, Object> properties;
    SavedRevision(String revId, Map<String, Object> properties) { this.revId = revId; this.properties = properties; }
}
