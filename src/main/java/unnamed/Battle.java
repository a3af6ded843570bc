/*
 * One ruler's side and the cities it held at the start of its turn.
 */
package unnamed;

public final class Battle {
    public byte id;
    // AiPlayer
    public byte ownerId;
    // WarAi
    public byte factionId;

    public General[] generals = new General[36];
    public byte generalCount;
}
