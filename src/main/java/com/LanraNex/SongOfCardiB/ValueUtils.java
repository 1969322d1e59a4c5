/*
 * Null-tolerant helper for callers that compare values which may be absent.
 */
package com.LanraNex.SongOfCardiB;

public class ValueUtils
{
	/** Equality that takes nulls: two nulls are equal, a null and a value are not. */
	public static boolean areEqual(Object a, Object b)
	{
		// a == b covers two nulls and the same object; otherwise a's own equals decides the
		// result.
		return a == b || (a != null && a.equals(b));
	}
}
