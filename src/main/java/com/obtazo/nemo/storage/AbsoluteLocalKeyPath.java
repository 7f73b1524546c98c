/*
 * Turns a path string that is already absolute into a File, ignoring any base directory the file
 * service could supply, and keeps that absolute form when the base name is swapped.
 */
package com.obtazo.nemo.storage;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

public class AbsoluteLocalKeyPath extends LocalKeyPath {

	/**
	 * The path exactly as passed to the constructor, kept apart from the superclass copy and used
	 * as-is by toFile.
	 */
	private final String absoluteKeyPath;

	public AbsoluteLocalKeyPath(String localKeyPath) {
		super(localKeyPath);
		this.absoluteKeyPath = localKeyPath;
	}

	@Override
	public LocalKeyPath replaceBaseName(String newBaseName) {
		String keyPath = getKeyPath();
		String ext = FilenameUtils.getExtension(keyPath);
		String fullPath = FilenameUtils.getFullPath(keyPath);
		// Keeps the directory part (with its trailing separator) and the extension, so
		// "/a/b/photo.jpg" with "thumb" becomes "/a/b/thumb.jpg", still absolute.
		return new AbsoluteLocalKeyPath(fullPath + newBaseName + "." + ext);
	}

	@Override
	public File toFile(NemoFileService nemoFileService) {
		return new File(absoluteKeyPath);
	}

}
