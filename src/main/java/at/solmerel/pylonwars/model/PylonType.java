/*
 * Two kinds of pylon; only outposts get beacon particles.
 */
package at.solmerel.pylonwars.model;

public enum PylonType {
    MAIN,
    OUTPOST
}
