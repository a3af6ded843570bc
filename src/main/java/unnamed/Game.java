/*
 * WarAi's static view of the game being played; Ai.playTurn points it at its context.
 */
package unnamed;

public final class Game {
    public static General[] generals;
    public static Faction[] factions;
    public static Dice random;
    public static int turn;
}
