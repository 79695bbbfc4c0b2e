package com.melvarex.fcad;

/**
 * Finds a resource id by name in the application's generated R class.
 */
public class ResourcesManager {

	/**
	 * Reads the field name of <packageName>.R.<type>; 0 when there is none.
	 */
	public static int getResourseIdByName(String packageName, String type, String name) {
		try {
			return Class.forName(packageName + ".R$" + type).getField(name).getInt(null);
		} catch (Exception e) {
			return 0;
		}
	}
}
