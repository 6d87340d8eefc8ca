package com.draritro.mlbench;

/**
 * App settings.
 */
public class Config {
    /** The ranking server, set by the system property mlbench.server; this machine by default. */
    public static String getServerURL() {
        return System.getProperty("mlbench.server", "http://localhost:8080");
    }
}
