package com.draritro.mlbench;

/**
 * Made before a model result is sent; nothing in the app calls it further.
 */
public class RSAUtil {
}
