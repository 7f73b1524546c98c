/*
 * A null-object key path with a null key string: it resolves to no file, and renaming returns the
 * shared instance.
 */
package com.obtazo.nemo.storage;

import java.io.File;

public class VoidLocalKeyPath extends LocalKeyPath {

	private VoidLocalKeyPath() {
		super(null);
	}

	public static final VoidLocalKeyPath INSTANCE = new VoidLocalKeyPath();

	@Override
	public LocalKeyPath replaceBaseName(String newBasename) {
		return INSTANCE;
	}

	@Override
	public File toFile(NemoFileService nemoFileService) {
		return null;
	}

}
