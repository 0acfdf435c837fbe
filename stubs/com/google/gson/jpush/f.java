// Stand-in for the JMessage IM SDK's bundled JSON library: maps the fields marked with annotations.a to and from JSON.
package com.google.gson.jpush;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class f {
	/** A new instance of type (no-arg constructor) with its marked fields read from json. */
	public Object a(String json, Class type) {
		try {
			JSONObject jo = new JSONObject(json);
			Constructor<?> ctor = type.getDeclaredConstructor();
			ctor.setAccessible(true);
			Object o = ctor.newInstance();
			for (Field fd : fields(type))
				if (jo.has(fd.getName()))
					fd.set(o, fd.getType() == long.class ? (Object) jo.getLong(fd.getName())
							: fd.getType() == int.class ? (Object) jo.getInt(fd.getName()) : jo.get(fd.getName()));
			return o;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The JSON text of o's marked fields. */
	public String a(Object o) {
		JSONObject jo = new JSONObject();
		try {
			for (Field fd : fields(o.getClass()))
				jo.put(fd.getName(), fd.get(o));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return jo.toString();
	}

	private static List<Field> fields(Class<?> type) {
		List<Field> list = new ArrayList<Field>();
		for (; type != null; type = type.getSuperclass())
			for (Field fd : type.getDeclaredFields())
				if (fd.isAnnotationPresent(com.google.gson.jpush.annotations.a.class)) {
					fd.setAccessible(true);
					list.add(fd);
				}
		return list;
	}
}
