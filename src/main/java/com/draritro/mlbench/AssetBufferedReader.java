package com.draritro.mlbench;

import com.google.common.io.CharStreams;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * A BufferedReader that can read a whole asset at once.
 */
public class AssetBufferedReader extends BufferedReader {
    public AssetBufferedReader(Reader in) {
        super(in);
    }

    /** Reads everything that is left and closes the reader. */
    public String readall() throws IOException {
        try {
            return CharStreams.toString(this);
        } finally {
            close();
        }
    }
}
