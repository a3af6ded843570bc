/*
 * The turn of a WarAi side: it points Game at its context, sorts the side's cities into threatened
 * generals and reserves, runs each planner, and carries out the command the planner leaves in
 * this.state. The helpers and actions below are the moves the planners of WarAi pick from.
 */
package unnamed;

import java.util.Arrays;

public abstract class Ai {
    protected final GameContext context;
    protected final Faction faction;
    protected final State state = new State();
    /** Own cities with a neighbour of another faction. */
    protected final General[] generals = new General[36];
    protected byte generalCount;
    /** Own cities with no neighbour of another faction. */
    protected final General[] reserves = new General[36];
    protected byte reserveCount;

    protected Ai(final GameContext context, final Faction faction) {
        this.context = context;
        this.faction = faction;
    }

    public abstract int findBestAttack(Battle battle);

    public abstract int getDifficultyTier(int attackPotential);

    public abstract byte chooseDeployment(Officer[] officers, int threshold);

    public abstract void chooseReinforcement(Battle battle);

    public abstract void balanceTroops();

    public abstract int tryAttackPlan(Battle battle);

    public abstract void transferTroops(int needed);

    public abstract void tryStratagem(Battle battle);

    public abstract void checkRetreatCondition(Battle battle);

    public abstract int chooseBestOpponent(Battle battle);

    public abstract void runOneTurn(Battle battle);

    public abstract void promoteStrongestOfficer(General general, Officer[] officers, byte count);

    /**
     * Plays one turn for battle. A side with no threatened city does nothing.
     */
    public final void playTurn(final Battle battle) {
        Game.generals = this.context.generals;
        Game.factions = this.context.factions;
        Game.random = this.context.random;
        Game.turn = this.context.month;
        battle.generalCount = 0;
        this.generalCount = 0;
        this.reserveCount = 0;
        for(byte c = 1; c < 37; c++) {
            General general = Game.generals[c];
            if(general.factionId == battle.factionId) {
                battle.generals[battle.generalCount++] = general;
                if(this.isThreatened(general)) {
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

        this.state.command = -1;
        int potential = this.findBestAttack(battle);
        if(this.state.command == 3) {
            int tier = this.getDifficultyTier(potential);
            if(this.state.command == 3) {
                Officer[] officers = new Officer[10];
                this.attack(officers, this.chooseDeployment(officers, tier));
            }
        }

        this.state.command = -1;
        this.chooseReinforcement(battle);
        if(this.state.command == 2) {
            General actor = this.state.actor;
            int bought = Math.min(actor.officerCount * 1000 - actor.troops, (actor.attack - 50) * 5);
            actor.troops += bought;
            actor.attack -= bought / 5;
            this.balanceTroops();
        }

        this.state.command = -1;
        int choice = this.tryAttackPlan(battle);
        if(this.state.command == 1) {
            this.transferTroops(choice);
        }

        this.state.command = -1;
        this.tryStratagem(battle);
        if(this.state.command == 19) {
            this.state.targetOfficer.health = this.state.targetOfficer.maxHealth;
            this.state.actor.attack -= 100;
        }

        this.state.command = -1;
        this.checkRetreatCondition(battle);
        if(this.state.command == 8) {
            this.state.targetOfficer.ability = (byte) Math.min(100, this.state.targetOfficer.ability + 10);
            if(this.state.actor.wounded > 0) {
                this.state.actor.wounded--;
            }
            else {
                this.state.actor.attack -= 200;
            }
        }

        this.state.command = -1;
        int tier = this.chooseBestOpponent(battle);
        if(this.state.command == 12) {
            int attack = this.state.target.attack / (2 + tier);
            int defense = this.state.target.defense / (2 + tier);
            this.state.target.attack -= attack;
            this.state.actor.attack += attack;
            this.state.target.defense -= defense;
            this.state.actor.defense += defense;
        }

        this.runOneTurn(battle);
    }

    /**
     * The officers sent from state.actor take state.target when their soldiers plus 200 each
     * exceed its troops plus 200 per officer; its officers leave the game. Otherwise they return
     * home with no soldiers.
     */
    private void attack(final Officer[] officers, final byte count) {
        General target = this.state.target;
        int strength = 0;
        for(byte i = 0; i < count; i++) {
            strength += officers[i].soldiers + 200;
        }

        if(strength > target.troops + target.officerCount * 200) {
            Arrays.fill(target.officers, null);
            System.arraycopy(officers, 0, target.officers, 0, count);
            target.factionId = this.state.actor.factionId;
            target.officerCount = count;
            target.commanderId = officers[0].id;
            target.commanderTitle = officers[0].title;
            this.compactOfficers(target, target.officers, count);
            return;
        }

        for(byte i = 0; i < count; i++) {
            officers[i].soldiers = 0;
            this.state.actor.officers[this.state.actor.officerCount++] = officers[i];
        }

        this.compactOfficers(this.state.actor, this.state.actor.officers, this.state.actor.officerCount);
    }

    /**
     * Moves the officers to the front slots in their order, empties the rest, and sets
     * general.troops to the soldiers of the first count.
     */
    public final void compactOfficers(final General general, final Officer[] officers, final int count) {
        BaseAi.compact(general, officers, count);
    }

    /** A general is threatened when any neighbour belongs to another faction. */
    public final boolean isThreatened(final General general) {
        for(byte n = 0; n < general.neighbourCount; n++) {
            if(Game.generals[general.neighbours[n]].factionId != general.factionId) {
                return true;
            }
        }

        return false;
    }

    public final void strikeOfficer(final General general, final Officer officer) {
        officer.morale += 10;
        general.attack -= 50;
    }

    /**
     * The officer leaves city for general, with the acting officer's morale as its ability. A
     * city left with no officer belongs to no faction; one that lost its commander gets a new one.
     */
    public final void coordinatedAttack(final General general, final General city, final Officer acting, final Officer officer) {
        Officer commander = city.officers[0];
        for(byte i = 0; i < city.officerCount; i++) {
            if(city.officers[i] == officer) {
                city.officers[i] = null;
            }
        }

        city.officerCount--;
        this.compactOfficers(city, city.officers, city.officerCount);
        if(city.officerCount == 0) {
            city.factionId = 0;
        }
        else if(commander == officer) {
            this.promoteStrongestOfficer(city, city.officers, city.officerCount);
        }

        officer.ability = acting.morale;
        general.officers[general.officerCount++] = officer;
        this.compactOfficers(general, general.officers, general.officerCount);
    }

    /** The officer loses acting.morale / 10 ability, down to 0. */
    public final void attackWithOfficers(final General city, final Officer acting, final Officer officer) {
        officer.ability = (byte) Math.max(0, officer.ability - acting.morale / 10);
    }

    /**
     * The stratagem names a city. When another faction holds it with two or more officers, its
     * lowest-ability officer comes over if the officer's morale is above that ability.
     */
    public final void useStratagem(final General general, final Officer officer, final byte stratagem) {
        General city = Game.generals[stratagem];
        if(city.factionId == 0 || city.factionId == general.factionId || city.officerCount < 2) {
            return;
        }

        Officer lowest = city.officers[0];
        for(byte i = 1; i < city.officerCount; i++) {
            if(city.officers[i].ability < lowest.ability) {
                lowest = city.officers[i];
            }
        }

        if(officer.morale > lowest.ability) {
            this.coordinatedAttack(general, city, officer, lowest);
        }
    }

    /** On a roll under the officer's morale the next hidden stratagem becomes known. */
    public final void executeOrder(final General general, final Officer officer) {
        if(general.stratagemCount < general.stratagems.length && general.stratagems[general.stratagemCount] != 0
                && Game.random.next() % 100 < officer.morale) {
            general.stratagemCount++;
        }
    }

    public final void orderRecover(final General general, final Officer officer) {
        general.morale = (byte) Math.min(100, general.morale + officer.morale / 10);
        general.attack -= 50;
    }

    public final void orderAttack(final General general, final Officer officer) {
        general.firePower = (short) Math.min(999, general.firePower + officer.morale / 10);
        general.attack -= 50;
    }

    public final void orderCharge(final General general, final Officer officer) {
        general.waterPower = (short) Math.min(999, general.waterPower + officer.morale / 10);
        general.attack -= 50;
    }

    public final void orderSiege(final General general, final Officer officer) {
        general.gold = Math.min(990000, general.gold + officer.morale * 10);
        general.attack -= 50;
    }
}
