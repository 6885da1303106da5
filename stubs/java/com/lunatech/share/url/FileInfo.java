/*
 * Stand-in for the host editor's plug-in API: a file that the user chose.
 */
package com.lunatech.share.url;

import java.io.File;

public class FileInfo {
    private final File file;

    public FileInfo(File file) {
	this.file = file;
    }

    public String getSystemID() {
	return file.toURI().toString();
    }
}
