/*
 * A mutable slot for one ad's adapter; null until a load fills it.
 */
package com;

/** Holds the adapter of a loaded ad. */
public class AdContainer {
    public AdAdapter adapter;
}
