import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * Holds key=value pairs from a properties resource, one instance per name and locale, kept in a
 * static cache.
 */
public class Localizer {
    private Hashtable strings = new Hashtable();
    private String locale = "";
    private boolean upperMenuKeys = false;
    private static Hashtable cache = new Hashtable();

    /**
     * Tries name_locale, then name_lang, then the plain name; any failure opening one leaves
     * reader null and moves on to the next.
     */
    private Localizer(String name, String locale, boolean upperMenuKeys) {
        this.locale = locale;
        this.upperMenuKeys = upperMenuKeys;

        LineReader reader = null;

        try {
            String fileName = "/" + name + "_" + locale + ".properties";
            reader = new LineReader(new InputStreamReader(this.getClass().getResourceAsStream(fileName)));
        }
        catch (Throwable exc) {}

        if (reader == null) {
            try {
                // A locale shorter than two characters throws here, which skips straight to the
                // default file.
                String lang = locale.substring(0, 2);
                String fileName = "/" + name + "_" + lang + ".properties";
                reader = new LineReader(new InputStreamReader(this.getClass().getResourceAsStream(fileName)));
            }
            catch (Throwable exc) {}
        }

        // This last attempt is unguarded, so a failure here leaves the constructor by exception.
        if (reader == null) {
            String fileName = "/" + name + ".properties";
            reader = new LineReader(new InputStreamReader(this.getClass().getResourceAsStream(fileName)));
        }

        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // Check if comment line
                if (line.charAt(0) == '#') {
                    continue;
                }

                // Parse the key and value from the property line.
                int equalIndex = line.indexOf('=');
                if (equalIndex > -1) {
                    String key = line.substring(0, equalIndex);
                    String value = line.substring(equalIndex + 1, line.length());
                    strings.put(key, value);
                }
            }
        }
        catch (Throwable exc) {}
        finally {
            try {
                reader.close();
            }
            catch (Throwable exc) {}
        }
    }

    /**
     * Returns the localized String associated with the specified key.
     *
     * @param key the key.
     * @return the localized String associated with the key.
     */
    public String getString(String key) {
        String value = (String)strings.get(key);
        // Missing keys return null; with upperMenuKeys set, only keys starting with "menu." are
        // uppercased.
        if (upperMenuKeys && value != null && key != null && key.startsWith("menu.")) {
            value = value.toUpperCase();
        }
        return value;
    }

    /**
     * Returns an instance of Localizer for the specified resource name.
     * Localizers are created once and cached, so the first call for a given
     * name takes more time than later calls for the same name.
     * <p/>
     * If the locale has the format <tt>_$LANG_$COUNTRY</tt> then the
     * Localizer cache will be searched in the following order:
     * <ul>
     * <li>_$LANG_$COUNTRY</li>
     * <li>_$LANG</li>
     * <li>$NULL</li>
     * </ul>
     * If no Localizer is found for any of the above steps then <tt>null</tt>
     * will be returned. If the locale does not have any of the extensions above
     * (such as <tt>_en</tt>) then the default Localizer will be returned (ie. there is
     * only a single step search). If <tt>null</tt> is passed in for the
     * name then <tt>null</tt> will be returned.
     * <p/>
     * The locale is determined by calling <tt>System.getProperty("microedition.locale")</tt>.
     *
     * @param name       the name of the resource to lookup.
     * @param upperMenus true if menus should be all uppercase.
     * @return the localizer for the specified resource name.
     */
    public static Localizer getInstance(String name, boolean upperMenus) {
        // Return null for null input names.
        if (name == null) {
            return null;
        }

        // If locale is an empty string (""), treat it as null and skip step #2
        // listed above.
        String locale = System.getProperty("microedition.locale");
        // "en-US" becomes "en_US", giving the key "strings_en_US" for name "strings"; a missing
        // locale becomes "" and the key is just the name.
        locale = (locale == null ? "" : locale.replace('-', '_'));
        String key = buildKey(name, locale);

        Localizer localizer =  (Localizer)cache.get(key);
        // upperMenus only matters when the instance is first built; later calls get the cached
        // instance whatever flag they pass.
        if (localizer == null) {
            localizer = new Localizer(name, locale, upperMenus);
            cache.put(buildKey(name, locale), localizer);
            localizer =  (Localizer)cache.get(key);

            // Check if there is a localizer for just the language.
            if (localizer == null && key.lastIndexOf('_') > -1) {
                key = key.substring(0, key.lastIndexOf('_'));
                localizer =  (Localizer)cache.get(key);
            }
            if (localizer == null) {
                // OK, one last check and we're done. Search for default locale.
                localizer =  (Localizer)cache.get(name);
            }
        }

        return localizer;
    }

    /**
     * A null or empty locale yields the bare name.
     */
    protected static String buildKey(String name, String locale) {
        if (locale != null && locale.length() > 0) {
            return name + "_" + locale;
        }
        else {
            return name;
        }
    }
}
