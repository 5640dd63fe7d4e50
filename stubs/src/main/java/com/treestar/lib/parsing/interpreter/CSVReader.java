/*
 * Stand-in for the host program's CSV reader (not the real host): the host ships opencsv's reader
 * under its own name.
 */
package com.treestar.lib.parsing.interpreter;

import java.io.Reader;

public class CSVReader extends au.com.bytecode.opencsv.CSVReader {

    public CSVReader(Reader reader) {
        super(reader);
    }

    public CSVReader(Reader reader, char separator) {
        super(reader, separator);
    }
}
