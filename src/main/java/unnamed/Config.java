/*
 * Game-wide settings that the scenario loader fills in.
 */
package unnamed;

public final class Config {
    /** How many factions were loaded. */
    public static byte factionCount;
}
