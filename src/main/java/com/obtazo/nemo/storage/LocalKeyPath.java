/*
 * A value type wrapping a key string; subclasses decide which storage root it resolves against,
 * through NemoFileService.
 */
package com.obtazo.nemo.storage;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

public abstract class LocalKeyPath {
	private final String keyPath;
	
	abstract public File toFile(NemoFileService nemoFileService);
	abstract public LocalKeyPath replaceBaseName(String newBasename);
	
	public LocalKeyPath(String keyPath) {
		this.keyPath = keyPath;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// The classes must match exactly, so an internal and an external path with the same string
		// are never equal.
		if (getClass() != obj.getClass())
			return false;
		LocalKeyPath other = (LocalKeyPath) obj;
		if (keyPath == null) {
			if (other.keyPath != null)
				return false;
		} else if (!keyPath.equals(other.keyPath))
			return false;
		return true;
	}

	public String getBaseName() {
		return FilenameUtils.getBaseName(keyPath);
	}

	public String getKeyPath() {
		return keyPath;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Consistent with equals: the result is 31 plus the string's hash, or 31 when the string
		// is null.
		result = prime * result + ((keyPath == null) ? 0 : keyPath.hashCode());
		return result;
	}

}
