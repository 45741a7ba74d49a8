/*
 * Stores JSON results, passed in by callers or read from bundled offline files, in one Couchbase
 * Lite database keyed by entity type. Each type constant indexes parallel arrays that give the
 * offline folder, the key or file prefix, the result format and whether keys carry the signed-in
 * profile id. init must open the database first; until then getDocument returns null and
 * createDocumentByWSResult only parses and unwraps. Offline loading reads a file and parses it
 * into a map, may keep just the first element of its list, and writes the result over any document
 * stored under the same key.
 */
package com.zentaro.db;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Manager;
import com.couchbase.lite.android.AndroidContext;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zentaro.main.SpSession;
import com.zentaro.utils.LanguageUtils;
import com.zentaro.utils.OfflineData;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NoSQLDatabase {

    /**
     * These values are array indexes: NEW_I18N is 15 though it is declared before PREFERENCES
     * (13), so each array below needs an entry, in index order, for every value from 0 to 17.
     */
    public static final int DB_TYPE_CATEGORY = 0;
    public static final int DB_TYPE_SERVICE_PROV_LIST = 1;
    public static final int DB_TYPE_SERVICE_PROV = 2;
    public static final int DB_TYPE_OPPORTUNITY = 3;
    public static final int DB_TYPE_OPPORTUNITY_LIST = 4;
    public static final int DB_TYPE_FAVOURITES = 5;
    public static final int DB_TYPE_LIKES= 6;
    public static final int DB_TYPE_DESTINATION= 7;
    public static final int DB_TYPE_MY_COUPONS= 8;
    public static final int DB_TYPE_NOTIFICATIONS= 9;
    public static final int DB_TYPE_PARKINGS = 10;
    public static final int DB_TYPE_I18N = 11;
    public static final int DB_TYPE_SETTINGS = 12;
    public static final int DB_TYPE_NEW_I18N = 15;
    public static final int DB_TYPE_PREFERENCES = 13;
    public static final int DB_TYPE_TRAILMAP = 14;
    public static final int DB_TYPE_BEACON = 16;
    public static final int DB_TYPE_GPS_ELEVATION = 17;


    public static final String TAG = "NoSQLDatabase";
    static Database database = null;
    /**
     * A null folder means there is no offline file, so loadOfflineEntity returns null for types 1
     * to 3; an empty folder puts the file at the offline root.
     */
    public static final String [] DB_OFFLINE_FOLDER_BY_TYPE = {"content/categories/", // DB_TYPE_CATEGORY
            null,//DB_TYPE_SERVICE_PROV_LIST
            null,//DB_TYPE_SERVICE_PROV
            null,//DB_TYPE_OPPORTUNITY
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",



    };

    //File name prefix by type:
    public static final String [] DB_FILE_PREFIX_BY_TYPE = {
            "getCategory",  // DB_TYPE_CATEGORY
            "content/getServiceProviderPerCategory",  // DB_TYPE_SERVICE_PROV_LIST
            "get",  // DB_TYPE_SERVICE_PROV
            "getOpportunity",  // DB_TYPE_OPPORTUNITY
            "getOpportunityList",  // DB_TYPE_OPPORTUNITY_LIST
            "getPlanner", // DB_TYPE_FAVOURITES
            "getLikes", // DB_TYPE_LIKES
            "destination", //DB_TYPE_DESTINATION
            "", //DB_TYPE_MY_COUPONS
            "", //DB_TYPE_NOTIFICATIONS
            "", //DB_TYPE_PARKINGS
            "i18n", //DB_TYPE_I18N
            "onlineSettings", //DB_TYPE_SETTINGS
            "preferences/get", //DB_TYPE_PREFERENCES
            "", //DB_TYPE_TRAILMAP
            "i18nOnline", //DB_TYPE_NEW_I18N
            "getBeacons", //DB_TYPE_BEACON
            "gps_elevation", //DB_TYPE_GPS_ELEVATION
    };

    //Result format by type (0: the first element of "list" is used):
    public static final int [] DB_RESULT_FORMAT_BY_TYPE = {
            0,  // DB_TYPE_CATEGORY
            2,  // DB_TYPE_SERVICE_PROV_LIST
            2,  // DB_TYPE_SERVICE_PROV
            2,  // DB_TYPE_OPPORTUNITY
            2,  // DB_TYPE_OPPORTUNITY_LIST
            -1, // DB_TYPE_FAVOURITES
            -1, // DB_TYPE_LIKES
            2, //DB_TYPE_DESTINATION
            -1, //DB_TYPE_MY_COUPONS
            -1, //DB_TYPE_NOTIFICATIONS
            -1, //DB_TYPE_PARKINGS
            2, //DB_TYPE_I18N
            -1, //DB_TYPE_SETTINGS
            -1, //DB_TYPE_PREFERENCES
            -1, //DB_TYPE_TRAILMAP
            2, //DB_TYPE_NEW_I18N
            0, //DB_TYPE_BEACON
            2, //DB_TYPE_GPS_ELEVATION
    };


    //Adds user id to filter data:
    public static final boolean [] DB_RESULT_USER_FILTER_BY_TYPE = {
            false,  // DB_TYPE_CATEGORY
            false,  // DB_TYPE_SERVICE_PROV_LIST
            false,  // DB_TYPE_SERVICE_PROV
            true,  // DB_TYPE_OPPORTUNITY
            false,  // DB_TYPE_OPPORTUNITY_LIST
            true, // DB_TYPE_FAVOURITES
            true, // DB_TYPE_LIKES
            false, //DB_TYPE_DESTINATION
            true, //DB_TYPE_MY_COUPONS
            true, //DB_TYPE_NOTIFICATIONS
            false, //DB_TYPE_PARKINGS
            false, //DB_TYPE_I18N
            false, //DB_TYPE_SETTINGS
            false, //DB_TYPE_PREFERENCES
            false, //DB_TYPE_TRAILMAP
            false, //DB_TYPE_NEW_I18N
            false, //DB_TYPE_BEACON
            false, //DB_TYPE_GPS_ELEVATION
    };


    /**
     * For DB_TYPE_FAVOURITES with language code "en" and profile id 42 this gives "en-42", but
     * just "en" when no profile is set, so signed-in and signed-out data get separate keys;
     * unflagged types always get just the language code.
     */
    public static String getKeyAdd(int type) {
        String keyAdd = LanguageUtils.getCurrentLanguageCode();
        if (DB_RESULT_USER_FILTER_BY_TYPE[type] && SpSession.singleton().getProfile() != null) {
            keyAdd += "-"+SpSession.singleton().getProfile().getId();
        }
        return keyAdd;
    }


    public static Document getDocument(int type, String id) {
        if (database == null) {
            return null;
        }

        // The key is the prefix, a dash and the suffix, then a dash and the id only when the id is
        // non-empty, e.g. "getPlanner-en-42-7" for id "7".
        String key = DB_FILE_PREFIX_BY_TYPE[type] + "-" + getKeyAdd(type);
        if (id != null && id.length() > 0) {
            key = key + "-" + id;
        }


        // Returns null for an unknown key instead of creating a document.
        return database.getExistingDocument(key);
    }

    /**
     * The lookup uses getKeyAdd(type), but a new document takes the key built here from the keyAdd
     * argument. Callers must pass the same value so a later getDocument finds it. As there, an
     * empty or null id is not appended.
     */
    public static Document createDocument(Map<String, Object> data, int type, String id, String keyAdd) throws CouchbaseLiteException {
        String key = DB_FILE_PREFIX_BY_TYPE[type] + "-" + keyAdd + (id != null && id.length() > 0 ? "-" + id : "");
        // A found document with a current revision is deleted before the write, and one without a
        // revision is written as is; only when none is found is a new Document made under the key
        // built above.
        Document document = getDocument(type, id);
        if (document != null) {
            if (document.getCurrentRevision() != null) {
                Log.d(TAG, "createDocument. Deleting: " + document.getId());
                document.delete();
            }

        }  else {
            Log.d(TAG, "createDocument. Not Deleting.Document: "+document);
            document = new Document(database, key);
        }
            document.putProperties(data);
            Log.v(TAG, "created Document id:" + document.getId());
        return document;
    }

    /**
     * Any exception, from parsing or from storing, is logged and not thrown: the result is null if
     * parsing failed, and the parsed but unstored map if storing failed.
     */
    public static Map<String, Object> createDocumentByWSResult(String data, int type, String id) {
        ObjectMapper objectMapper = new ObjectMapper();
        Map<String,Object> propertiesInMap = null;
        try {
            // Reading into HashMap needs a top-level JSON object; a top-level array fails here,
            // which is why loadOfflineEntity wraps i18n arrays.
            propertiesInMap = objectMapper.readValue(data,HashMap.class);
            propertiesInMap = createDocumentByWSResult(propertiesInMap, type, id);
        } catch (Exception e) {
            Log.e(TAG, "Creating document for type "+type+" id "+id +" map: "+propertiesInMap, e);
        }
        return propertiesInMap;
    }

    /**
     * A null map becomes empty, and type -1 unwraps as format 0 but is never stored. The result is
     * the written document's properties, or the unwrapped input when nothing was written.
     */
    public static Map<String, Object> createDocumentByWSResult(Map<String, Object> propertiesInMap, int type, String id) throws CouchbaseLiteException {
        if (propertiesInMap == null) {
            propertiesInMap = new HashMap<String, Object>();
        }
        // Only format 0 unwraps; the values 2 and -1 leave the map as is.
        int format = type != -1?DB_RESULT_FORMAT_BY_TYPE[type] : 0;
        if (format == 0) {
            List<Map<String, Object>> list = (List<Map<String, Object>>)propertiesInMap.get("list");
            // With a non-empty "list", its first element replaces the whole result and the rest is
            // dropped; with a missing or empty list the full map is kept and stored.
            if (list != null && list.size() > 0) {
                propertiesInMap = ((List<Map<String,Object>>)propertiesInMap.get("list")).get(0);
            } else {
                Log.d(TAG, "createDocumentByWSResult. list Result with no list > 0.");
            }
        }
        if (database != null) {
            if (type != -1) {
                String keyAdd = getKeyAdd(type);
                Document doct = createDocument(propertiesInMap, type, id, keyAdd);
                if (doct != null){
                    propertiesInMap = doct.getProperties();
                }
            }

        }
        return propertiesInMap;
    }

    /**
     * Opens "db_zentaro", creating it when absent. Below Honeycomb nothing happens, and errors are
     * only logged; either way the database may stay null, which the other methods treat as no
     * storage.
     */
    public static void init(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Manager manager;
            try {
                manager = new Manager(new AndroidContext(context), Manager.DEFAULT_OPTIONS);
                Log.d(TAG, "Manager created");
                String dbName = "db_zentaro";
                if (!Manager.isValidDatabaseName(dbName)) {
                    Log.e(TAG, "Bad database name");
                } else {
                    database = manager.getExistingDatabase(dbName);
                    if (database == null) {
                        // Falls back to getDatabase only when getExistingDatabase gives no database.
                        database = manager.getDatabase(dbName);
                        Log.d(TAG, "Database created");
                    }
                }
            } catch (CouchbaseLiteException e) {
                Log.e(TAG, "Init Database", e);
            } catch (Exception e) {
                Log.e(TAG, "Init Database", e);
            }
        }
    }



    /**
     * The file name is folder plus prefix, then "_" and the id when the id is non-empty, then
     * ".json": type 0 with id "5" reads "content/categories/getCategory_5.json", and type 4
     * without an id reads "getOpportunityList.json". Returns null when the type has no folder, the
     * content is null or empty, or parsing fails.
     */
    public static Map<String, Object> loadOfflineEntity(Context context, int type, String id) throws IOException {
        Map<String, Object> loadEntity = null;
        if (DB_OFFLINE_FOLDER_BY_TYPE[type] != null) {
            String fileName = DB_OFFLINE_FOLDER_BY_TYPE[type]+DB_FILE_PREFIX_BY_TYPE[type];
            if (id != null && id.length() > 0) {
                fileName = fileName + "_"+id;
            }
            fileName = fileName + ".json";

            String content = OfflineData.readStringFromOffline(context, fileName);
            // A bare JSON array in the i18n file is wrapped as the value of "i18n_params" so that
            // it parses as an object; i18n uses format 2, so the wrapper is kept.
            if (type == DB_TYPE_I18N && content != null && content.startsWith("[")) {
                content = "{\"i18n_params\":"+content+"}";
            }
            if (content != null && content.length() > 0) {
                loadEntity = createDocumentByWSResult(content, type, id);
            }
        }

        return loadEntity;
    }

}
