package com.parse;

/** Reaches Parse's package-private reset, so that each test's application can initialize Parse anew. */
public final class ParseTestHelper {
	public static void destroy() {
		Parse.destroy();
	}
}
