/*
 * Plays a scenario: java -jar target/unnamed.jar [scenario file] [rounds] [seed]. Each round every
 * faction's AI plays its side and one line per faction shows the cities it holds with their
 * troops. At the end the world is printed in the scenario format.
 */
package unnamed;

import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

public final class Main {
    public static void main(final String[] args) throws Exception {
        Reader reader = args.length > 0 ? new FileReader(args[0], StandardCharsets.UTF_8)
                : new InputStreamReader(Main.class.getResourceAsStream("scenario.txt"), StandardCharsets.UTF_8);
        int rounds = args.length > 1 ? Integer.parseInt(args[1]) : 12;
        long seed = args.length > 2 ? Long.parseLong(args[2]) : 1;
        Scenario scenario;
        // The try closes the reader once the scenario is loaded; only the IllegalArgumentException
        // raised for a bad line becomes a printed message and exit status 1.
        try(Reader input = reader) {
            scenario = new Scenario(input, seed);
        }
        catch(final IllegalArgumentException e) {
            System.err.println(e.getMessage());
            System.exit(1);
            // The return lets the compiler treat scenario as assigned below, as it cannot tell
            // that exit never returns.
            return;
        }

        GameContext context = scenario.context;
        for(int round = 0; round < rounds; round++) {
            // Index f picks the same faction in ais and context.factions, since Scenario adds to
            // both for each faction line.
            for(int f = 0; f < scenario.ais.size(); f++) {
                Object ai = scenario.ais.get(f);
                Faction faction = context.factions[f];
                byte owner;
                if(ai instanceof AiPlayer) {
                    ((AiPlayer) ai).update(faction.faction);
                    owner = faction.faction.ownerId;
                }
                else {
                    ((WarAi) ai).takeTurn(faction.leader);
                    owner = faction.leader.factionId;
                }

                StringBuilder line = new StringBuilder("month " + context.month + " " + ai.getClass().getSimpleName() + " " + owner + ":");
                for(byte c = 1; c < 37; c++) {
                    General general = context.generals[c];
                    // Each AI kind keeps the owner in its own field, so cities are matched by
                    // ownerId for AiPlayer and by factionId for WarAi.
                    if((ai instanceof AiPlayer ? general.ownerId : general.factionId) == owner) {
                        line.append(" city ").append(c).append('=').append(general.troops);
                    }
                }

                System.out.println(line);
            }

            // The month runs 1 to 12 and wraps: 12 % 12 + 1 gives 1, and 5 gives 6.
            context.month = context.month % 12 + 1;
        }

        scenario.write(System.out);
    }
}
