/*
 * The world one game is played in: the cities by id, the factions, the dice and the month.
 */
package unnamed;

public final class GameContext {
    /** Cities by id, slot 0 unused. */
    public General[] generals = new General[37];
    public Faction[] factions;
    public Dice random;
    /** 1 to 12. */
    public int month = 1;

    public GameContext(final long seed) {
        this.random = new Dice(seed);
        for(byte c = 0; c < 37; c++) {
            this.generals[c] = new General();
        }
    }
}
