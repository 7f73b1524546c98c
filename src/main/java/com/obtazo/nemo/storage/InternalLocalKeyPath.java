/*
 * A key path resolved as a relative path under the app's internal files directory; renaming keeps
 * the directory and the extension, as the external variant does.
 */
package com.obtazo.nemo.storage;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

public class InternalLocalKeyPath extends LocalKeyPath {

	public InternalLocalKeyPath(String keyPath) {
		super(keyPath);
	}

	@Override
	public InternalLocalKeyPath replaceBaseName(String string) {
		String keyPath = this.getKeyPath();
	    String ext = FilenameUtils.getExtension(keyPath);
	    String fullPath = FilenameUtils.getFullPath(keyPath);
	    return new InternalLocalKeyPath(fullPath + string + "." + ext);
	}

	@Override
	public File toFile(NemoFileService nemoFileService) {
		return nemoFileService.getInternalKeyPathFile(this);
	}

}
