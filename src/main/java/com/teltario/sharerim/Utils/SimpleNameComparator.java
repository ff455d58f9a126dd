/*
 * Orders HashMaps by the String stored under "simpleName", in case-sensitive String.compareTo
 * order. A missing key throws NullPointerException, and a non-map argument throws
 * ClassCastException.
 */
package com.teltario.sharerim.Utils;

import java.util.Comparator;
import java.util.HashMap;

final class SimpleNameComparator implements Comparator {
    @Override
	public final int compare(final Object obj1, final Object obj2) {
		final HashMap map1 = (HashMap) obj1, map2 = (HashMap) obj2;
		final String some1 = (String) map1.get("simpleName"), some2 = (String) map2.get("simpleName");
		return some1.compareTo(some2);
	}
}
