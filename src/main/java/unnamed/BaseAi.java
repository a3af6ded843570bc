/*
 * The turn of an AiPlayer side: it sorts the side's cities into front generals and reserves, runs
 * each planner, and carries out the action code the planner leaves in this.state. The helpers and
 * actions below are the moves the planners of AiPlayer pick from.
 */
package unnamed;

import java.util.Arrays;

public abstract class BaseAi {
    protected final GameContext game;
    protected final Faction empire;
    protected final State state = new State();
    /** Own cities with a neighbour of another owner. */
    protected final General[] generals = new General[36];
    protected byte generalCount;
    /** Own cities with no neighbour of another owner. */
    protected final General[] reserves = new General[36];
    protected byte reserveCount;

    protected BaseAi(final GameContext context, final Faction faction) {
        this.game = context;
        this.empire = faction;
    }

    public abstract int planBestAttack(Battle battle);

    public abstract int classifyScore(int score);

    public abstract byte reinforce(Officer[] out, int budget);

    public abstract void chooseTarget(Battle battle);

    public abstract void distributeSoldiers();

    public abstract int pickAttack(Battle battle);

    public abstract void transferUnits(int budget);

    public abstract void planReplenish(Battle battle);

    public abstract void maybeUpgrade(Battle battle);

    public abstract int pickBestMove(Battle battle);

    public abstract void randomAction(Battle battle);

    public abstract void sortUnits(General general);

    /**
     * Plays one turn for battle. A side with no front city does nothing.
     */
    public final void defaultUpdate(final Battle battle) {
        battle.generalCount = 0;
        this.generalCount = 0;
        this.reserveCount = 0;
        for(byte c = 1; c < 37; c++) {
            General general = this.game.generals[c];
            if(general.ownerId == battle.ownerId) {
                battle.generals[battle.generalCount++] = general;
                if(this.isFront(general)) {
                    this.generals[this.generalCount++] = general;
                }
                else {
                    this.reserves[this.reserveCount++] = general;
                }
            }
        }

        if(this.generalCount == 0) {
            return;
        }

        this.state.action = -1;
        int score = this.planBestAttack(battle);
        if(this.state.action == 3) {
            int level = this.classifyScore(score);
            if(this.state.action == 3) {
                Officer[] out = new Officer[10];
                this.attack(out, this.reinforce(out, level * 100000));
            }
        }

        this.state.action = -1;
        this.chooseTarget(battle);
        if(this.state.action == 2) {
            General primary = this.state.primary;
            int bought = Math.min(primary.unitCount * 1000 - primary.troops, primary.grain * 5);
            primary.troops += bought;
            primary.grain -= bought / 5;
            this.distributeSoldiers();
        }

        this.state.action = -1;
        int count = this.pickAttack(battle);
        if(this.state.action == 1) {
            this.transferUnits(count);
        }

        this.state.action = -1;
        this.planReplenish(battle);
        if(this.state.action == 19) {
            this.state.officer.troops = this.state.officer.capacity;
            this.state.primary.grain -= 100;
        }

        this.state.action = -1;
        this.maybeUpgrade(battle);
        if(this.state.action == 8) {
            this.state.officer.health = (byte) Math.min(100, this.state.officer.health + 10);
            if(this.state.primary.spy > 0) {
                this.state.primary.spy--;
            }
            else {
                this.state.primary.grain -= 200;
            }
        }

        this.state.action = -1;
        int mode = this.pickBestMove(battle);
        if(this.state.action == 12) {
            this.advance(mode);
        }

        this.randomAction(battle);
    }

    /**
     * The officers sent from state.primary take state.secondary when they outfight its officers,
     * who leave the game. Otherwise they return home with no soldiers.
     */
    private void attack(final Officer[] out, final byte count) {
        General target = this.state.secondary;
        if(this.totalPower(out, count) > this.totalPower(target.officers, target.unitCount)) {
            Arrays.fill(target.officers, null);
            System.arraycopy(out, 0, target.officers, 0, count);
            target.ownerId = this.state.primary.ownerId;
            target.unitCount = count;
            target.leaderId = out[0].id;
            target.leaderType = out[0].type;
            this.compactUnits(target, target.officers, count);
            return;
        }

        for(byte i = 0; i < count; i++) {
            out[i].soldiers = 0;
            this.state.primary.officers[this.state.primary.unitCount++] = out[i];
        }

        this.sortUnits(this.state.primary);
    }

    public final int unitValue(final Officer officer) {
        return officer.attack * officer.soldiers;
    }

    /** The sum of unitValue over the first count officers. */
    public final int totalPower(final Officer[] officers, final int count) {
        int total = 0;
        for(byte i = 0; i < count; i++) {
            total += this.unitValue(officers[i]);
        }

        return total;
    }

    public final int applyDefense(final int attack, final int strength) {
        return strength * attack / 100;
    }

    /**
     * Moves the officers to the front slots in their order, empties the rest, and sets
     * general.troops to the soldiers of the first count.
     */
    public final void compactUnits(final General general, final Officer[] officers, final int count) {
        compact(general, officers, count);
    }

    /** The compaction behind compactUnits and Ai.compactOfficers. */
    static void compact(final General general, final Officer[] officers, final int count) {
        int troops = 0;
        byte next = 0;
        for(byte i = 0; i < officers.length; i++) {
            Officer officer = officers[i];
            if(officer != null) {
                officers[i] = null;
                officers[next] = officer;
                if(next < count) {
                    troops += officer.soldiers;
                }

                next++;
            }
        }

        general.troops = troops;
    }

    /** A general is on the front when any neighbour has another owner. */
    public final boolean isFront(final General general) {
        for(byte n = 0; n < general.neighborCount; n++) {
            if(this.game.generals[general.neighborIds[n]].ownerId != general.ownerId) {
                return true;
            }
        }

        return false;
    }

    /** state.secondary ships grain/(2+mode) and power/(2+mode) to state.primary. */
    public final void advance(final int mode) {
        int grain = this.state.secondary.grain / (2 + mode);
        int power = this.state.secondary.power / (2 + mode);
        this.state.secondary.grain -= grain;
        this.state.primary.grain += grain;
        this.state.secondary.power -= power;
        this.state.primary.power += power;
    }

    public final void equipOfficer(final General general, final Officer officer) {
        officer.defense += 10;
        general.grain -= 100;
    }

    /**
     * The officer leaves city for own, with the recruiter's defense as its health. A city left
     * with no officer belongs to no one.
     */
    public final void recruitEnemyOfficer(final General own, final General city, final Officer recruiter, final Officer officer) {
        for(byte i = 0; i < city.unitCount; i++) {
            if(city.officers[i] == officer) {
                city.officers[i] = null;
            }
        }

        city.unitCount--;
        if(city.unitCount == 0) {
            city.ownerId = 0;
        }
        else {
            this.sortUnits(city);
        }

        officer.health = recruiter.defense;
        own.officers[own.unitCount++] = officer;
        this.sortUnits(own);
    }

    /** Every officer of city loses (briber.defense + helper.attack) / 20 health, down to 0. */
    public final void bribeOfficer(final General city, final Officer briber, final Officer helper) {
        int loss = (briber.defense + helper.attack) / 20;
        for(byte i = 0; i < city.unitCount; i++) {
            city.officers[i].health = (byte) Math.max(0, city.officers[i].health - loss);
        }
    }

    /** On a roll under the recruiter's skill the candidate joins general's officers. */
    public final void recruitCandidate(final General general, final Officer recruiter, final Officer candidate) {
        if(this.game.random.nextInt() % 100 >= recruiter.skill) {
            return;
        }

        int index = Arrays.asList(general.candidates).indexOf(candidate);
        System.arraycopy(general.candidates, index + 1, general.candidates, index, general.candidates.length - index - 1);
        general.candidates[general.candidates.length - 1] = null;
        general.candidateCount--;
        general.officers[general.unitCount++] = candidate;
    }

    /** On a roll under the officer's skill the next hidden candidate becomes known. */
    public final void searchTalent(final General general, final Officer officer) {
        if(general.candidateCount < general.candidates.length && general.candidates[general.candidateCount] != null
                && this.game.random.nextInt() % 100 < officer.skill) {
            general.candidateCount++;
        }
    }

    public final void improveLoyalty(final General general, final Officer officer) {
        general.loyalty = (byte) Math.min(100, general.loyalty + officer.defense / 10);
        general.grain -= 50;
    }

    public final void developFarming(final General general, final Officer officer) {
        general.farming = (short) Math.min(999, general.farming + officer.defense / 10);
        general.grain -= 50;
    }

    public final void developCommerce(final General general, final Officer officer) {
        general.commerce = (short) Math.min(999, general.commerce + officer.defense / 10);
        general.grain -= 50;
    }

    public final void growPopulation(final General general, final Officer officer) {
        general.population = Math.min(990000, general.population + officer.defense * 10);
        general.grain -= 50;
    }
}
