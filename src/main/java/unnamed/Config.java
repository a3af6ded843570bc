/*
 * Game-wide settings that the scenario loader fills in.
 */
package unnamed;

public final class Config {
    /** How many factions were loaded (AiPlayer). */
    public static byte count;

    /** How many factions were loaded (WarAi). */
    public static byte factionCount;
}
