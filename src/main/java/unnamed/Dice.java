/*
 * The game's seeded random source. Both rolls are never negative, so roll % n is a valid index.
 */
package unnamed;

import java.util.Random;

public class Dice {
    private final Random random;

    public Dice(final long seed) {
        this.random = new Random(seed);
    }

    /** A non-negative roll (AiPlayer). */
    public int nextInt() {
        return this.random.nextInt() >>> 1;
    }

    /** A non-negative roll (WarAi). */
    public int next() {
        return this.nextInt();
    }
}
