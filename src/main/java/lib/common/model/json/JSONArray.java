/*
 * Holds values in an ArrayList and renders them as compact JSON through JSONObject's shared
 * valueToString; the text constructor parses with JSONObject's Tokener, which throws JSONException
 * on malformed input.
 */
package lib.common.model.json;

import java.util.ArrayList;
import java.util.List;

/**
 * JSON array in the org.json manner; toString() is compact.
 */
public class JSONArray
{
	private final List<Object> list = new ArrayList<Object>();

	public JSONArray()
	{
	}

	public JSONArray(String json)
	{
		new JSONObject.Tokener(json).read('[', this);
	}

	public int length()
	{
		return list.size();
	}

	/**
	 * A stored null counts as missing, so get throws for it just as for an out-of-range index.
	 */
	public Object get(int index)
	{
		Object v = opt(index);
		if (v == null)
		{
			throw new JSONException("JSONArray[" + index + "] not found.");
		}
		return v;
	}

	public JSONObject getJSONObject(int index)
	{
		Object v = get(index);
		if (v instanceof JSONObject)
		{
			return (JSONObject) v;
		}
		throw new JSONException("JSONArray[" + index + "] is not a JSONObject.");
	}

	public String getString(int index)
	{
		return get(index).toString();
	}

	/** null when missing or not an object. */
	public JSONObject optJSONObject(int index)
	{
		Object v = opt(index);
		return v instanceof JSONObject ? (JSONObject) v : null;
	}

	public JSONArray put(Object value)
	{
		list.add(value);
		return this;
	}

	/** Removes and returns the element, shifting the rest; null when out of range. */
	public Object remove(int index)
	{
		return opt(index) != null ? list.remove(index) : null;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder("[");
		for (Object v : list)
		{
			// A length above 1 means something follows the opening bracket, so a comma goes before
			// every element but the first.
			if (sb.length() > 1)
			{
				sb.append(',');
			}
			sb.append(JSONObject.valueToString(v));
		}
		return sb.append(']').toString();
	}

	/**
	 * Range-checked access: negative or too large indexes give null instead of an exception.
	 */
	private Object opt(int index)
	{
		return index >= 0 && index < list.size() ? list.get(index) : null;
	}
}
