/*
 * Flattens an object's declared fields into a map from dotted field paths to long values, and
 * reads or writes one value through such a path. analyse recurses into non-primitive fields.
 * setValue and getValue split the key at the first dot and recurse on the rest. Only setValue also
 * accepts an array index as a segment.
 */
package talnonix.mobilelauncher.util;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ReflectionUtil {

	public static HashMap<String, Long> analyse(Object object) {
		HashMap<String, Long> output = new HashMap<String, Long>();

		Field[] fields = object.getClass().getDeclaredFields();
		for (int i = 0; i < fields.length; i++) {
			String fieldname = fields[i].getName();
			try {
				// getLong also succeeds for int, short, byte and char fields by widening. Any
				// field it cannot read falls into the catch.
				long value = fields[i].getLong(object);
				output.put(fieldname, value);
			} catch (Exception e1) {
				// a boolean, float or double field has no long value and is left out
				if (fields[i].getType().isPrimitive())
					continue;
				// not a primitive field, descend into the nested object
				try {
					// A nested field gain whose own field p is 3 yields the key "gain.p". A null
					// reference makes the recursive call throw, and that exception is printed and
					// skipped.
					HashMap<String, Long> sub = analyse(fields[i].get(object));
					Iterator<Map.Entry<String, Long>> it = sub.entrySet().iterator();
					while (it.hasNext()) {
						Map.Entry<String, Long> entry = it.next();
						String key = fieldname + "." + entry.getKey();
						long value = entry.getValue();
						output.put(key, value);
					}
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		}
		
		return output;

	}
	


	public static void setValue(String key, long value, Object object) throws Exception {
		if (key.contains(".")) {
			// For example, "axis.0.p" resolves the field axis, then array element 0, then its
			// field p.
			int seperator = key.indexOf('.');
			String object_key = key.substring(0,seperator);
			String rest = key.substring(seperator + 1);
			if (object.getClass().isArray()) {
				setValue(rest, value, Array.get(object, Integer.parseInt(object_key)));
			} else {
				Field field = object.getClass().getDeclaredField(object_key);
				Object o = field.get(object);
				setValue(rest, value, o);
			}
		} else {
			Field field = object.getClass().getDeclaredField(key);
			// int fields need setInt because setLong cannot narrow. Every other type goes through
			// setLong.
			if(field.getType() == int.class) {
				field.setInt(object, (int)value);
			} else {
				field.setLong(object, value);
			}
		}
	}
	
	public static long getValue(String key, Object object) throws Exception {
		if (key.contains(".")) {
			int seperator = key.indexOf('.');
			String object_key = key.substring(0,seperator);
			String rest = key.substring(seperator + 1);
			// Unlike setValue, a segment here is always treated as a field name, never as an array
			// index.
			Field field = object.getClass().getDeclaredField(object_key);
			return getValue(rest, field.get(object));
		} else {
			Field field = object.getClass().getDeclaredField(key);
			return field.getLong(object);
		}
	}
	

}
