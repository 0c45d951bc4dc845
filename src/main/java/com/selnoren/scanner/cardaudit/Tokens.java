/*
 * Shared constants and helpers for the card audit screens: intent extra keys, add/edit flags and
 * field section ids. UiCategory maps the UI categories to engine field keys; "tel" expands to four
 * phone keys, and every other category maps to itself. EngineCategory maps engine keys to
 * localized display names and back, using a resource-backed map that is built on first use.
 * Section is a mutable key/value record whose setters return the same object, so calls can be
 * chained.
 */
package com.selnoren.scanner.cardaudit;

import android.content.res.Resources;

import com.selnoren.scanner.App;
import com.selnoren.scanner.R;
import com.selnoren.scanner.util.ArrayUtils;
import com.selnoren.scanner.util.Item;
import com.selnoren.scanner.util.KeyValue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public interface Tokens extends ICardAuditGroup {


	public static final String SECTION="section";
	public static final String SECTION_ID="listnameid";
    public static final String SECTION_ITEM_INDEX = "listid";
    public static final String REF_IMG = "refImg";

	/**
	 * section flags
	 */
	public static final int FLAG_ACTION_CARD_AUDIT_ADD = 1;
	/**
	 * Action flags that tell whether a card audit screen is adding a new entry or editing an
	 * existing one.
	 */
	public static final int FLAG_ACTION_CARD_AUDIT_EDIT = 2;


	/**
	 * Sections
	 */
	public static final int NAME = 0;
	/**
	 * Each id equals the index of its name in UiCategory.UI_CATEGORIES, for example TEL = 3 for
	 * "tel", so results from getSectionId can be compared directly with these constants.
	 */
	public static final int JOBTITLE = 1;
	public static final int COMPANY = 2;
	public static final int TEL = 3;
	public static final int EMAIL = 4;
	public static final int WEB = 5;
	public static final int ADDRESS = 6;
	public static final int POSTCODE = 7;
	public static final int NOTE = 8;
	public static final int QQ = 9;

    public class UiCategory {
        private static final String[] UI_CATEGORIES =
                new String[]{"name", "jobtitle", "company", "tel","email", "web", "address","postcode", "note", "qq"};
        /**
         * Holds the engine keys that the single UI category "tel" stands for.
         */
        private static String[] TEL_GROUP = {"worktel","hometel","mobile","fax"};

        /**
         * Filled once by the static block at class load. getGroupedEngineKeys("email") gives
         * {"email"}, getGroupedEngineKeys("tel") gives TEL_GROUP, and a key not in the map gives
         * null.
         */
        private static volatile HashMap<String,String[]> ui2engineCatMap = new HashMap<String, String[]>();
        static {
            for (String uiCat : UI_CATEGORIES) {
                if (uiCat.equals("tel")) {
                    ui2engineCatMap.put(uiCat,TEL_GROUP);
                } else {
                    ui2engineCatMap.put(uiCat,new String[]{uiCat});
                }
            }
        }
        /**
         * Returns the shared array itself, not a copy, so every caller sees the same instance.
         */
        public static String[] getAllCats() {
            return UI_CATEGORIES;
        }
        public static String getCat(int index) {
            return UI_CATEGORIES[index];
        }
        public static int getCatsCount() {
            return UI_CATEGORIES.length;
        }

        public static String[] getGroupedEngineKeys(String uiCat) {
            return ui2engineCatMap.get(uiCat);
        }

        public static Boolean isEngineCategoryInTelGroup(String engineCategory) {
            return ArrayUtils.contains(TEL_GROUP, engineCategory);
        }

        /**
         * Turns a display name back into an engine key, then into a UI index. A direct match gives
         * its own index, for example "email" gives 4. A phone key such as "mobile" is not in
         * UI_CATEGORIES, so it falls into the tel group and gives 3. Anything else gives -1.
         */
        public static int getSectionId(String sectionTitle) {
            String engineCat = EngineCategory.getEngineCat(sectionTitle);
            int index2 = ArrayUtils.indexOf(UI_CATEGORIES, engineCat);
            if (index2 > -1) {
                return index2;
            } else {
                if (UiCategory.isEngineCategoryInTelGroup(engineCat)) {
                    return  ArrayUtils.indexOf(UI_CATEGORIES, "tel");
                } else {
                    return -1;
                }
            }
        }
    }


    public class EngineCategory {
        //用户可见的引擎返回的字段
        private static final String[] USEFUL_ENGINE_CATEGORIES =
                new String[] { "name", "jobtitle", "company", "mobile", "worktel", "hometel", "fax", "email", "web", "address", "postcode", "qq", "note" };
        /**
         * Engine key to localized display name; stays null until one of the lookups calls
         * initMaps.
         */
        private static HashMap<String, String> maps;

        public static String[] getEngineCats() {
            return USEFUL_ENGINE_CATEGORIES;
        }

        public static String getCatDispalyName(String engineCat) {
            // Any key outside the useful list, including null, is shown under the note label
            // instead of returning null.
            if (!ArrayUtils.contains(USEFUL_ENGINE_CATEGORIES, engineCat)) {
                return App.get().getResources().getString(R.string.audit_note);
            }

            if (maps == null) {
                initMaps();
            }
            return maps.get(engineCat);
        }

        /**
         * Reverse lookup by linear scan over the map. It returns null when no display name
         * matches. If two keys shared a display string, HashMap iteration order would decide which
         * key is returned.
         */
        public static String getEngineCat(String engineCatDispayName) {
            if (maps == null) {
                initMaps();
            }

            for (Map.Entry<String, String> entry : maps.entrySet()) {
                if (entry.getValue().equals(engineCatDispayName)) {
                    return entry.getKey();
                }
            }
            return null;
        }

        public static String[] getEngineDisplayNames() {
            if (maps == null) {
                initMaps();
            }
            ArrayList<String> list = new ArrayList<String>();
            for (String engineCat : USEFUL_ENGINE_CATEGORIES) {
                String dn = getCatDispalyName(engineCat);
                // Drops repeated display strings while keeping the order of
                // USEFUL_ENGINE_CATEGORIES, so two keys with the same label give one entry.
                if (!list.contains(dn)) {
                    list.add(dn);
                }
            }

            String[] names = new String[list.size()];
            int i=0;
            for (String name : list) {
                names[i++] = name;
            }
            return names;
        }

        private static void initMaps (){
            // Strings are read from resources only on this first call and then cached, so a later
            // locale change is not reflected in the map.
            maps = new HashMap<String, String>(12);
            Resources res = App.get().getResources();
            maps.put("name", res.getString(R.string.audit_name));
            maps.put("jobtitle", res.getString(R.string.audit_title));
            maps.put("company", res.getString(R.string.audit_company));
            maps.put("mobile", res.getString(R.string.audit_mobile));
            maps.put("hometel", res.getString(R.string.audit_hometel));
            maps.put("worktel", res.getString(R.string.audit_worktel));
            maps.put("fax", res.getString(R.string.audit_fax));
            maps.put("email", res.getString(R.string.audit_email));
            maps.put("web", res.getString(R.string.audit_web));
            maps.put("address", res.getString(R.string.audit_address));
            maps.put("postcode", res.getString(R.string.audit_postcode));
            maps.put("note", res.getString(R.string.audit_note));
            maps.put("qq", res.getString(R.string.audit_qq));
        }

        /**
         * Picks one of the 13 useful keys uniformly and returns its display name, not the key
         * itself.
         */
        public static String getRandomEngineCat () {
            Random random = new Random();
            int i = random.nextInt(USEFUL_ENGINE_CATEGORIES.length);
            return getCatDispalyName(USEFUL_ENGINE_CATEGORIES[i]);
        }
    }

    /**
     * Holds one audit field entry. id and itemIndex are set only in the constructor, while key and
     * value can be replaced through the chained setters.
     */
    public class Section implements Serializable{
		public int id;
		public String key;
		public String value;
		public int itemIndex;

		public Section (int id, int itemIndex, String key, String value) {
			this.id = id;
			this.itemIndex = itemIndex;
			this.key = key;
			this.value = value;
		}

		public Section setKeyValue (String key, String value) {
			this.key = key;
			this.value = value;
			return this;
		}

		public Section setKey(String key) {
			this.key = key;
			return this;
		}

		public Section setValue(String value) {
			this.value = value;
			return this;
		}

		/**
		 * Only key and value carry over; id and itemIndex are dropped.
		 */
		public KeyValue toKeyValue () {
			return new KeyValue(this.key, this.value);
		}

		public Item toItem () {
			// Passes -1 and null as Item's other two arguments, so, as with toKeyValue, id and
			// itemIndex are not kept.
			return new Item(-1, this.key, this.value, null);
		}
	}

}
