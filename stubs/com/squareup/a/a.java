// Stand-in for Otto's event bus (com.squareup.otto, ProGuard name com.squareup.a.a): the one
// shared instance, a.a, that AndromoApplication keeps. Nothing posts to it or subscribes, so it
// carries nothing and needs nothing from the platform.
package com.squareup.a;

public final class a {

	public static final a a = new a();

	private a() {
	}
}
