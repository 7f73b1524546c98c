/*
 * Pairs a package name with the MIME type to share. Type.toIntent builds a bare intent of that
 * MIME type, which the matcher uses to ask the package manager which activities accept it.
 */
package com.obtazo.nemo.targetedintent;

import android.content.Intent;

public class TargetIntent {
	private final String packageName;
	private final Type type;

	public TargetIntent(String packageName, Type type) {
		this.packageName = packageName;
		this.type = type;
	}

	public enum Type {
		PLAIN_TEXT("text/plain"), IMAGE("image/*"), VIDEO("video/*");

		String typeString;

		Type(String typeString) {
			this.typeString = typeString;
		}

		public Intent toIntent(String action) {
			Intent intent = new Intent(action);
			intent.setType(typeString);
			return intent;
		}
	}

	public final String getPackageName() {
		return packageName;
	}

	public final Type getType() {
		return type;
	}

}
