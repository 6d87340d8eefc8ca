package com.draritro.mlbench.tracking;

/**
 * Tracker of detected boxes; MainActivity only declares one.
 */
public class MultiBoxTracker {
}
