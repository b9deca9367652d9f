package com.pelnenor.lang;

import com.sun.jna.Library;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Replaces the maker's class of the same name: library options and the mapping of native enum values.
 */
public final class NTypes {

	/**
	 * Converts objects to collection elements; only named by the collections.
	 */
	public interface TargetTransform {
	}

	public static final Map<String, Object> API_OPTIONS = Collections.<String, Object>singletonMap(
			Library.OPTION_STRING_ENCODING, "UTF-8");

	public static <E extends NEnum> Map<Integer, E> getEnumMap(Class<E> enumClass) {
		Map<Integer, E> map = new HashMap<Integer, E>();
		for (E constant : enumClass.getEnumConstants()) {
			map.put(constant.getValue(), constant);
		}
		return map;
	}

	public static <E> E getEnum(int value, Map<Integer, E> lookup) {
		E constant = lookup.get(value);
		if (constant == null) {
			throw new IllegalArgumentException("unknown enum value " + value);
		}
		return constant;
	}

	private NTypes() {
	}
}
