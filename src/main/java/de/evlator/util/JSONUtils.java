/*
 * Converts loosely typed JSON values into Java primitives and strings. The toX converters throw
 * JSONException when a value is null or cannot be converted, while the variants that take a
 * default, and the get and opt forms, return a fallback instead. The get and opt forms look up a
 * key or index first and then delegate to the converters. Strings are parsed as numbers, other
 * Numbers are narrowed, and JSONObject.NULL is treated as absent. The JsonReader methods read one
 * value from a streaming reader and skip it on their fallback paths, and two helpers store string
 * arrays in SharedPreferences as JSON text.
 */
package de.evlator.util;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.annotation.Size;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {
	
	private JSONUtils() {
	}

	/**
	 * A missing key, JSON null or an unparseable string all yield pDefault; a present value goes
	 * through toLong(Object, long).
	 */
	public static long getLong(JSONObject pJson, String pKey, long pDefault) {
		if (pJson.has(pKey)) {
			try {
				return toLong(pJson.get(pKey), pDefault);
			} catch (JSONException e) {
				return pDefault;
			}
		} else return pDefault;
	}
	
	/**
	 * Strings are parsed in decimal, so "42" gives 42 and "4.2" gives pDefault. Other Numbers are
	 * truncated by longValue, so 4.9 gives 4, and any other type, such as Boolean, gives pDefault.
	 */
	public static long toLong(Object pValue, long pDefault) {
		if (pValue == null || pValue == JSONObject.NULL) return pDefault;
		else if (pValue instanceof String) {
			try {
				return Long.parseLong((String)pValue);
			} catch (NumberFormatException e) {
				return pDefault;
			}
		}
		else if (long.class.isAssignableFrom(pValue.getClass())) return long.class.cast(pValue);
		else if (Long.class.isAssignableFrom(pValue.getClass())) return Long.class.cast(pValue);
		else if (pValue instanceof Number) return ((Number)pValue).longValue();
		else return pDefault;
	}


	/**
	 * Unlike the defaulting variant, this throws: JSONObject.get throws for a missing key, and
	 * JSONObject.NULL ends in "value is not convertable".
	 */
	public static long toLong(JSONObject pJson, String pKey) throws JSONException {
		return toLong(pJson.get(pKey));
	}
	
	/**
	 * A NumberFormatException from parsing is rethrown as a JSONException with the same message.
	 */
	public static long toLong(Object pObject) throws JSONException {
		if (pObject == null) throw new JSONException("value is null");
		else if (pObject instanceof String) {
			try {
				return Long.parseLong((String)pObject);
			} catch (NumberFormatException e) {
				throw new JSONException(e.getMessage());
			}
		}
		else if (long.class.isAssignableFrom(pObject.getClass())) return long.class.cast(pObject);
		else if (Long.class.isAssignableFrom(pObject.getClass())) return Long.class.cast(pObject);
		else if (pObject instanceof Number) return ((Number)pObject).longValue();
		else throw new JSONException("value is not convertable");
	}

	public static int toInt(JSONObject pJson, String pKey) throws JSONException {
		return toInt(pJson.get(pKey));
	}
	
	public static int getInt(JSONObject pJson, String pKey, int pDefault) {
		if (pJson.has(pKey)) {
			try {
				return toInt(pJson.get(pKey), pDefault);
			} catch (JSONException e) {
				return pDefault;
			}
		} else 
			return pDefault;
	}
	
	/**
	 * An index outside 0..length-1 gives pDefault without reading the array. JSONObject.NULL at a
	 * valid index makes toInt(Object) throw, and the catch turns that into pDefault.
	 */
	public static int getInt(JSONArray pJson, int pIndex, int pDefault) {
		if (pIndex >= 0 && pJson.length() > pIndex) {
			try {
				return toInt(pJson.opt(pIndex));
			} catch (JSONException e) {
				return pDefault;
			}
		} else 
			return pDefault;
	}
	
	/**
	 * Integer.parseInt rejects values beyond the int range, so "3000000000" gives pDefault. A Long
	 * 3000000000, however, is narrowed by intValue to its low 32 bits, giving -1294967296.
	 */
	public static int toInt(Object pValue, int pDefault) {
		if (pValue == null || pValue == JSONObject.NULL) return pDefault;
		else if (pValue instanceof String) {
			try {
				return Integer.parseInt((String)pValue);
			} catch (NumberFormatException e) {
				return pDefault;
			}
		}
		else if (int.class.isAssignableFrom(pValue.getClass())) return int.class.cast(pValue);
		else if (Integer.class.isAssignableFrom(pValue.getClass())) return Integer.class.cast(pValue);
		else if (pValue instanceof Number) return ((Number)pValue).intValue();
		else return pDefault;
	}
	
	public static int toInt(Object pObject) throws JSONException {
		if (pObject == null) throw new JSONException("value is null");
		else if (pObject instanceof String) {
			try {
				return Integer.parseInt((String)pObject);
			} catch (NumberFormatException e) {
				throw new JSONException(e.getMessage());
			}
		}
		else if (int.class.isAssignableFrom(pObject.getClass())) return int.class.cast(pObject);
		else if (Integer.class.isAssignableFrom(pObject.getClass())) return Integer.class.cast(pObject);
		else if (pObject instanceof Number) return ((Number)pObject).intValue();
		else throw new JSONException("value is not convertable");
	}
	
	/**
	 * A String outside -32768..32767 throws, whereas a Number is narrowed by shortValue, so 40000
	 * becomes -25536.
	 */
	public static short toShort(Object pObject) throws JSONException {
		if (pObject == null) throw new JSONException("value is null");
		else if (pObject instanceof String) {
			try {
				return Short.parseShort((String)pObject);
			} catch (NumberFormatException e) {
				throw new JSONException(e.getMessage());
			}
		}
		else if (short.class.isAssignableFrom(pObject.getClass())) return short.class.cast(pObject);
		else if (Short.class.isAssignableFrom(pObject.getClass())) return Short.class.cast(pObject);
		else if (pObject instanceof Number) return ((Number)pObject).shortValue();
		else throw new JSONException("value is not convertable");
	}
	
	public static short toShort(Object pObject, short pDefault) {
		if (pObject == null || pObject == JSONObject.NULL) return pDefault;
		else if (pObject instanceof String) {
			try {
				return Short.parseShort((String)pObject);
			} catch (NumberFormatException e) {
				return pDefault;
			}
		}
		else if (short.class.isAssignableFrom(pObject.getClass())) return short.class.cast(pObject);
		else if (Short.class.isAssignableFrom(pObject.getClass())) return Short.class.cast(pObject);
		else if (pObject instanceof Number) return ((Number)pObject).shortValue();
		else return pDefault;
	}
	
	/**
	 * Any non-null value is accepted, so JSONObject.NULL comes back as its toString text rather
	 * than an error.
	 */
	public static String toNotNullString(Object pObject) throws JSONException {
		if (pObject == null) throw new JSONException("value is null");
		else if (pObject instanceof String) return (String)pObject;
		else return pObject.toString();
	}
	
	/**
	 * Absent keys and explicit JSON null both map to Java null, so callers cannot tell them apart.
	 */
	public static Object getValueOrNull(JSONObject pJson, String pKey) {
		Object pValue = pJson.opt(pKey);
		return pValue == JSONObject.NULL? null : pValue;
	}
	
	public static Object getValueOrNull(JSONArray pJson, int pIndex) {
		if (pIndex >= 0 && pJson.length() > pIndex) {
			Object pValue = pJson.opt(pIndex);
			return pValue == JSONObject.NULL? null : pValue;
		} else 
			return null;
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static String getStringOrNull(JsonReader pJson) throws IOException {
		switch (pJson.peek()) {
		case NULL:
			pJson.skipValue();
			return null;
		case BOOLEAN:
			return String.valueOf(pJson.nextBoolean());
		case STRING:
		case NUMBER: // numbers are returned in their string form
			String lString = pJson.nextString();
			return lString == null || lString.length() == 0? null : lString;
		default:
			throw new IllegalStateException();
		}
	}
	
	@Nullable
	@Size(min=1)
	public static String optString(JSONObject pJson, String pKey) {
		Object pRawObject = getValueOrNull(pJson, pKey);
		if (pRawObject instanceof String) {
			String lString = (String) pRawObject;
			return lString.length() > 0? lString : null;
		} else {
			return pRawObject == null || String.valueOf(pRawObject).length() <= 0? null : String.valueOf(pRawObject);
		}
	}
	
	@Nullable
	@Size(min=1)
	public static String optString(JSONArray pJson, int pIndex) {
		Object pRawObject = getValueOrNull(pJson, pIndex);
		if (pRawObject instanceof String) {
			String lString = (String) pRawObject;
			return lString.length() > 0? lString : null;
		} else {
			return null;
		}
	}
	
	/**
	 * Every failure, from a missing key to a value that cannot be converted, reads as false.
	 */
	public static boolean optBoolean(JSONObject pJson, String pKey) {
		Object pRawObject = getValueOrNull(pJson, pKey);
		if (pRawObject != null) {
			try {
				return toBoolean(pRawObject);
			} catch (JSONException e) {
				return false;
			}
		}
		return false;
	}
	
	/**
	 * Strings match true or false ignoring case and are otherwise parsed as an int, where zero
	 * means false: "TRUE" gives true, "0" gives false and "2" gives true. A non-numeric string
	 * such as "yes" fails the Number check below and throws, and Numbers use intValue, so 0.5
	 * counts as false.
	 */
	public static boolean toBoolean(Object pValue) throws JSONException {
		if (pValue instanceof Boolean)
	        return ((Boolean)pValue).booleanValue();
		else if (boolean.class.isInstance(pValue))
	        return boolean.class.cast(pValue);
	    if (pValue instanceof String) {
	    	String pString = (String)pValue;
	        if (pString.equalsIgnoreCase("false"))
	        	return false;
	        else if (pString.equalsIgnoreCase("true"))
	        	return true;
	        else try {
	        	return Integer.parseInt((String)pValue) == 0? false : true; 
	        } catch (NumberFormatException ignore) { }
	    } 
	    if (pValue instanceof Number) {
	        Number n = (Number) pValue;
	        return n.intValue() == 0? false : true; 
	    }

	    throw new JSONException("value is not convertable");
	}
	
	/**
	 * Reads a value written by setStringArray. A missing key gives null, and so does malformed
	 * JSON or a non-string stored under the key, each after being logged.
	 */
	public static String[] getStringArray(SharedPreferences pPreferences, String pKey) {
		if (pPreferences.contains(pKey)) {
			try {
				JSONArray lArray = new JSONArray(pPreferences.getString(pKey, null));
				String[] lReturn = new String[lArray.length()];
				for ( int i = 0, len = lArray.length(); i < len; i++ )
					lReturn[i] = lArray.getString(i);
				return lReturn;
			} catch (JSONException e) {
				Log.e(JSONUtils.class, "error parsing preference", e);
			}  catch (ClassCastException e) {
				Log.e(JSONUtils.class, "error parsing preference", e);
			}  catch (NullPointerException e) {
				Log.e(JSONUtils.class, "error parsing preference", e);
			}
		}
		return null;
	}
	
	/**
	 * Stores the values as one JSON array string and returns the editor; nothing is saved until
	 * the caller commits or applies it.
	 */
	public static SharedPreferences.Editor setStringArray(SharedPreferences.Editor pEditor, String pKey, String... pValues) {
		JSONArray lArray = new JSONArray(Arrays.asList(pValues));
		return pEditor.putString(pKey, lArray.toString());
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static long nextLong(JsonReader pJson) throws JSONException, IOException {
		try {
			return pJson.nextLong();
		} catch (IllegalStateException e) {
			throw new JSONException(e.getMessage());
		} catch (NumberFormatException e) {
			throw new JSONException(e.getMessage());
		} 
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static short getShort(JsonReader pJson, short aDefault) throws IOException {
		// Integer.MIN_VALUE, the fallback for null or unreadable values, lies outside short too.
		int v = getInt(pJson, Integer.MIN_VALUE);
		return v < Short.MIN_VALUE || v > Short.MAX_VALUE? aDefault : (short)v;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static int getInt(JsonReader pJson, int aDefault) throws IOException {
		if (pJson.peek() == JsonToken.NULL) {
			pJson.skipValue();
			return aDefault;
		}
		try {
			return pJson.nextInt();
		} catch (NumberFormatException e) {
			pJson.skipValue();
			return aDefault;
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static boolean getBoolean(JsonReader pJson, boolean aDefault) throws IOException {
		switch (pJson.peek()) {
		case NULL:
			pJson.skipValue();
			return aDefault;
		case BOOLEAN: return pJson.nextBoolean();
		case NUMBER: return pJson.nextInt() == 0? false : true;
		case STRING:
			try {
				return Integer.valueOf(pJson.nextString()) == 0? false : true;
			} catch (NumberFormatException e) {
				Log.e(JSONUtils.class, e); // swallow 
				return aDefault;
			}
		case BEGIN_OBJECT:
		case BEGIN_ARRAY:
			pJson.skipValue();
			return aDefault;
		default: return aDefault;
		}
	}
	
	/**
	 * Conversion goes through toBoolean, so unlike optBoolean a failure yields pDefault rather
	 * than false.
	 */
	public static boolean getBoolean(JSONObject pJson, String pKey, boolean pDefault) {
		if ( pJson.has( pKey ) ) {
			try {
				return toBoolean(pJson.get(pKey));
			} catch (JSONException e) {
				return pDefault;
			}
		} else return pDefault;
	}
}
