/*
 * A city with up to 10 officers.
 */
package unnamed;

public final class General {
    public byte id;
    public Officer[] officers = new Officer[10];
    public int troops;
    public byte flags;

    // AiPlayer
    public byte ownerId;
    public byte unitCount;
    public byte neighborCount;
    public byte[] neighborIds = new byte[10];
    public short grain;
    public short power;
    public int siege;
    public int spy;
    public byte loyalty;
    public short farming;
    public short commerce;
    public int population;
    public byte candidateCount;
    /** Slots 0 to candidateCount-1 are known, the rest are still to be found. */
    public Officer[] candidates = new Officer[10];
    public byte leaderId;
    public byte leaderType;

    // WarAi
    public byte factionId;
    public byte officerCount;
    public byte neighbourCount;
    public byte[] neighbours = new byte[10];
    public short attack;
    public short defense;
    public int unrest;
    public int wounded;
    public byte morale;
    public short firePower;
    public short waterPower;
    public int gold;
    public byte stratagemCount;
    /** City ids; slots 0 to stratagemCount-1 are known, the rest are still to be found. */
    public byte[] stratagems = new byte[10];
    public byte commanderId;
    public byte commanderTitle;
}
