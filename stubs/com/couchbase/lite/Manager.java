// Stand-in for Couchbase Lite 1.x's Manager: each database is a folder under the context's files dir.
package com.couchbase.lite;

import com.couchbase.lite.android.AndroidContext;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class Manager {
    public static final ManagerOptions DEFAULT_OPTIONS = new ManagerOptions(false);
    private static final Pattern VALID_NAME = Pattern.compile("^[a-z][a-z0-9_$()+/-]*$");
    private final File dir;
    private final ManagerOptions options;
    private final Map<String, Database> open = new HashMap<>();

    public Manager(AndroidContext context, ManagerOptions options) throws IOException {
        this.options = options;
        dir = new File(context.getFilesDir(), "couchbase");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Can't create " + dir);
    }

    public static boolean isValidDatabaseName(String name) {
        return name != null && name.length() > 0 && name.length() < 240 && VALID_NAME.matcher(name).matches();
    }

    /** Opens the database, creating it when it doesn't exist. */
    public synchronized Database getDatabase(String name) {
        Database db = getExistingDatabase(name);
        if (db != null) return db;
        if (!isValidDatabaseName(name)) throw new CouchbaseLiteException("Invalid database name: " + name, null);
        if (options.readOnly) throw new CouchbaseLiteException("Read-only manager", null);
        File f = new File(dir, name.replace('/', ':') + ".cblite");
        if (!f.mkdirs()) throw new CouchbaseLiteException("Can't create " + f, null);
        db = new Database(name, f);
        open.put(name, db);
        return db;
    }

    /** Opens the database only when it already exists, else null. */
    public synchronized Database getExistingDatabase(String name) {
        Database db = open.get(name);
        if (db == null && isValidDatabaseName(name)) {
            File f = new File(dir, name.replace('/', ':') + ".cblite");
            if (f.isDirectory()) { db = new Database(name, f); open.put(name, db); }
        }
        return db;
    }
}
