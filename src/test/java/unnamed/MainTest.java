/*
 * Runs Main.main with standard output captured and checks what it prints. With no arguments it
 * plays the bundled scenario for twelve months, and the world text at the end loads again with
 * Scenario. With a scenario file and extra arguments it prints one line per played month before
 * the world. A scenario line with an unknown field fails with an IllegalArgumentException naming
 * the line.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

/** The start: Main on the bundled scenario and on a given file, and a scenario with a bad line. */
public class MainTest {
    /**
     * Swaps System.out for a UTF-8 buffer and restores it in finally, so a throwing main still
     * gives later tests the real console.
     */
    private static String run(final String... args) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            Main.main(args);
        }
        finally {
            System.setOut(out);
        }

        return printed.toString(StandardCharsets.UTF_8);
    }

    @Test
    public void bundledRunPlaysTwelveMonthsAndPrintsAWorldThatLoadsAgain() throws Exception {
        String output = run();
        assertTrue(output.contains("month 12 AiPlayer 1:"));
        assertTrue(output.contains("month 12 WarAi 4:"));
        // Everything from the first officer line on is the printed world. Parsing it again proves
        // it is valid scenario input.
        String world = output.substring(output.indexOf("officer "));
        General[] city = new Scenario(new StringReader(world), 1).context.generals;
        // The unowned cities between the sides were taken
        assertNotEquals(0, city[3].ownerId);
        assertNotEquals(0, city[13].factionId);
    }

    @Test
    public void givenFilePlaysTheGivenRounds() throws Exception {
        Path file = Files.createTempFile("scenario", ".txt");
        Files.writeString(file, """
                officer id=1 attack=90 defense=50 health=100 soldiers=1000
                general id=1 ownerId=1 unitCount=1 officers=1 troops=1000 neighborCount=1 neighborIds=2
                battle id=1 ownerId=1
                faction battleId=1 faction=1 ai=AiPlayer
                """);
        String output = run(file.toString(), "2", "7");
        Files.delete(file);
        // The argument 2 matches the two month lines printed before the world starts.
        assertTrue(output.startsWith("month 1 AiPlayer 1: city 1=1000\nmonth 2 AiPlayer 1: city 1=1000\nofficer id=1"));
    }

    @Test
    public void misspeltFieldStopsTheLoadNamingTheLine() {
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> new Scenario(new StringReader("# officers\nofficer id=1 atack=90\n"), 1));
        assertEquals("line 2: unknown field atack: officer id=1 atack=90", e.getMessage());
    }
}
