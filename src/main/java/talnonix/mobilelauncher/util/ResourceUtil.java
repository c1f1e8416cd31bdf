/*
 * Looks up Android string and drawable resources by name at runtime through the fields of the
 * generated R classes. Each cache is filled once, on its first lookup, and then kept. init must
 * run before the first getResourceString, because the string cache reads its values from the
 * stored Resources.
 */
package talnonix.mobilelauncher.util;

import android.content.res.Resources;

import java.lang.reflect.Field;
import java.util.HashMap;

import talnonix.mobilelauncher.R;

public class ResourceUtil {
	private static HashMap<String,String> strings;
	private static HashMap<String,Integer> icons;

    private static Resources resources;

    public static void init(Resources resources) {
        ResourceUtil.resources = resources;
    }

	public static String getResourceString(String name) {
		if (strings == null) {
			strings = new HashMap<String,String>(); 
			Field[] fields = R.string.class.getFields();
			for (Field string : fields) {
				try {
					// The fields are static, so the object passed to getInt is ignored.
					int id = string.getInt(R.string.class);
					String val = resources.getString(id);
					strings.put(string.getName(), val);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// Dots become underscores, so "menu.title" looks up R.string.menu_title. Unknown names
		// return null.
		return strings.get(name.replace('.', '_'));
	}
	
	public static int getResourceIcon(String name) {
		if (icons == null) {
			icons = new HashMap<String,Integer>(); 
			Field[] fields = R.drawable.class.getFields();
			for (Field string : fields) {
				try {
					int id = string.getInt(R.drawable.class);
					icons.put(string.getName(), id);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		Integer icon = icons.get(name.replace('.', '_'));
		// Unknown names return 0.
		return icon != null ? icon : 0;
	}
	
}
