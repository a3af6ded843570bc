/*
 * Runs one WarAi turn per scenario through Worlds.play, which calls takeTurn with the first
 * faction's leader, and checks the cities by id. The scenarios follow AiPlayerTest's, using
 * WarAi's own fields: ability and morale for officers, attack and defense as city stocks, and
 * officerCount and neighbours for cities. RULER ends in an escaped space, so fields a test appends
 * stay on city 12's line. ENEMY already includes SIDE.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Each job of WarAi through takeTurn(), as Main plays a side. Side 3 plays city 12 (and city 11
 * behind it); the dice always roll the given value, which picks runOneTurn's side action.
 */
public class WarAiTest {
    /** City 13, next to city 12, belongs to side 4, whose one officer is too weak to threaten. */
    private static final String ENEMY = """
            officer id=4 ability=80 morale=80 soldiers=1
            general id=13 factionId=4 officerCount=1 officers=4 troops=1 neighbourCount=1 neighbours=12
            """ + WarAiTest.SIDE;

    private static final String SIDE = """
            battle id=3 factionId=3
            faction id=3 leader=3 ai=WarAi
            """;

    /** Officer 3, the ruler, alone in city 12 with 1000 soldiers; the city's fields follow. */
    private static final String RULER = """
            officer id=3 ability=90 morale=75 power=50 soldiers=1000 health=90 maxHealth=100
            general id=12 factionId=3 officerCount=1 officers=3 troops=1000 neighbourCount=1 neighbours=13\s""";

    @Test
    public void attackTakesTheCity() throws Exception {
        General[] city = Worlds.play(0, """
                officer id=3 ability=90 morale=50 soldiers=1000
                officer id=21 ability=60 morale=50 soldiers=1000
                officer id=22 ability=70 morale=50 soldiers=1000
                general id=12 factionId=3 officerCount=3 officers=3,21,22 troops=3000 defense=900 neighbourCount=1 neighbours=13
                """ + ENEMY);
        // Only the ruler, officer 3, moves, with its 1000 soldiers, and it commands city 13.
        assertEquals(3, city[13].factionId);
        assertEquals(1, city[13].officerCount);
        assertEquals(3, city[13].commanderId);
        assertEquals(1000, city[13].troops);
        // City 12 keeps officers 21 and 22 with 2000 troops. Command passes to 22, the higher
        // ability.
        assertEquals(2, city[12].officerCount);
        assertEquals(22, city[12].commanderId);
        assertEquals(2000, city[12].troops);
    }

    @Test
    public void attackThatFailsSendsTheOfficersHomeWithoutSoldiers() throws Exception {
        General[] city = Worlds.play(0, """
                officer id=3 ability=90 morale=50 soldiers=100
                officer id=21 ability=60 morale=50 soldiers=100
                officer id=22 ability=70 morale=50 soldiers=5000
                officer id=4 ability=80 morale=80 soldiers=3000
                general id=12 factionId=3 officerCount=3 officers=3,21,22 troops=5200 defense=1000 neighbourCount=1 neighbours=13
                general id=13 factionId=4 officerCount=1 officers=4 troops=3000 neighbourCount=1 neighbours=12
                """ + SIDE);
        // The enemy keeps city 13. Troops fall from 5200 to 5000 while officer 22's 5000 soldiers
        // stay. Officer 3 comes back second in the list with no soldiers.
        assertEquals(4, city[13].factionId);
        assertEquals(3, city[12].officerCount);
        assertEquals(5000, city[12].troops);
        assertEquals(3, city[12].officers[1].id);
        assertEquals(0, city[12].officers[1].soldiers);
    }

    @Test
    public void buysTroopsWithAttack() throws Exception {
        General[] city = Worlds.play(0, """
                officer id=3 ability=90 morale=50 soldiers=1000
                officer id=21 ability=60 morale=50
                general id=12 factionId=3 officerCount=2 officers=3,21 troops=1000 attack=150 neighbourCount=1 neighbours=13
                """ + ENEMY);
        // 100 of the 150 attack buys 500 troops, 1000 to 1500. All 500 go to officer 21, who had
        // none.
        assertEquals(1500, city[12].troops);
        assertEquals(50, city[12].attack);
        assertEquals(500, city[12].officers[1].soldiers);
    }

    @Test
    public void movesOfficersFromTheReserve() throws Exception {
        General[] city = Worlds.play(0, """
                officer id=3 ability=90 morale=50 soldiers=1000
                officer id=24 ability=60 morale=50 soldiers=100
                officer id=25 ability=60 morale=50 soldiers=200
                officer id=26 ability=60 morale=50 soldiers=300
                general id=11 factionId=3 officerCount=3 officers=24,25,26 troops=600 neighbourCount=1 neighbours=12
                general id=12 factionId=3 officerCount=1 officers=3 troops=1000 neighbourCount=2 neighbours=11,13
                """ + ENEMY);
        // Officers 25 and 26 move with 500 soldiers. Officer 24, with 100, stays as city 11's only
        // officer.
        assertEquals(3, city[12].officerCount);
        assertEquals(1500, city[12].troops);
        assertEquals(1, city[11].officerCount);
        assertEquals(100, city[11].troops);
    }

    @Test
    public void healsAnOfficerForAttack() throws Exception {
        General city = Worlds.play(0, RULER.replace("health=90", "health=30") + "flags=4 attack=100\n" + ENEMY)[12];
        // Officer 3 is healed from 30 to its maxHealth of 100, using all 100 attack.
        assertEquals(100, city.officers[0].health);
        assertEquals(0, city.attack);
    }

    @Test
    public void raisesALowAbilityWithTheWounded() throws Exception {
        General city = Worlds.play(0, RULER.replace("ability=90", "ability=30") + "wounded=1\n" + ENEMY)[12];
        // The wounded point raises officer 3's ability by 10, from 30 to 40.
        assertEquals(40, city.officers[0].ability);
        assertEquals(0, city.wounded);
    }

    @Test
    public void shipsAttackAndDefenseFromAFriendlyNeighbour() throws Exception {
        General[] city = Worlds.play(0, """
                officer id=24 ability=90 morale=50 soldiers=1000
                general id=11 factionId=3 officerCount=1 officers=24 troops=1000 attack=400 defense=1000 neighbourCount=1 neighbours=12
                """ + RULER.replace("neighbourCount=1 neighbours=13", "neighbourCount=2 neighbours=11,13") + "defense=100\n" + ENEMY);
        // City 11 gives half its attack (400 to 200) and half its defense (1000 to 500). City 12
        // rises from 100 to 600 defense.
        assertEquals(200, city[12].attack);
        assertEquals(600, city[12].defense);
        assertEquals(200, city[11].attack);
        assertEquals(500, city[11].defense);
    }

    @Test
    public void disengageShiftsAttackAndDefenseOrStrikesAnOfficer() throws Exception {
        General toAttack = Worlds.play(0, RULER + "flags=8 attack=60 defense=600\n" + ENEMY)[12];
        // 200 defense becomes 150 attack: 600 to 400 and 60 to 210.
        assertEquals(210, toAttack.attack);
        assertEquals(400, toAttack.defense);
        General toDefense = Worlds.play(0, RULER + "flags=8 attack=600 defense=100\n" + ENEMY)[12];
        // 200 attack becomes 266 defense: 600 to 400 and 100 to 366.
        assertEquals(400, toDefense.attack);
        assertEquals(366, toDefense.defense);
        General struck = Worlds.play(0, RULER.replace("morale=75", "morale=60") + "flags=2 attack=100\n" + ENEMY)[12];
        // With flags 2, 50 attack raises officer 3's morale by 10, from 60 to 70.
        assertEquals(70, struck.officers[0].morale);
        assertEquals(50, struck.attack);
    }

    @Test
    public void strategicAttackWinsOverOrWeakensTheWeakestEnemyOfficer() throws Exception {
        General[] won = Worlds.play(40, RULER + "\nofficer id=31 ability=10\ngeneral id=14 officerCount=1 officers=31\n" + ENEMY);
        // Roll 40: officer 31 at ability 10 joins city 12 as its second officer with ability 75,
        // and city 14 is left empty.
        assertEquals(2, won[12].officerCount);
        assertEquals(75, won[12].officers[1].ability);
        assertEquals(0, won[14].officerCount);
        General[] weakened = Worlds.play(40, RULER + "\nofficer id=31 ability=50\ngeneral id=14 officerCount=1 officers=31\n" + ENEMY);
        // At ability 50 officer 31 stays, and its ability falls by 7 to 43.
        assertEquals(43, weakened[14].officers[0].ability);
    }

    @Test
    public void issueCommandUsesAStratagemOrLooksForOne() throws Exception {
        String enemy = """
                officer id=31 ability=20
                officer id=32 ability=80
                general id=14 factionId=4 officerCount=2 officers=32,31
                """;
        General[] won = Worlds.play(120, RULER + "stratagemCount=1 stratagems=14\n" + enemy + ENEMY);
        // With one stratagem aimed at city 14, its weaker officer, 31, is won over with ability
        // 75, and officer 32 stays.
        assertEquals(31, won[12].officers[1].id);
        assertEquals(75, won[12].officers[1].ability);
        assertEquals(1, won[14].officerCount);
        // Without a stratagemCount field, the turn ends with the count at 1 instead of using a
        // stratagem.
        assertEquals(1, Worlds.play(120, RULER + "stratagems=14\n" + enemy + ENEMY)[12].stratagemCount);
    }

    @Test
    public void defenseCommandRecoversMoraleOrRaisesFireWaterOrGold() throws Exception {
        General recovered = this.command(220, 1, 50);
        // Roll 220 with city morale 50 raises morale by 7 for 50 attack. At morale 80, roll 221
        // gives fire power 7 in month 1 and water power 7 in month 5, and roll 220 leaves gold at
        // 750.
        assertEquals(57, recovered.morale);
        assertEquals(50, recovered.attack);
        assertEquals(7, this.command(221, 1, 80).firePower);
        assertEquals(7, this.command(221, 5, 80).waterPower);
        assertEquals(750, this.command(220, 1, 80).gold);
    }

    /**
     * Loads without playing so the month can be set before the turn. The morale field is appended
     * to city 12's line.
     */
    private General command(final int roll, final int month, final int morale) throws Exception {
        Scenario scenario = Worlds.load(roll, RULER + "attack=100 morale=" + morale + "\n" + ENEMY);
        scenario.context.month = month;
        return Worlds.play(scenario)[12];
    }
}
