/*
 * Stand-in for the host program's file reference (not the real host): a reference to a local
 * file.
 */
package com.treestar.lib.file;

import java.io.File;

public class FJFileRef {

    private final File file;

    FJFileRef(File file) {
        this.file = file.getAbsoluteFile();
    }

    public File getLocalFile() {
        return file;
    }

    public String getLocalFilepath() {
        return file.getPath();
    }
}
