/*
 * Test helper: loads a scenario from text with every dice roll fixed to one value, and plays the
 * first faction's turn as Main does.
 */
package unnamed;

import java.io.IOException;
import java.io.StringReader;

final class Worlds {
    private Worlds() {
    }

    static Scenario load(final int roll, final String text) throws IOException {
        Scenario scenario = new Scenario(new StringReader(text), 1);
        scenario.context.random = new Dice(1) {
            @Override
            public int nextInt() {
                return roll;
            }
        };
        return scenario;
    }

    static General[] play(final Scenario scenario) {
        Object ai = scenario.ais.get(0);
        Faction faction = scenario.context.factions[0];
        if(ai instanceof AiPlayer) {
            ((AiPlayer) ai).update(faction.faction);
        }
        else {
            ((WarAi) ai).takeTurn(faction.leader);
        }

        return scenario.context.generals;
    }

    static General[] play(final int roll, final String text) throws IOException {
        return play(load(roll, text));
    }
}
