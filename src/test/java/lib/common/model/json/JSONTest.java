/*
 * Checks that JSONObject parsing handles escapes, long numbers and nesting, and that it writes
 * compact text which parses back the same. It also checks numeric-string conversion in `getInt`,
 * defaults from the opt getters, and that `getString` throws on a missing key.
 */
package lib.common.model.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

public class JSONTest
{
	@Test
	public void parsedTextIsWrittenBackCompactAndReadsTheSame()
	{
		String text = "{\"s\":\"q\\\"b\\\\t\\n\\u00e9\",\"i\":-7,\"l\":12345678901,\"d\":2.5,\"b\":true,\"n\":null,"
				+ "\"o\":{\"a\":[1,{\"x\":[]},\"y\"]}}";
		JSONObject jo = new JSONObject(text);
		assertEquals("q\"b\\t\n\u00e9", jo.getString("s"));
		assertEquals(-7, jo.getInt("i"));
		assertEquals(12345678901L, jo.getLong("l"));
		JSONArray a = jo.getJSONObject("o").getJSONArray("a");
		assertEquals("y", a.getString(2));
		assertEquals(0, a.getJSONObject(1).getJSONArray("x").length());
		String out = jo.toString();
		assertEquals(text.replace("\\u00e9", "\u00e9"), out);
		assertEquals(out, new JSONObject(out).toString());
	}

	@Test
	public void getIntConvertsNumericStringsOnly()
	{
		JSONObject jo = new JSONObject("{\"a\":\"42\",\"b\":\"x\"}");
		// The string "42" converts to 42, while "x" must throw JSONException.
		assertEquals(42, jo.getInt("a"));
		try
		{
			jo.getInt("b");
			fail();
		}
		catch (JSONException expected)
		{
		}
	}

	@Test
	public void optGettersGiveDefaultsForMissingKeys()
	{
		// Whitespace around the braces is accepted.
		JSONObject jo = new JSONObject(" { } ");
		assertEquals(0, jo.optInt("k"));
		assertEquals(0L, jo.optLong("k"));
		assertEquals("", jo.optString("k"));
		assertNull(jo.optJSONArray("k"));
	}

	@Test(expected = JSONException.class)
	public void getStringOnMissingKeyThrows()
	{
		new JSONObject().put("k", "v").getString("other");
	}
}
