/*
 * Exposes one permission-name string constant inside a nested permission class.
 */
package com.alterio.lovedance.auditionmobile;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.alterio.lovedance.auditionmobile.permission.C2D_MESSAGE";
	}
}
