package com.mobeta.android.dslv;

/**
 * <p>
 * This helper class defines constants for the permission names.
 * </p>
 */
public final class Manifest {
	/**
	 * Each value is a full permission name compared literally, so a change must be matched
	 * wherever the same name is declared.
	 */
	public static final class permission {
		/**
		 * <p>
		 * For Internal usage within our application, such as Activities etc.
		 * </p>
		 */
		public static final String INTERNAL_PERMISSION = "com.obtazo.nemo.android.INTERNAL_PERMISSION";

		/**
		 * <p>
		 * For Fortumo payment broadcast
		 * </p>
		 */
		public static final String PAYMENT_BROADCAST_PERMISSION = "com.obtazo.nemo.fortumo.PAYMENT_BROADCAST_PERMISSION";

		/**
		 * <p>
		 * For GCM
		 * </p>
		 */
		public static final String C2D_MESSAGE = "com.obtazo.nemo.permission.C2D_MESSAGE";
	}
}
