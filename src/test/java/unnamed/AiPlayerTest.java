/*
 * Runs one AiPlayer turn per scenario through Worlds.play and checks the returned city array, read
 * by city id. Each test builds a small world where one job applies: an attack, a threatened city,
 * spare grain, a short officer, a wounded officer, a rich neighbour or a reserve. When none of
 * these applies, the fixed roll passed to Worlds.play picks the side action instead. The ENEMY or
 * SIDE text goes last so that every scenario ends with the battle and faction lines that give
 * Worlds.play its AI and faction.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Each job of AiPlayer through update(), as Main plays a side. Side 1 plays city 2 (and city 1
 * behind it); the dice always roll the given value, which picks randomAction's side action.
 */
public class AiPlayerTest {
    /** City 3, next to city 2, belongs to side 2, whose one officer is too weak to threaten. */
    private static final String ENEMY = """
            officer id=2 attack=1 defense=1 health=100 soldiers=1
            general id=3 ownerId=2 unitCount=1 officers=2 troops=1 neighborCount=1 neighborIds=2
            battle id=1 ownerId=1
            faction battleId=1 faction=1 ai=AiPlayer
            """;

    /**
     * Only the battle and faction lines, for tests that write their own enemy cities. Worlds.play
     * takes its AI and faction from the first entries these lines produce.
     */
    private static final String SIDE = """
            battle id=1 ownerId=1
            faction battleId=1 faction=1 ai=AiPlayer
            """;

    @Test
    public void attackTakesTheCityWithOnlyTheOfficersSent() throws Exception {
        // No defenders: reinforce sends attacker 1, then others, and counts only those it takes
        General[] city = Worlds.play(0, """
                officer id=1 attack=90 defense=50 health=90 soldiers=1000
                officer id=5 attack=85 defense=50 health=90 soldiers=1000
                officer id=6 attack=60 defense=60 health=90 soldiers=1000
                officer id=7 attack=50 defense=50 health=90 soldiers=1000
                officer id=2 attack=10 defense=10 health=90 soldiers=100
                general id=2 ownerId=1 unitCount=4 officers=1,5,6,7 troops=4000 power=800 neighborCount=2 neighborIds=3,4
                general id=3 neighborCount=2 neighborIds=2,4
                general id=4 ownerId=2 unitCount=1 officers=2 troops=100 neighborCount=2 neighborIds=2,3
                """ + SIDE);
        // Three of the four officers moved: 1, 6 and 7, at 1000 soldiers each. So city 3 is
        // counted at 3000 troops, not the 4000 of the whole home city, and it is led by officer 1.
        assertEquals(1, city[3].ownerId);
        assertEquals(3, city[3].unitCount);
        assertEquals(1, city[3].leaderId);
        assertEquals(3000, city[3].troops);
        // Officer 5 is the only one left at home, now first in the list, so unitCount falls from 4
        // to 1.
        assertEquals(5, city[2].officers[0].id);
        assertEquals(1, city[2].unitCount);
    }

    @Test
    public void attackThatFailsSendsTheOfficersHomeWithoutSoldiers() throws Exception {
        General[] city = Worlds.play(0, """
                officer id=1 attack=90 defense=50 health=90 soldiers=1000
                officer id=5 attack=70 defense=30 health=90 soldiers=5000
                officer id=2 attack=50 defense=50 health=90 soldiers=2000
                general id=2 ownerId=1 unitCount=2 officers=1,5 troops=6000 power=1200 neighborCount=1 neighborIds=3
                general id=3 ownerId=2 unitCount=1 officers=2 troops=2000 neighborCount=1 neighborIds=2
                """ + SIDE);
        // The enemy keeps city 3. Officer 1 comes back with none of its 1000 soldiers and is now
        // listed second, after officer 5. Home troops fall from 6000 to 5000 while officer 5's
        // soldiers stay.
        assertEquals(2, city[3].ownerId);
        assertEquals(2, city[2].unitCount);
        assertEquals(1, city[2].officers[1].id);
        assertEquals(0, city[2].officers[1].soldiers);
        assertEquals(5000, city[2].troops);
    }

    @Test
    public void buysTroopsWithGrain() throws Exception {
        General[] city = Worlds.play(0, """
                officer id=1 attack=90 defense=50 health=100 soldiers=1000
                officer id=5 attack=60 defense=50 health=100 soldiers=500
                general id=2 ownerId=1 unitCount=2 officers=1,5 troops=1500 grain=100 neighborCount=1 neighborIds=3
                """ + ENEMY);
        // All 100 grain becomes 500 troops, taking the city from 1500 to 2000. The whole 500 goes
        // to officer 5, the one with fewer soldiers, so officer 1 keeps its 1000.
        assertEquals(2000, city[2].troops);
        assertEquals(0, city[2].grain);
        assertEquals(1000, city[2].officers[1].soldiers);
    }

    @Test
    public void movesOfficersToTheThreatenedCityAndKeepsTheChosenOne() throws Exception {
        // Others 5 and 7 and attacker 6: the weakest healthy other, officer 5, stays behind
        General[] city = Worlds.play(0, """
                officer id=1 attack=10 defense=10 health=100 soldiers=100
                officer id=5 attack=50 defense=50 health=80 soldiers=100
                officer id=6 attack=90 defense=50 health=100 soldiers=100
                officer id=7 attack=60 defense=60 health=90 soldiers=100
                officer id=2 attack=90 defense=50 health=100 soldiers=1000
                general id=1 ownerId=1 unitCount=3 officers=5,6,7 troops=300 neighborCount=1 neighborIds=2
                general id=2 ownerId=1 unitCount=1 officers=1 troops=100 neighborCount=2 neighborIds=1,3
                general id=3 ownerId=2 unitCount=1 officers=2 neighborCount=1 neighborIds=2
                """ + SIDE);
        // Two of city 1's three officers go to city 2, so it grows from 1 to 3 while city 1 keeps
        // one officer.
        assertEquals(3, city[2].unitCount);
        assertEquals(1, city[1].unitCount);
        assertEquals(5, city[1].officers[0].id);
        // City 1, a front city under no threat, is the source of city 2, and with the threat
        // as budget it sends its second attacker, 22
        String front = """
                officer id=21 attack=90 defense=50 health=100 soldiers=1000
                officer id=22 attack=85 defense=50 health=100 soldiers=1000
                officer id=1 attack=10 defense=10 health=100 soldiers=100
                officer id=2 attack=1 defense=1 health=100 soldiers=1
                officer id=4 attack=50 defense=1 health=100 soldiers=1000
                general id=1 ownerId=1 unitCount=2 officers=21,22 troops=2000 neighborCount=2 neighborIds=2,3
                general id=2 ownerId=1 unitCount=1 officers=1 troops=100 neighborCount=2 neighborIds=1,5
                general id=3 ownerId=2 unitCount=1 officers=2 neighborCount=1 neighborIds=1
                general id=5 ownerId=2 unitCount=1 officers=4 neighborCount=1 neighborIds=2
                """ + SIDE;
        // City 4 is under a greater threat but has no source: it neither takes city 2's nor
        // cancels its budget
        city = Worlds.play(0, front + """
                officer id=3 attack=10 defense=10 health=100 soldiers=100
                officer id=6 attack=60 defense=1 health=100 soldiers=1000
                general id=4 ownerId=1 unitCount=1 officers=3 troops=100 neighborCount=1 neighborIds=6
                general id=6 ownerId=2 unitCount=1 officers=6 neighborCount=1 neighborIds=4
                """);
        // City 4 keeps its single officer. City 2 gains exactly one officer, 22, placed after its
        // own officer 1, while 21 stays in city 1.
        assertEquals(1, city[4].unitCount);
        assertEquals(2, city[2].unitCount);
        assertEquals(22, city[2].officers[1].id);
        // A threat of 40 is still a budget, not a number of officers
        city = Worlds.play(0, front.replace("attack=50 defense=1 health=100 soldiers=1000", "attack=1 defense=1 health=100 soldiers=1190"));
        // Even with the threatening officer cut to attack 1, the same single officer, 22, is sent.
        assertEquals(22, city[2].officers[1].id);
    }

    @Test
    public void replenishesAnOfficerForGrain() throws Exception {
        General[] city = Worlds.play(0, """
                officer id=1 attack=90 defense=50 health=100 soldiers=1000 capacity=100 troops=50
                officer id=5 attack=60 defense=50 health=100 soldiers=1000 capacity=100 troops=50
                general id=2 ownerId=1 unitCount=2 officers=1,5 troops=2000 grain=100 flags=4 neighborCount=1 neighborIds=3
                """ + ENEMY);
        // Only officer 1 is filled, from 50 to its capacity of 100. Officer 5 is just as short but
        // stays at 50, and the 100 grain is used up.
        assertEquals(100, city[2].officers[0].troops);
        assertEquals(50, city[2].officers[1].troops);
        assertEquals(0, city[2].grain);
    }

    @Test
    public void rewardsAWoundedOfficerWithASpy() throws Exception {
        General[] city = Worlds.play(0, """
                officer id=1 attack=90 defense=50 health=30 soldiers=1000
                officer id=5 attack=50 defense=50 health=60 soldiers=1000
                general id=2 ownerId=1 unitCount=2 officers=1,5 troops=2000 spy=1 neighborCount=1 neighborIds=3
                """ + ENEMY);
        // The one spy raises officer 1, at 30 the more wounded, by 10 to 40. Officer 5 stays at 60
        // and the spy count drops to 0.
        assertEquals(40, city[2].officers[0].health);
        assertEquals(60, city[2].officers[1].health);
        assertEquals(0, city[2].spy);
    }

    @Test
    public void shipsSuppliesFromAFriendlyNeighbour() throws Exception {
        General[] city = Worlds.play(0, """
                officer id=1 attack=90 defense=50 health=100 soldiers=1000
                officer id=5 attack=50 defense=50 health=100 soldiers=1000
                general id=1 ownerId=1 unitCount=1 officers=5 troops=1000 grain=400 power=1000 neighborCount=1 neighborIds=2
                general id=2 ownerId=1 unitCount=1 officers=1 troops=1000 power=100 neighborCount=2 neighborIds=1,3
                """ + ENEMY);
        // City 1 gives half its grain (400 to 200) and half its power (1000 to 500). City 2 ends
        // with 200 grain and rises from 100 to 600 power.
        assertEquals(200, city[2].grain);
        assertEquals(600, city[2].power);
        assertEquals(200, city[1].grain);
        assertEquals(500, city[1].power);
    }

    @Test
    public void attackWeakestSendsAReserveToTheFront() throws Exception {
        General[] city = Worlds.play(0, """
                officer id=1 attack=90 defense=50 health=100 soldiers=1000
                officer id=5 attack=50 defense=50 health=100 soldiers=100
                officer id=6 attack=50 defense=50 health=100 soldiers=100
                officer id=7 attack=50 defense=50 health=100 soldiers=100
                general id=1 ownerId=1 unitCount=3 officers=5,6,7 troops=300 neighborCount=1 neighborIds=2
                general id=2 ownerId=1 unitCount=1 officers=1 troops=1000 neighborCount=2 neighborIds=1,3
                """ + ENEMY);
        // Two of the three reserve officers in city 1 move up to the front city 2, leaving one
        // behind.
        assertEquals(3, city[2].unitCount);
        assertEquals(1, city[1].unitCount);
        // Reserve 1, rich in grain, ships a third of it to city 2 once, though reserve 4 follows
        city = Worlds.play(0, """
                officer id=1 attack=90 defense=50 health=100 soldiers=1000
                officer id=5 attack=50 defense=50 health=100 soldiers=100
                officer id=6 attack=50 defense=50 health=100 soldiers=100
                general id=1 ownerId=1 unitCount=1 officers=5 troops=100 grain=5000 neighborCount=1 neighborIds=2
                general id=2 ownerId=1 unitCount=1 officers=1 troops=1000 grain=2000 power=2000 neighborCount=3 neighborIds=1,3,4
                general id=4 ownerId=1 unitCount=1 officers=6 troops=100 neighborCount=1 neighborIds=2
                """ + ENEMY);
        // One third of reserve 1's 5000 grain, 1666 by integer division, moves once. That leaves
        // 3334 and lifts city 2 from 2000 to 3666. Reserve 4 sends nothing here.
        assertEquals(3334, city[1].grain);
        assertEquals(3666, city[2].grain);
    }

    @Test
    public void rebalanceConvertsGrainAndPowerOrEquipsAnOfficer() throws Exception {
        String officer = "officer id=1 attack=90 defense=50 health=100 soldiers=1000\n";
        String city = "general id=2 ownerId=1 unitCount=1 officers=1 troops=1000 neighborCount=1 neighborIds=3 ";
        // Roll 40 picks the rebalance. With grain far above power, 300 grain becomes 400 power:
        // 900 to 600 and 100 to 500.
        General toPower = Worlds.play(40, officer + city + "grain=900 power=100 flags=8\n" + ENEMY)[2];
        assertEquals(600, toPower.grain);
        assertEquals(500, toPower.power);
        // The other way round, 300 power becomes 225 grain: 900 to 600 and 100 to 325.
        General toGrain = Worlds.play(40, officer + city + "grain=100 power=900 flags=8\n" + ENEMY)[2];
        assertEquals(325, toGrain.grain);
        assertEquals(600, toGrain.power);
        // With this flags value, the 100 grain equips officer 1 instead, raising its defense from
        // 50 to 60.
        General equipped = Worlds.play(40, officer + city + "grain=100 flags=2\n" + ENEMY)[2];
        assertEquals(60, equipped.officers[0].defense);
        assertEquals(0, equipped.grain);
    }

    @Test
    public void poachRecruitsAWeakOfficerOrBribesTheCity() throws Exception {
        String own = """
                officer id=1 attack=90 defense=85 health=100 soldiers=1000
                officer id=5 attack=70 defense=40 health=80 soldiers=1000
                general id=2 ownerId=1 unitCount=2 officers=1,5 troops=2000 neighborCount=1 neighborIds=3
                """;
        // Roll 100 picks the poach. Officer 9 at 20 health joins city 2 as its third officer, with
        // health set to 85, and unowned city 4 is left empty.
        General[] recruited = Worlds.play(100, own + "officer id=9 health=20\ngeneral id=4 unitCount=1 officers=9\n" + ENEMY);
        assertEquals(3, recruited[2].unitCount);
        assertEquals(85, recruited[2].officers[2].health);
        assertEquals(0, recruited[4].unitCount);
        // At 50 health officer 9 is not recruited. It stays in city 4 and its health falls by 7 to
        // 43.
        General[] bribed = Worlds.play(100, own + "officer id=9 health=50\ngeneral id=4 unitCount=1 officers=9\n" + ENEMY);
        assertEquals(43, bribed[4].officers[0].health);
    }

    @Test
    public void recruitTalentHiresAKnownCandidateOrSearchesForOne() throws Exception {
        String officers = """
                officer id=1 attack=90 defense=50 health=100 soldiers=1000 skill=50
                officer id=9 attack=60 defense=60 health=100
                officer id=10 attack=60 defense=60 health=100
                general id=2 ownerId=1 unitCount=1 officers=1 troops=1000 candidates=9,10 neighborCount=1 neighborIds=3
                """;
        // With candidateCount 1, officer 9 is the one known candidate. Hiring it appends it to the
        // city, drops the count to 0 and moves officer 10 to the front of the candidate array.
        General hired = Worlds.play(200, officers.replace("candidates", "candidateCount=1 candidates") + ENEMY)[2];
        assertEquals(2, hired.unitCount);
        assertEquals(9, hired.officers[1].id);
        assertEquals(0, hired.candidateCount);
        assertEquals(10, hired.candidates[0].id);
        // Without a candidateCount field, the turn ends with candidateCount 1, a search instead of
        // a hire.
        assertEquals(1, Worlds.play(200, officers + ENEMY)[2].candidateCount);
    }

    @Test
    public void developCityRaisesLoyaltyFarmingCommerceOrPopulation() throws Exception {
        // Loyalty 50 is raised first, by 5. At loyalty 80 the roll and month choose: 301 in month
        // 1 gives farming 5, in month 5 commerce 5. Roll 300 grows population to 500 for 50 of the
        // city's 100 grain.
        assertEquals(55, this.develop(300, 1, 50).loyalty);
        assertEquals(5, this.develop(301, 1, 80).farming);
        assertEquals(5, this.develop(301, 5, 80).commerce);
        General grown = this.develop(300, 1, 80);
        assertEquals(500, grown.population);
        assertEquals(50, grown.grain);
    }

    /**
     * Loads without playing so the month can be set on the context before the turn.
     */
    private General develop(final int roll, final int month, final int loyalty) throws Exception {
        Scenario scenario = Worlds.load(roll, "officer id=1 attack=90 defense=50 health=100 soldiers=1000\n"
                + "general id=2 ownerId=1 unitCount=1 officers=1 troops=1000 grain=100 neighborCount=1 neighborIds=3 loyalty=" + loyalty + "\n" + ENEMY);
        scenario.context.month = month;
        return Worlds.play(scenario)[2];
    }
}
