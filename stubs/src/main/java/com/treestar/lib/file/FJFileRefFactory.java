/*
 * Stand-in for the host program's file reference factory (not the real host): makes a reference
 * to a local file from its path.
 */
package com.treestar.lib.file;

import java.io.File;

public class FJFileRefFactory {

    public static FJFileRef make(String path) {
        return new FJFileRef(new File(path));
    }
}
