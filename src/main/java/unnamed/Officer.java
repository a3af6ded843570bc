/*
 * An officer serving in a city, or waiting as a candidate.
 */
package unnamed;

public final class Officer {
    public byte id;
    public short soldiers;
    public byte health;

    // AiPlayer
    public byte attack;
    public byte defense;
    public byte skill;
    public byte type;
    public short capacity;
    public short troops;

    // WarAi
    public byte ability;
    public byte morale;
    public byte power;
    public byte maxHealth;
    public byte title;
}
