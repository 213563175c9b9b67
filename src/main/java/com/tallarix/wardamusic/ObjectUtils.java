package com.tallarix.wardamusic;

final class ObjectUtils {

	private ObjectUtils() {
	}

	/**
	 * Null-safe: two nulls are equal, and a null never equals a value.
	 */
	static boolean equals(Object a, Object b) {
		return (a == null) ? (b == null) : a.equals(b);
	}

}
