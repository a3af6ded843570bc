/*
 * One computer player and the side it plays.
 */
package unnamed;

public final class Faction {
    // AiPlayer
    public byte battleId;
    public Battle faction;

    // WarAi
    public byte id;
    public Battle leader;
}
