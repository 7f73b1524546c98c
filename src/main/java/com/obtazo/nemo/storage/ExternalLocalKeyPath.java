/*
 * A key path whose first segment is dropped and whose remainder is resolved under the external app
 * folder, so "cubie/temp/x" becomes temp/x there.
 */
package com.obtazo.nemo.storage;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

public class ExternalLocalKeyPath extends LocalKeyPath {

	public ExternalLocalKeyPath(String keyPath) {
		super(keyPath);
	}
	
	@Override
	public ExternalLocalKeyPath replaceBaseName(String string) {
		String keyPath = this.getKeyPath();
	    String ext = FilenameUtils.getExtension(keyPath);
	    String fullPath = FilenameUtils.getFullPath(keyPath);
	    // For example, "cubie/temp/a.png" with "b" gives "cubie/temp/b.png"; with no extension the
	    // result ends in a dot.
	    return new ExternalLocalKeyPath(fullPath + string + "." + ext);
	}

	public static ExternalLocalKeyPath createTempLocalKeyPath(String filename) {
		return new ExternalLocalKeyPath("cubie/temp/" + filename);
	}

	@Override
	public File toFile(NemoFileService nemoFileService) {
		return nemoFileService.getExternalKeyPathFile(this);
	}

}
