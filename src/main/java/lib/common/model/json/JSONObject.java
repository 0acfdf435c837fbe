/*
 * Stores keys and values in a LinkedHashMap, writes them back as compact JSON, and reads text with
 * the nested Tokener, a recursive-descent parser that fills the map directly. Getters throw
 * JSONException when a key is missing or of the wrong kind, while opt getters return 0, "" or null
 * instead; numbers go through toNumber, so numeric strings work too. valueToString and quote are
 * shared with JSONArray for output, and JSON null is held as the NULL sentinel since a Java null
 * would remove the key.
 */
package lib.common.model.json;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * JSON object in the org.json manner. Keys keep their insertion order, so toString() is compact and
 * the same for equal content. Nested objects and arrays are JSONObject and JSONArray.
 */
public class JSONObject
{
	/** A JSON null read from text; written back as null. */
	static final Object NULL = new Object()
	{
		@Override
		public String toString()
		{
			return "null";
		}
	};

	private final Map<String, Object> map = new LinkedHashMap<String, Object>();

	public JSONObject()
	{
	}

	public JSONObject(String json)
	{
		new Tokener(json).read('{', this);
	}

	public Object get(String key)
	{
		// A key holding NULL is present, so get returns NULL rather than throwing.
		Object v = map.get(key);
		if (v == null)
		{
			throw new JSONException("JSONObject[" + quote(key) + "] not found.");
		}
		return v;
	}

	/** Numbers and numeric strings are converted. */
	public int getInt(String key)
	{
		// toNumber accepts "12" as well as 12; a fraction is cut by intValue, so "1.9" gives 1.
		return toNumber(key, get(key)).intValue();
	}

	public long getLong(String key)
	{
		return toNumber(key, get(key)).longValue();
	}

	/** Any value present is given as its text. */
	public String getString(String key)
	{
		return get(key).toString();
	}

	public JSONArray getJSONArray(String key)
	{
		Object v = get(key);
		if (v instanceof JSONArray)
		{
			return (JSONArray) v;
		}
		throw new JSONException("JSONObject[" + quote(key) + "] is not a JSONArray.");
	}

	public JSONObject getJSONObject(String key)
	{
		Object v = get(key);
		if (v instanceof JSONObject)
		{
			return (JSONObject) v;
		}
		throw new JSONException("JSONObject[" + quote(key) + "] is not a JSONObject.");
	}

	public boolean has(String key)
	{
		return map.containsKey(key);
	}

	public Set<String> keySet()
	{
		return map.keySet();
	}

	public int length()
	{
		return map.size();
	}

	/** 0 when missing or not a number. */
	public int optInt(String key)
	{
		return (int) optLong(key);
	}

	public long optLong(String key)
	{
		Object v = map.get(key);
		try
		{
			// A NULL or non-numeric value makes toNumber throw, which is turned into 0 here.
			return v == null ? 0 : toNumber(key, v).longValue();
		}
		catch (JSONException e)
		{
			return 0;
		}
	}

	/** "" when missing or null. */
	public String optString(String key)
	{
		Object v = map.get(key);
		return v == null || v == NULL ? "" : v.toString();
	}

	public JSONArray optJSONArray(String key)
	{
		Object v = map.get(key);
		return v instanceof JSONArray ? (JSONArray) v : null;
	}

	/** A null value removes the key. */
	public JSONObject put(String key, Object value)
	{
		if (value == null)
		{
			map.remove(key);
		}
		else
		{
			map.put(key, value);
		}
		return this;
	}

	public Object remove(String key)
	{
		return map.remove(key);
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder("{");
		for (Map.Entry<String, Object> e : map.entrySet())
		{
			if (sb.length() > 1)
			{
				sb.append(',');
			}
			sb.append(quote(e.getKey())).append(':').append(valueToString(e.getValue()));
		}
		return sb.append('}').toString();
	}

	/**
	 * Values that are not Numbers are parsed as trimmed text with BigDecimal, so " 7 " becomes 7
	 * and "abc" throws JSONException with the parse error as cause.
	 */
	static Number toNumber(Object key, Object v)
	{
		if (v instanceof Number)
		{
			return (Number) v;
		}
		try
		{
			return new BigDecimal(v.toString().trim());
		}
		catch (NumberFormatException e)
		{
			throw new JSONException("JSON[" + key + "] is not a number.", e);
		}
	}

	static String valueToString(Object v)
	{
		if (v == null)
		{
			return "null";
		}
		if (v instanceof Double || v instanceof Float)
		{
			// 2.50 is written 2.5 and 3.0 is written 3, as org.json does.
			String s = v.toString();
			// Exponent forms such as 1.0E10 are left alone, since stripping trailing zeros there
			// would change the value.
			if (s.indexOf('.') > 0 && s.indexOf('e') < 0 && s.indexOf('E') < 0)
			{
				s = s.replaceAll("\\.?0+$", "");
			}
			return s;
		}
		if (v instanceof Number || v instanceof Boolean || v instanceof JSONObject || v instanceof JSONArray || v == NULL)
		{
			return v.toString();
		}
		return quote(v.toString());
	}

	static String quote(String s)
	{
		StringBuilder sb = new StringBuilder(s.length() + 2).append('"');
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
			case '"':
			case '\\':
				sb.append('\\').append(c);
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\r':
				sb.append("\\r");
				break;
			case '\t':
				sb.append("\\t");
				break;
			case '\b':
				sb.append("\\b");
				break;
			case '\f':
				sb.append("\\f");
				break;
			default:
				// Other control characters below space are written as a six-character unicode
				// escape with four hex digits.
				if (c < ' ')
				{
					sb.append(String.format("\\u%04x", (int) c));
				}
				else
				{
					sb.append(c);
				}
			}
		}
		return sb.append('"').toString();
	}

	/**
	 * Reads JSON text into a JSONObject or JSONArray.
	 */
	static class Tokener
	{
		private final String s;
		private int i;

		Tokener(String s)
		{
			this.s = s;
		}

		/**
		 * Only the outer value is parsed; index and number failures from the helpers are turned
		 * into JSONException here, and text after the closing bracket is not read.
		 */
		void read(char open, Object target)
		{
			try
			{
				if (next() != open)
				{
					throw error("'" + open + "' expected");
				}
				if (open == '{')
				{
					readObject((JSONObject) target);
				}
				else
				{
					readArray((JSONArray) target);
				}
			}
			catch (IndexOutOfBoundsException e)
			{
				throw new JSONException("Unexpected end of JSON text", e);
			}
			catch (NumberFormatException e)
			{
				throw new JSONException("Bad number or escape at " + i, e);
			}
		}

		/** Skips white space; 0 at the end. */
		private char peek()
		{
			while (i < s.length() && s.charAt(i) <= ' ')
			{
				i++;
			}
			// Returns 0 at the end of text; a NUL inside the text is skipped as white space, so 0
			// only ever means end.
			return i < s.length() ? s.charAt(i) : 0;
		}

		private char next()
		{
			char c = peek();
			i++;
			return c;
		}

		private JSONException error(String message)
		{
			return new JSONException(message + " at " + i);
		}

		private void readObject(JSONObject o)
		{
			if (peek() == '}')
			{
				i++;
				return;
			}
			for (;;)
			{
				if (next() != '"')
				{
					throw error("Key expected");
				}
				String key = readString();
				if (next() != ':')
				{
					throw error("':' expected");
				}
				// A duplicate key keeps the last value, at the position where the key first
				// appeared.
				o.map.put(key, readValue());
				char c = next();
				if (c == '}')
				{
					return;
				}
				if (c != ',')
				{
					throw error("',' or '}' expected");
				}
			}
		}

		private void readArray(JSONArray a)
		{
			if (peek() == ']')
			{
				i++;
				return;
			}
			for (;;)
			{
				a.put(readValue());
				char c = next();
				if (c == ']')
				{
					return;
				}
				if (c != ',')
				{
					throw error("',' or ']' expected");
				}
			}
		}

		private Object readValue()
		{
			char c = next();
			switch (c)
			{
			case '{':
				JSONObject o = new JSONObject();
				readObject(o);
				return o;
			case '[':
				JSONArray a = new JSONArray();
				readArray(a);
				return a;
			case '"':
				return readString();
			case 0:
				throw error("Value expected");
			}
			// The first character was already consumed by next, so the bare word starts one back
			// and runs to a delimiter or white space.
			int start = i - 1;
			while (i < s.length() && ",:]} \t\r\n".indexOf(s.charAt(i)) < 0)
			{
				i++;
			}
			String w = s.substring(start, i);
			if (w.equals("true") || w.equals("false"))
			{
				return Boolean.valueOf(w);
			}
			if (w.equals("null"))
			{
				return NULL;
			}
			// Integers are parsed as long and narrowed when they fit: 42 becomes an Integer,
			// 3000000000 a Long; a bare word that is no number makes parseLong or Double.valueOf
			// throw, reported as a bad number.
			if (w.indexOf('.') < 0 && w.indexOf('e') < 0 && w.indexOf('E') < 0)
			{
				long l = Long.parseLong(w);
				return l == (int) l ? (Object) Integer.valueOf((int) l) : (Object) Long.valueOf(l);
			}
			return Double.valueOf(w);
		}

		private String readString()
		{
			StringBuilder sb = new StringBuilder();
			for (;;)
			{
				// An unterminated string runs off the end and charAt throws, which read reports as
				// unexpected end of text.
				char c = s.charAt(i++);
				if (c == '"')
				{
					return sb.toString();
				}
				if (c == '\\')
				{
					c = s.charAt(i++);
					switch (c)
					{
					case 'b':
						c = '\b';
						break;
					case 'f':
						c = '\f';
						break;
					case 'n':
						c = '\n';
						break;
					case 'r':
						c = '\r';
						break;
					case 't':
						c = '\t';
						break;
					case 'u':
						// The four hex digits after u give the character; other escaped characters
						// such as quote, backslash and slash stand for themselves.
						c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
						i += 4;
						break;
					}
				}
				sb.append(c);
			}
		}
	}
}
