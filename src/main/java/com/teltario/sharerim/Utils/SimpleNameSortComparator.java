/*
 * Sorts HashMaps by their "simpleName" String with String.compareTo, so uppercase letters come
 * before lowercase ones, the same order SimpleNameComparator gives. A missing key throws
 * NullPointerException.
 */
package com.teltario.sharerim.Utils;

import java.util.Comparator;
import java.util.HashMap;

final class SimpleNameSortComparator implements Comparator {
	@Override
	public final int compare(final Object obj1, final Object obj2) {
		final HashMap map1 = (HashMap) obj1, map2 = (HashMap) obj2;
		final String SimpleName1 = (String) map1.get("simpleName");
		final String SimpleName2 = (String) map2.get("simpleName");
		return SimpleName1.compareTo(SimpleName2);
	}
}
