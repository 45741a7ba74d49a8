/*
 * Keeps all language state in static fields. contents maps each language id to its key-to-text
 * map, merged from i18n entry lists, and currentLanguageId chooses which of these maps applyTexts
 * copies into ResourceHelper. Both extendAndOverriteLanguageContents and setLanguage call
 * applyTexts, so texts may arrive before or after the language is chosen. setLanguage also changes
 * the default Locale and the Resources configuration, and passes the id to URLEngine.
 * selectLanguageDialog saves the choice to preferences, makes it current, then notifies listeners.
 */
package com.zentaro.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;

import com.zentaro.datamodel.Destination;
import com.zentaro.datamodel.Language;
import com.zentaro.db.EntityMap;
import com.zentaro.main.ResourceHelper;
import com.zentaro.main.SpSession;
import com.zentaro.main.Zentaro;
import com.zentaro.main.ZentaroApplication;
import com.zentaro.net.URLEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The current language and the i18n texts of every language. An i18n entry is
 * {"key": "loadingKey", "values": {"<languageId>": "text" or ["item", ...]}}; GlobalI18n (and the
 * offline i18n.json) hold them under "i18n_params", GetI18nReduced under "result". The texts of the
 * current language are copied into ResourceHelper. Each language's own name is its "language_name".
 */
public class LanguageUtils {

	public static final String TAG = "LanguageUtils";
	public static final String KEY_LANGUAGE_NAME = "language_name";

	/**
	 * Language id, as a string, to key to a String or a list; entries are never removed, and a
	 * later entry with the same key replaces the earlier text.
	 */
	private static final Map<String, Map<String, Object>> contents = new HashMap<String, Map<String, Object>>();
	/**
	 * A copy-on-write list lets a listener remove itself while the dialog's loop is notifying
	 * listeners.
	 */
	private static final List<LanguageListener> listeners = new CopyOnWriteArrayList<LanguageListener>();
	/**
	 * Null until setLanguage; while null, applyTexts copies nothing.
	 */
	private static String currentLanguageId;
	/**
	 * May come from restoreLanguage, so the locale step of setLanguage still runs when the
	 * destination does not list the language.
	 */
	private static String currentLanguageCode;
	private static boolean currentLanguageSet = false;

	public static void addListener(LanguageListener listener) {
		// A listener already present is skipped, so each one hears a change once.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public static void removeListener(LanguageListener listener) {
		listeners.remove(listener);
	}

	public static String getCurrentLanguageId() {
		return currentLanguageId;
	}

	public static String getCurrentLanguageCode() {
		return currentLanguageCode;
	}

	public static boolean isCurrentLanguageSet() {
		return currentLanguageSet;
	}

	public static void setCurrentLanguageSet(boolean set) {
		currentLanguageSet = set;
	}

	public static void updateI18ns(EntityMap map) {
		if (map != null) {
			// A value under "i18n_params" that is not a list is only logged by the next method.
			extendAndOverriteLanguageContents(map.get("i18n_params"));
		}
	}

	@SuppressWarnings("unchecked")
	public static synchronized void extendAndOverriteLanguageContents(Object entries) {
		if (!(entries instanceof List)) {
			Log.w(TAG, "No i18n entries");
			return;
		}
		for (Object o : (List<Object>) entries) {
			if (!(o instanceof Map)) {
				continue;
			}
			Map<String, Object> entry = (Map<String, Object>) o;
			Object key = entry.get("key");
			Object values = entry.get("values");
			// An entry with no key, or whose values are not a map, is skipped; a key of any type
			// is stored through toString.
			if (key == null || !(values instanceof Map)) {
				continue;
			}
			for (Map.Entry<Object, Object> value : ((Map<Object, Object>) values).entrySet()) {
				// Gives every id type the string form used for lookups, e.g. a key 2 is stored
				// under "2".
				String languageId = String.valueOf(value.getKey());
				Map<String, Object> texts = contents.get(languageId);
				if (texts == null) {
					texts = new HashMap<String, Object>();
					contents.put(languageId, texts);
				}
				// A null text leaves the language's earlier text in place, though the language's
				// map is still created.
				if (value.getValue() != null) {
					texts.put(key.toString(), value.getValue());
				}
			}
		}
		// Copies every text of the current language again, not only the ones just merged.
		applyTexts();
	}

	private static synchronized void applyTexts() {
		Map<String, Object> texts = currentLanguageId == null ? null : contents.get(currentLanguageId);
		if (texts != null) {
			for (Map.Entry<String, Object> text : texts.entrySet()) {
				ResourceHelper.singleton().putI18nResource(text.getKey(), text.getValue());
			}
		}
	}

	public static synchronized String getLanguageNameFromId(String languageId) {
		Map<String, Object> texts = contents.get(languageId);
		Object name = texts == null ? null : texts.get(KEY_LANGUAGE_NAME);
		// Falls back to the id itself, e.g. "3" is shown as "3" until some entry supplies its
		// language_name.
		return name != null ? name.toString() : languageId;
	}

	/** The language id the user chose earlier, or null. */
	public static String restoreLanguage(ZentaroApplication application) {
		String languageId = application.getSharedPreferenceString(Zentaro.PREF_LANGUAGE_ID, null);
		String code = application.getSharedPreferenceString(Zentaro.PREF_LANGUAGE_CODE, null);
		// The code is taken only when both preferences exist and no code is known yet, so a code
		// already set by setLanguage is kept; the id is returned for the caller to pass to
		// setLanguage.
		if (languageId != null && code != null && currentLanguageCode == null) {
			currentLanguageCode = code;
		}
		return languageId;
	}

	private static Language findLanguage(String languageId) {
		Destination destination = SpSession.singleton().getDestination();
		if (destination != null && destination.getLanguages() != null) {
			for (Language language : destination.getLanguages()) {
				// A null languageId matches nothing, so the result is null.
				if (language.getId() != null && language.getId().equals(languageId)) {
					return language;
				}
			}
		}
		return null;
	}

	/** Makes languageId current: locale, URL property "languageID" and the i18n texts. */
	public static void setLanguage(Resources resources, String languageId) {
		Log.d(TAG, "setLanguage: " + languageId);
		// Set before the lookup, so the id becomes current even when the destination does not list
		// it; the earlier code then stays.
		currentLanguageId = languageId;
		Language language = findLanguage(languageId);
		if (language != null && language.getCode() != null) {
			currentLanguageCode = language.getCode();
		}
		if (currentLanguageCode != null && resources != null) {
			// Built from the code alone, as a language without a country.
			Locale locale = new Locale(currentLanguageCode);
			Locale.setDefault(locale);
			Configuration configuration = resources.getConfiguration();
			configuration.locale = locale;
			resources.updateConfiguration(configuration, resources.getDisplayMetrics());
		}
		URLEngine.addProperty("languageID", languageId);
		applyTexts();
	}

	/** Without a chosen language, the destination's default one becomes current. */
	public static void updateCurrentLanguageFromDestination(Resources resources, Destination destination) {
		if (destination != null && destination.getDefaultLanguage() != null) {
			setLanguage(resources, destination.getDefaultLanguage().getId());
		} else {
			Log.w(TAG, "No default language in destination");
		}
	}

	/**
	 * Lists the destination's languages; the chosen one is stored, made current and announced to
	 * the listeners before listener.actionPerformed. Dismissing calls actionCanceled.
	 */
	public static void selectLanguageDialog(final Activity activity, final ActionListener listener) {
		Destination destination = SpSession.singleton().getDestination();
		final ArrayList<Language> languages = destination != null && destination.getLanguages() != null
				? destination.getLanguages() : new ArrayList<Language>();
		// With no languages, no dialog is shown and the listener is told at once that the action
		// was cancelled.
		if (languages.isEmpty()) {
			Log.w(TAG, "selectLanguageDialog: no languages");
			listener.actionCanceled();
			return;
		}
		String[] labels = new String[languages.size()];
		for (int i = 0; i < labels.length; i++) {
			// Labels keep the order of languages, so the clicked index selects the matching
			// Language.
			labels[i] = getLanguageNameFromId(languages.get(i).getId());
		}
		new AlertDialog.Builder(activity)
				.setTitle(ResourceHelper.singleton().optI18nString("selectLanguageKey"))
				.setItems(labels, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Language language = languages.get(which);
						Hashtable<String, String> values = new Hashtable<String, String>();
						values.put(Zentaro.PREF_LANGUAGE_ID, language.getId());
						// Without a code, only the id is written.
						if (language.getCode() != null) {
							values.put(Zentaro.PREF_LANGUAGE_CODE, language.getCode());
						}
						// Saved before the language is applied; the listeners, then the caller,
						// run only after the new language and its texts are current.
						ZentaroApplication.setSharedPreferenceString(activity.getApplication(), values);
						setLanguage(activity.getResources(), language.getId());
						for (LanguageListener languageListener : listeners) {
							languageListener.updateLanguage();
						}
						listener.actionPerformed();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Reached only when the dialog is cancelled without a choice; picking an
						// item goes through onClick.
						listener.actionCanceled();
					}
				})
				.show();
	}
}
