/*
 * Plans the moves of a computer-controlled faction. Each planner scans the faction's generals
 * (this.generals and this.reserves) and their neighbours in this.game.generals, scores the
 * candidates, and records its pick in the shared this.state fields primary, secondary and officer,
 * plus an action code. Executors such as reinforce and transferUnits then move Officer references
 * between the officers arrays of state.primary and state.secondary. They read those fields, so the
 * matching planner must run first. Every move ends with sortUnits on each touched general.
 * randomAction picks a general and tries a random mix of side actions until one succeeds.
 */
package unnamed;

public final class AiPlayer extends BaseAi {
    public AiPlayer(GameContext context, Faction faction) {
	    super(context, faction);
    }

    public final void update(final Battle battle) {
        this.defaultUpdate(battle);
    }

    /**
     * Returns the attacker's totalPower, scaled by supply, minus the defender's totalPower and its
     * applyDefense leader term. A general whose ownerId is 0 contributes nothing on its side.
     * Against an unowned defender the result is therefore just the scaled attack score.
     */
    public final int evaluateAttack(final General attacker, final General defender) {
        int score = 0;
        // Supply demand grows linearly with troops. For example, 5000 troops gives 5000 * 4 * 30 /
        // 1000 = 600. Multiplying before the division keeps the integer result exact down to whole
        // units.
        int supplyNeed = attacker.troops * 4 * 30 / 1000;
        // An unowned attacker keeps score 0. The supply scaling below then leaves it at 0.
        if(attacker.ownerId > 0) {
            score = this.totalPower(attacker.officers, attacker.unitCount);
        }

        // Scale the attack down when the attacker cannot supply all of its troops
        if(supplyNeed > attacker.power) {
            // Proportional cut. Score 10000 with power 300 against a need of 600 becomes 10000 *
            // 300 / 600 = 5000.
            score = score * attacker.power / supplyNeed;
        }

        if(defender.ownerId > 0) {
            int defense = this.totalPower(defender.officers, defender.unitCount);
            // Leader bonus is attack times soldiers times 1.5, rounded down. Attack 80 with 1000
            // soldiers gives 120000. This reads officers[0], so an owned defender must have its
            // leader in slot 0.
            int leaderStrength = defender.officers[0].attack * defender.officers[0].soldiers * 3 / 2;
            score -= defense + this.applyDefense(defender.officers[0].attack, leaderStrength);
        }

        return score;
    }

    /**
     * Searches every own general with spare supply for the hostile neighbour giving the highest
     * evaluateAttack margin. It stores the winning pair in state.primary and state.secondary. The
     * return value starts at 99999, so a result of 99999 means no pair beat that floor. Action 3
     * is set only when the best margin reaches 100000.
     */
    public final int planBestAttack(final Battle battle) {
        General target = null;
        int best = 99999;
        // atWar becomes 1 when any faction is tied to this battle's id. While it is set,
        // neighbours owned by this.empire.faction.ownerId are excluded as targets.
        int atWar = 0;
        for(byte t = 0; t < Config.factionCount; t++) {
            if(this.game.factions[t].battleId == battle.id) {
                atWar = 1;
                break;
            }
        }

        // Clearing the action first ensures a plan left over from an earlier call cannot survive
        // when no pair qualifies here.
        this.state.action = -1;
        for(byte g = 0; g < this.generalCount; g++) {
            General source = this.generals[g];
            // A source needs more than one unit and enough power to feed its troops. Power 900
            // gives 900 / 4 = 225, then 225 * 1000 / 45 = 5000 troops supported. Dividing by 4
            // first truncates, so power 903 supports the same 5000.
            if(source.unitCount > 1 && source.power / 4 * 1000 / 45 >= source.troops) {
                // Each source's scan starts at the global best, so only neighbours that beat it
                // are taken. The later score > best test therefore guarantees target was set
                // during this source's own loop.
                int score = best;
                // The -10000 start means a source with no other hostile neighbour is never
                // penalised.
                int strongestOther = -10000;
                for(byte n = 0; n < source.neighborCount; n++) {
                    General neighbor = this.game.generals[source.neighborIds[n]];
                    int value;
                    // Short-circuit order means evaluateAttack runs only for neighbours that pass
                    // the owner tests.
                    if(source.ownerId != neighbor.ownerId && (atWar == 0 || neighbor.ownerId != this.empire.faction.ownerId)
                            && (value = this.evaluateAttack(source, neighbor)) > score) {
                        score = value;
                        target = neighbor;
                    }
                }

                // A second pass finds the strongest hostile neighbour other than the target,
                // measured by totalPower. Anything above 100000 is subtracted from the score.
                // Example: strongestOther 130000 costs 30000, so a margin of 140000 drops to
                // 110000 before it is compared with best.
                if(score > best) {
                    for(byte n = 0; n < source.neighborCount; n++) {
                        General neighbor = this.game.generals[source.neighborIds[n]];
                        int power;
                        if(source.ownerId != neighbor.ownerId && neighbor.id != target.id
                                && (power = this.totalPower(neighbor.officers, neighbor.unitCount)) > strongestOther) {
                            strongestOther = power;
                        }
                    }

                    int excess;
                    if((excess = strongestOther - 100000) > 0) {
                        score -= excess;
                    }

                    if(score > best) {
                        best = score;
                        this.state.primary = source;
                        this.state.secondary = target;
                    }
                }
            }
        }

        // Example: best 120000 sets action 3. If nothing beat 99999, the action stays -1 from the
        // reset above.
        if(best >= 100000) {
            this.state.action = 3;
        }

        return best;
    }

    /**
     * Maps a score to a level by integer division. 250000 gives level 2 and threshold 80. A random
     * roll above the threshold cancels the pending action, so higher levels are cancelled less
     * often. The level is returned either way.
     */
    public final int classifyScore(final int score) {
        int level;
        int threshold;
        // Levels 0 and 3 and above all use threshold 90.
        switch(level = score / 100000) {
            case 1:
                threshold = 50;
                break;
            case 2:
                threshold = 80;
                break;
            default:
                threshold = 90;
                break;
        }

        if(this.game.random.nextInt() % 100 > threshold) {
            this.state.action = -1;
        }

        return level;
    }

    /**
     * Chooses a leader among the first count officers and moves it to slot 0. It then records the
     * leader's id and type on the general. Entries 0 to count-1 must be non-null, and count must
     * be at least 1.
     */
    public final void promoteUnit(final General general, final Officer[] officers, final byte count) {
        byte leaderIndex = 0;
        int bestSum = 0;
        Officer leader = null;
        for(byte i = 0; i < count; i++) {
            // Only officers with health of 70 or more compete, ranked by attack plus defense. The
            // strict comparison keeps the earliest officer on ties. A bestSum of 0 doubles as the
            // "none found" marker.
            if(officers[i].health >= 70 && bestSum < officers[i].defense + officers[i].attack) {
                bestSum = officers[i].defense + officers[i].attack;
                leader = officers[i];
                leaderIndex = i;
            }
        }

        // No healthy officer: fall back to the healthiest one
        if(bestSum == 0) {
            // Fallback ranking uses health alone. The first officer wins ties because the
            // comparison is strict.
            leaderIndex = 0;
            leader = officers[0];
            for(byte i = 1; i < count; i++) {
                if(leader.health < officers[i].health) {
                    leader = officers[i];
                    leaderIndex = i;
                }
            }
        }

        general.leaderId = leader.id;
        general.leaderType = leader.type;
        // Shifts the officers before the leader one place right, keeping their order. With
        // leaderIndex 2, [a, b, L, c] becomes [L, a, b, c].
        for(byte i = leaderIndex; i > 0; i--) {
            officers[i] = officers[i - 1];
        }

        officers[0] = leader;
    }

    /**
     * Whenever the leader slot has been emptied, a new leader is promoted. compactUnits runs first
     * so that promoteUnit sees the officers it expects in slots 0 to unitCount-1.
     */
    public final void sortUnits(final General general) {
        if(general.officers[0] == null) {
            this.compactUnits(general, general.officers, general.unitCount);
            this.promoteUnit(general, general.officers, general.unitCount);
            return;
        }

        this.compactUnits(general, general.officers, general.unitCount);
    }

    /**
     * Fills the three arrays with indices into general.officers, not with Officer references, and
     * returns their lengths as {attackers, defenders, others}. Each array needs room for unitCount
     * entries. Attack takes precedence only when it is at least the defense and at least 80. An
     * officer with attack 85 and defense 90 is therefore a defender.
     */
    public final byte[] partitionUnits(final General general, final byte[] attackers, final byte[] defenders, final byte[] others) {
        byte[] counts = {0, 0, 0};
        for(byte i = 0; i < general.unitCount; i++) {
            if(general.officers[i].attack >= general.officers[i].defense && general.officers[i].attack >= 80) {
                attackers[counts[0]++] = i;
            }
            else if(general.officers[i].defense >= 80) {
                defenders[counts[1]++] = i;
            }
            else {
                others[counts[2]++] = i;
            }
        }

        // An exchange sort orders each list by descending key: attack for attackers, defense for
        // defenders, attack plus defense for others. Callers rely on the last entry being the
        // weakest and index 0 the strongest.
        for(byte i = 0; i < counts[0] - 1; i++) {
            for(int j = i + 1; j < counts[0]; j++) {
                if(general.officers[attackers[i]].attack < general.officers[attackers[j]].attack) {
                    byte swap = attackers[i];
                    attackers[i] = attackers[j];
                    attackers[j] = swap;
                }
            }
        }

        for(byte i = 0; i < counts[1] - 1; i++) {
            for(int j = i + 1; j < counts[1]; j++) {
                if(general.officers[defenders[i]].defense < general.officers[defenders[j]].defense) {
                    byte swap = defenders[i];
                    defenders[i] = defenders[j];
                    defenders[j] = swap;
                }
            }
        }

        for(byte i = 0; i < counts[2] - 1; i++) {
            for(int j = i + 1; j < counts[2]; j++) {
                if(general.officers[others[i]].defense + general.officers[others[i]].attack
                        < general.officers[others[j]].defense + general.officers[others[j]].attack) {
                    byte swap = others[i];
                    others[i] = others[j];
                    others[j] = swap;
                }
            }
        }

        return counts;
    }

    /**
     * Moves one chosen officer to slot 0 of officers by a swap with the old front, not a shift.
     * Only the first count entries are examined.
     */
    public final void selectLeader(final Officer[] officers, final byte count) {
        Officer best = officers[0];
        byte bestDefense = -1;
        int bestSum = -1;
        byte bestIndex = 0;
        for(byte i = 0; i < count; i++) {
            // An officer whose id equals state.primary.ownerId ends the search immediately and is
            // swapped to the front.
            if(officers[i].id == this.state.primary.ownerId) {
                Officer swap = officers[0];
                officers[0] = officers[i];
                officers[i] = swap;
                return;
            }

            // Officers with defense of 90 or more compare on defense alone. The 80 and 70 branches
            // below only apply while no earlier pick has reached their tier's defense.
            if(officers[i].defense >= 90) {
                if(officers[i].defense > bestDefense) {
                    best = officers[i];
                    bestDefense = officers[i].defense;
                    bestIndex = i;
                }
            }
            else if(officers[i].defense >= 80 && bestDefense < 90) {
                if(officers[i].defense + officers[i].attack > bestSum) {
                    best = officers[i];
                    bestDefense = officers[i].defense;
                    bestSum = officers[i].defense + officers[i].attack;
                    bestIndex = i;
                }
            }
            else if(officers[i].defense >= 70 && bestDefense < 80) {
                if(officers[i].defense + officers[i].attack > bestSum) {
                    best = officers[i];
                    bestDefense = officers[i].defense;
                    bestSum = officers[i].defense + officers[i].attack;
                    bestIndex = i;
                }
            }
            else if(officers[i].defense + officers[i].attack > bestSum) {
                best = officers[i];
                bestSum = officers[i].defense + officers[i].attack;
                bestIndex = i;
            }
        }

        // Swap order matters: the old front officer is saved into bestIndex before slot 0 is
        // overwritten. When bestIndex is 0, both writes leave the array unchanged.
        officers[bestIndex] = officers[0];
        officers[0] = best;
    }

    /**
     * Detaches officers from state.primary into out, which the caller provides with room for them.
     * It returns how many were taken. Each taken slot is nulled, unitCount is reduced, and
     * sortUnits then repairs the array. Depending on the target, it sends one officer, all but
     * one, or officers until budget plus the enemy's strength is used up.
     */
    public final byte reinforce(final Officer[] out, final int budget) {
        // unitCount bounds every category, so each index array is large enough for any split.
        byte[] defenders = new byte[this.state.primary.unitCount];
        byte[] attackers = new byte[this.state.primary.unitCount];
        byte[] others = new byte[this.state.primary.unitCount];
        byte taken = 0;
        int enemyStrength = 0;
        int value = 0;
        byte[] counts = this.partitionUnits(this.state.primary, attackers, defenders, others);
        byte attackerCount = counts[0];
        byte defenderCount = counts[1];
        byte otherCount = counts[2];
        if(this.state.secondary.ownerId == 0) {
            byte n;
            // The scan stops at the first neighbour of the target not owned by the primary's
            // owner. Reaching neighborCount means every neighbour of the unowned target belongs to
            // us.
            for(n = 0; n < this.state.secondary.neighborCount
                    && this.game.generals[this.state.secondary.neighborIds[n]].ownerId == this.state.primary.ownerId; n++) {}

            // The target is surrounded by our own territories: a single officer is enough
            if(n == this.state.secondary.neighborCount) {
                // Taking the last index of a sorted list sends the weakest officer. Others are
                // preferred, then defenders, then attackers.
                if(otherCount > 0) {
                    out[0] = this.state.primary.officers[others[otherCount - 1]];
                    this.state.primary.officers[others[otherCount - 1]] = null;
                }
                else if(defenderCount > 0) {
                    out[0] = this.state.primary.officers[defenders[defenderCount - 1]];
                    this.state.primary.officers[defenders[defenderCount - 1]] = null;
                }
                else {
                    out[0] = this.state.primary.officers[attackers[attackerCount - 1]];
                    this.state.primary.officers[attackers[attackerCount - 1]] = null;
                }

                // unitCount drops before sortUnits, so compaction works on the reduced count.
                this.state.primary.unitCount--;
                this.sortUnits(this.state.primary);
                return 1;
            }
        }

        // Counts neighbours of the primary with a different owner.
        int hostileNeighbors = 0;
        for(byte n = 0; n < this.state.primary.neighborCount; n++) {
            if(this.game.generals[this.state.primary.neighborIds[n]].ownerId != this.state.primary.ownerId) {
                hostileNeighbors++;
            }
        }

        // Only one hostile border: send everyone except one officer
        if(hostileNeighbors == 1) {
            // The weakest officer of the first non-empty category stays home and all others leave.
            // With 5 units, 4 are sent and the return value is 4.
            byte keep;
            if(otherCount > 0) {
                keep = others[otherCount - 1];
            }
            else if(defenderCount > 0) {
                keep = defenders[defenderCount - 1];
            }
            else {
                keep = attackers[attackerCount - 1];
            }

            for(byte i = 0; i < this.state.primary.unitCount; i++) {
                if(i != keep) {
                    out[taken++] = this.state.primary.officers[i];
                    this.state.primary.officers[i] = null;
                }
            }

            // Subtracting after the loop is required because the loop bound reads unitCount.
            this.state.primary.unitCount -= taken;
            this.sortUnits(this.state.primary);
            this.selectLeader(out, taken);
            return taken;
        }

        // Enemy strength uses the same formula as the defender side of evaluateAttack. For an
        // unowned target it stays 0, so remaining equals budget alone.
        if(this.state.secondary.ownerId > 0) {
            int defense = this.totalPower(this.state.secondary.officers, this.state.secondary.unitCount);
            int leaderStrength = this.state.secondary.officers[0].attack * this.state.secondary.officers[0].soldiers * 3 / 2;
            value = this.applyDefense(this.state.secondary.officers[0].attack, leaderStrength);
            enemyStrength = defense + value;
        }

        // remaining is reduced by each sent officer's unitValue. Sending stops once it reaches 0
        // or below, and the outer bound always leaves one officer behind.
        int remaining = enemyStrength + budget;
        byte attackerIndex = 0;
        int defenderIndex = 0;
        while(taken < this.state.primary.unitCount - 1) {
            if(attackerIndex < attackerCount) {
                out[taken] = this.state.primary.officers[attackers[attackerIndex]];
                this.state.primary.officers[attackers[attackerIndex]] = null;
                value = this.unitValue(out[taken]);
                taken++;
                // After the first attacker the index jumps to 2, so the order is 0, 2, 3, 4 and so
                // on. With attackers [a, b, c, d], the strongest goes first and the second
                // strongest is held back.
                if(attackerIndex == 0) {
                    attackerIndex += 2;
                }
                else {
                    attackerIndex++;
                }

                // Returns when demand is met or only one officer would remain at home.
                if((remaining -= value) <= 0 || taken >= this.state.primary.unitCount - 1) {
                    this.state.primary.unitCount -= taken;
                    this.sortUnits(this.state.primary);
                    return taken;
                }
            }

            // Defenders use the same 0, 2, 3 index order as attackers, interleaved one for one
            // with them.
            if(defenderIndex < defenderCount) {
                out[taken] = this.state.primary.officers[defenders[defenderIndex]];
                this.state.primary.officers[defenders[defenderIndex]] = null;
                value = this.unitValue(out[taken]);
            }
            else if(attackerIndex >= attackerCount) {
                break;
            }
            else {
                continue;
            }

            taken++;
            if(defenderIndex == 0) {
                defenderIndex += 2;
            }
            else {
                defenderIndex++;
            }

            if((remaining -= value) <= 0) {
                this.state.primary.unitCount -= taken;
                this.sortUnits(this.state.primary);
                this.selectLeader(out, taken);
                return taken;
            }

            if(attackerIndex >= attackerCount && defenderIndex >= defenderCount) {
                break;
            }
        }

        // Others are sent after the attacker and defender rounds, strongest first. The same budget
        // and the same one-stays-home cap apply.
        byte otherIndex = 0;
        while(taken < this.state.primary.unitCount - 1 && otherIndex < otherCount) {
            out[taken] = this.state.primary.officers[others[otherIndex]];
            this.state.primary.officers[others[otherIndex]] = null;
            int otherValue = this.unitValue(out[taken]);
            taken++;
            otherIndex++;
            if((remaining -= otherValue) <= 0) {
                this.state.primary.unitCount -= taken;
                this.sortUnits(this.state.primary);
                this.selectLeader(out, taken);
                return taken;
            }
        }

        // Reached when demand was never met: everything gathered so far is sent.
        this.state.primary.unitCount -= taken;
        this.sortUnits(this.state.primary);
        this.selectLeader(out, taken);
        return taken;
    }

    /**
     * Finds the own general most endangered by a hostile neighbour, measured by evaluateAttack
     * with the neighbour as attacker. Only generals with room for more troops and with grain of at
     * least 50, or a positive siege value, are considered. The result is stored in state.primary
     * with action 2.
     */
    public final void chooseTarget(final Battle battle) {
        this.state.primary = null;
        int best = -10000000;
        for(byte g = 0; g < this.generalCount; g++) {
            General general = this.generals[g];
            // Room is 1000 troops per unit minus current troops. 3 units with 2500 troops leaves
            // 500.
            int room = general.unitCount * 1000 - general.troops;
            if(room > 0 && (general.grain >= 50 || general.siege > 0)) {
                for(byte n = 0; n < general.neighborCount; n++) {
                    General neighbor = this.game.generals[general.neighborIds[n]];
                    int threat;
                    if(general.ownerId != neighbor.ownerId && (threat = this.evaluateAttack(neighbor, general)) > best) {
                        best = threat;
                        this.state.primary = general;
                    }
                }
            }
        }

        // When no general qualifies, primary stays null and the action is left untouched.
        if(this.state.primary != null) {
            this.state.action = 2;
        }
    }

    /**
     * Spreads state.primary.troops across its officers in blocks of 1000 soldiers. troops / 1000
     * must not exceed unitCount.
     */
    public final void distributeSoldiers() {
        byte i;
        // With 3250 troops and 5 units, officers 0 to 2 get 1000 each.
        for(i = 0; i < this.state.primary.troops / 1000; i++) {
            this.state.primary.officers[i].soldiers = 1000;
        }

        // The remainder goes to the next officer, 250 in the example. Officers after it keep their
        // old values.
        if(i < this.state.primary.unitCount) {
            this.state.primary.officers[i].soldiers = (short) (this.state.primary.troops % 1000);
        }
    }

    /**
     * Returns the highest evaluateAttack margin any hostile neighbour has against general. It
     * returns -10000000 when every neighbour shares its owner.
     */
    public final int maxThreat(final General general) {
        int worst = -10000000;
        for(byte n = 0; n < general.neighborCount; n++) {
            General neighbor = this.game.generals[general.neighborIds[n]];
            if(neighbor.ownerId != general.ownerId) {
                int threat = this.evaluateAttack(neighbor, general);
                if(worst < threat) {
                    worst = threat;
                }
            }
        }

        return worst;
    }

    /**
     * Picks a friendly neighbour with more than one unit to draw officers from and stores it in
     * state.secondary. A rear neighbour with the most units wins, and the return is its
     * unitCount minus 1, so one officer stays. Front neighbours are considered only while no
     * multi-unit rear one has been seen and threat is positive. Among those, the one with the
     * lowest own maxThreat is kept, and it must be below threat - 199999.
     */
    public final int chooseSplitCount(final General general, final int threat) {
        byte largest = 1;
        int lowestThreat = threat - 199999;
        for(byte n = 0; n < general.neighborCount; n++) {
            General neighbor = this.game.generals[general.neighborIds[n]];
            if(neighbor.ownerId == general.ownerId && neighbor.unitCount > 1) {
                if(!this.isFront(neighbor)) {
                    if(neighbor.unitCount > largest) {
                        this.state.secondary = neighbor;
                        largest = neighbor.unitCount;
                    }
                }
                else {
                    int neighborThreat;
                    // maxThreat on the front neighbour runs only after the cheaper tests pass.
                    if(largest == 1 && threat > 0 && (neighborThreat = this.maxThreat(neighbor)) < lowestThreat) {
                        this.state.secondary = neighbor;
                        lowestThreat = neighborThreat;
                    }
                }
            }
        }

        // Example: a rear neighbour with 6 units returns 5.
        if(largest > 1) {
            return largest - 1;
        }

        // lowestThreat drops only when this call recorded a front neighbour.
        if(lowestThreat < threat - 199999) {
            int half;
            // Returns half the gap between this general's threat and the front neighbour's, capped
            // at threat. Threat 300000 against a neighbour threat of 50000 gives 125000. A cap
            // under 50 is raised to 50, so that transferUnits still reads it as a budget.
            if((half = (threat - lowestThreat) / 2) > threat) {
                return Math.max(threat, 50);
            }

            return half;
        }

        return 0;
    }

    /**
     * Picks the own general under the greatest threat that can still receive units and has a
     * source from chooseSplitCount. It sets state.primary and action 1, and returns the count.
     */
    public final int pickAttack(final Battle battle) {
        int best = -20000;
        this.state.primary = null;
        this.state.secondary = null;
        int count = 0;
        for(byte g = 0; g < this.generalCount; g++) {
            General general = this.generals[g];
            int threat;
            int split;
            // Generals already at 10 units are skipped. chooseSplitCount runs only when the threat
            // beats the current best, and it writes state.secondary as a side effect. A general
            // with no source leaves the earlier pick and its count as they are.
            if(general.unitCount != 10 && (threat = this.maxThreat(general)) > best
                    && (split = this.chooseSplitCount(general, threat)) != 0) {
                count = split;
                this.state.primary = general;
                this.state.action = 1;
                best = threat;
            }
        }

        return count;
    }

    /**
     * Moves officers from state.secondary into state.primary. Each incoming officer is written at
     * index primary.unitCount, and primary stops receiving at 10. A budget below 50 empties
     * secondary except for one kept officer. Otherwise every other officer is taken, each costing
     * its unitValue, until budget is used up.
     */
    public final void transferUnits(int budget) {
        byte[] defenders = new byte[this.state.secondary.unitCount];
        byte[] attackers = new byte[this.state.secondary.unitCount];
        byte[] others = new byte[this.state.secondary.unitCount];
        byte[] counts = this.partitionUnits(this.state.secondary, attackers, defenders, others);
        byte attackerCount = counts[0];
        byte defenderCount = counts[1];
        byte otherCount = counts[2];
        // Callers passing a unit count, which is at most 9 here, always land in this keep-one
        // branch.
        if(budget < 50) {
            // Find a healthy officer to stay behind
            int index;
            byte[] list = others;
            // The search runs from the weakest end of each sorted list. This way the officer that
            // stays is the least valuable one with health of 70 or more.
            for(index = otherCount - 1; index >= 0; index--) {
                if(this.state.secondary.officers[others[index]].health >= 70) {
                    break;
                }
            }

            if(index < 0) {
                list = defenders;
                for(index = defenderCount - 1; index >= 0 && this.state.secondary.officers[defenders[index]].health < 70; index--) {}
            }

            if(index < 0) {
                list = attackers;
                for(index = attackerCount - 1; index >= 0 && this.state.secondary.officers[attackers[index]].health < 70; index--) {}
            }

            int keep;
            if(index < 0) {
                // No officer has health 70 or more, so the healthiest overall stays. The first
                // such officer wins ties.
                byte bestHealth = this.state.secondary.officers[0].health;
                keep = 0;
                for(int i = 1; i < this.state.secondary.unitCount; i++) {
                    if(bestHealth < this.state.secondary.officers[i].health) {
                        keep = i;
                        bestHealth = this.state.secondary.officers[i].health;
                    }
                }
            }
            else {
                keep = list[index];
            }

            // keep is an index into officers, compared directly with the stored indices. Attackers
            // move first, then defenders, then others, until primary reaches 10.
            for(int i = 0; i < attackerCount && this.state.primary.unitCount < 10; i++) {
                if(attackers[i] != keep) {
                    this.state.secondary.unitCount--;
                    this.state.primary.officers[this.state.primary.unitCount] = this.state.secondary.officers[attackers[i]];
                    this.state.secondary.officers[attackers[i]] = null;
                    this.state.primary.unitCount++;
                }
            }

            for(int i = 0; i < defenderCount && this.state.primary.unitCount < 10; i++) {
                if(defenders[i] != keep) {
                    this.state.secondary.unitCount--;
                    this.state.primary.officers[this.state.primary.unitCount] = this.state.secondary.officers[defenders[i]];
                    this.state.secondary.officers[defenders[i]] = null;
                    this.state.primary.unitCount++;
                }
            }

            for(int i = 0; i < otherCount && this.state.primary.unitCount < 10; i++) {
                if(others[i] != keep) {
                    this.state.secondary.unitCount--;
                    this.state.primary.officers[this.state.primary.unitCount] = this.state.secondary.officers[others[i]];
                    this.state.secondary.officers[others[i]] = null;
                    this.state.primary.unitCount++;
                }
            }
        }
        else {
            // Attackers and defenders are taken from index 1 in steps of 2, so the strongest of
            // each list stays. The budget is checked before each move, so the last move may
            // overshoot it.
            for(int i = 1; i < attackerCount && this.state.primary.unitCount < 10 && budget > 0; i += 2) {
                this.state.secondary.unitCount--;
                this.state.primary.officers[this.state.primary.unitCount] = this.state.secondary.officers[attackers[i]];
                budget -= this.unitValue(this.state.secondary.officers[attackers[i]]);
                this.state.secondary.officers[attackers[i]] = null;
                this.state.primary.unitCount++;
            }

            for(int i = 1; i < defenderCount && this.state.primary.unitCount < 10 && budget > 0; i += 2) {
                this.state.secondary.unitCount--;
                this.state.primary.officers[this.state.primary.unitCount] = this.state.secondary.officers[defenders[i]];
                budget -= this.unitValue(this.state.secondary.officers[defenders[i]]);
                this.state.secondary.officers[defenders[i]] = null;
                this.state.primary.unitCount++;
            }

            // Others are taken from index 0 in steps of 2. The sweep below then fills from the
            // weakest end.
            for(int i = 0; i < otherCount && this.state.primary.unitCount < 10 && budget > 0; i += 2) {
                this.state.secondary.unitCount--;
                this.state.primary.officers[this.state.primary.unitCount] = this.state.secondary.officers[others[i]];
                budget -= this.unitValue(this.state.secondary.officers[others[i]]);
                this.state.secondary.officers[others[i]] = null;
                this.state.primary.unitCount++;
            }

            // The null check skips officers already moved by the stepped pass. Secondary keeps at
            // least one officer.
            for(int i = otherCount - 1; i >= 0 && this.state.primary.unitCount < 10 && budget > 0 && this.state.secondary.unitCount > 1; i--) {
                if(this.state.secondary.officers[others[i]] != null) {
                    this.state.secondary.unitCount--;
                    this.state.primary.officers[this.state.primary.unitCount] = this.state.secondary.officers[others[i]];
                    budget -= this.unitValue(this.state.secondary.officers[others[i]]);
                    this.state.secondary.officers[others[i]] = null;
                    this.state.primary.unitCount++;
                }
            }
        }

        // Both generals are re-sorted. If secondary's leader left, its slot 0 is empty and
        // sortUnits promotes a replacement.
        this.sortUnits(this.state.primary);
        this.sortUnits(this.state.secondary);
    }

    /**
     * Looks for an officer to top up among generals whose flags include bit 4 and that hold at
     * least 100 grain. It records state.primary, state.officer and action 19.
     */
    public final void planReplenish(final Battle battle) {
        byte best = -1;
        for(byte g = 0; g < this.generalCount; g++) {
            General general = this.generals[g];
            if((general.flags & 4) == 4 && general.grain >= 100) {
                for(byte u = 0; u < general.unitCount; u++) {
                    // An officer qualifies when its troops are more than 30 below its capacity.
                    if(general.officers[u].capacity - 30 > general.officers[u].troops) {
                        if(general.officers[u].defense > general.officers[u].attack) {
                            if(general.officers[u].defense > best) {
                                best = general.officers[u].defense;
                                this.state.primary = general;
                                this.state.officer = general.officers[u];
                            }
                        }
                        else if(general.officers[u].attack > best) {
                            best = general.officers[u].attack;
                            this.state.primary = general;
                            this.state.officer = general.officers[u];
                        }

                        this.state.action = 19;
                    }
                }
            }
        }

        if(best >= 0) {
            this.state.action = 19;
        }
    }

    /**
     * Rates one officer against the best found so far and returns a priority from 1 to 8. If no
     * tier applies, it returns 0. Stat is the higher of defense and attack.
     * Lower health and higher stat give higher priority.
     */
    public final byte scoreUnitAction(final Officer officer, final byte bestStat, final byte bestScore) {
        byte stat;
        if(officer.defense > officer.attack) {
            stat = officer.defense;
        }
        else {
            stat = officer.attack;
        }

        // Top tier ignores bestScore. Stat 85 with health 30 beats any earlier pick with a lower
        // stat.
        if(stat >= 80 && stat > bestStat && officer.health <= 35) {
            return 8;
        }

        // Example: stat 85, health 40, bestStat 70, bestScore 3 fails the first test on health and
        // returns 7 here.
        if(bestScore < 8 && stat >= 80 && stat > bestStat && officer.health <= 50) {
            return 7;
        }

        if(bestScore < 7 && stat > bestStat && officer.health <= 35) {
            return 6;
        }

        if(bestScore < 6 && stat >= 80 && stat > bestStat && officer.health <= 70) {
            return 5;
        }

        if(bestScore < 5 && stat > bestStat && officer.health < 50) {
            return 4;
        }

        if(bestScore < 4 && stat >= 90 && stat > bestStat && officer.health < 90) {
            return 3;
        }

        if(bestScore < 3 && stat >= 80 && stat > bestStat && officer.health < 90) {
            return 2;
        }

        if(bestScore < 2 && stat >= bestStat && officer.health < 70) {
            return 1;
        }

        return 0;
    }

    /**
     * Half the time it does nothing. Otherwise it rates every officer of generals with at least
     * 200 grain or a non-zero spy value. It then gates action 8 on a second random roll weighted
     * by the best score found.
     */
    public final void maybeUpgrade(final Battle battle) {
        byte bestStat = -1;
        byte bestScore = 0;
        if(this.game.random.nextInt() % 2 > 0) {
            return;
        }

        // The scan covers battle.generals, not this.generals.
        for(byte g = 0; g < battle.generalCount; g++) {
            General general = battle.generals[g];
            if(general.grain >= 200 || general.spy != 0) {
                for(byte u = 0; u < general.unitCount; u++) {
                    byte score;
                    if((score = this.scoreUnitAction(general.officers[u], bestStat, bestScore)) > 0) {
                        this.state.primary = general;
                        this.state.officer = general.officers[u];
                        if(this.state.officer.defense > this.state.officer.attack) {
                            bestStat = this.state.officer.defense;
                        }
                        else {
                            bestStat = this.state.officer.attack;
                        }

                        bestScore = score;
                    }
                }
            }
        }

        byte roll = (byte) (this.game.random.nextInt() % 10);
        // Scores 1 and 2 proceed only on a roll of 9. Scores 3 and 4 need 7 or more, and score 5
        // needs 5 or more. Scores 6 to 8 always proceed.
        switch(bestScore) {
            case 0:
                return;
            case 1:
            case 2:
                if(roll < 9) {
                    return;
                }

                break;
            case 3:
            case 4:
                if(roll < 7) {
                    return;
                }

                break;
            case 5:
                if(roll < 5) {
                    return;
                }

                break;
            default:
                break;
        }

        this.state.action = 8;
    }

    /**
     * Chooses a friendly neighbour to supply general with power and stores it in state.secondary.
     * It returns 0 for a rear pick, 1 for a front one, and -1 for none.
     */
    public final int pickPowerTarget(final General general) {
        General best = null;
        General frontBest = null;
        short bestPower = -1;
        short frontPower = -1;
        for(byte n = 0; n < general.neighborCount; n++) {
            General neighbor = this.game.generals[general.neighborIds[n]];
            if(neighbor.ownerId == general.ownerId) {
                if(!this.isFront(neighbor)) {
                    if(neighbor.power > bestPower) {
                        bestPower = neighbor.power;
                        best = neighbor;
                    }
                }
                else if(bestPower < 1000 && neighbor.power > frontPower) {
                    frontPower = neighbor.power;
                    frontBest = neighbor;
                }
            }
        }

        // Tests are ordered. A rear one with 1000 power wins outright. Next, a front one wins if
        // it has at least 600 power and beats the best rear one by 500. Finally a rear one with
        // 400 power wins. Rear 300 against front 900 returns 1.
        if(bestPower >= 1000) {
            this.state.secondary = best;
            return 0;
        }

        if(frontPower - bestPower >= 500 && frontPower >= 600) {
            this.state.secondary = frontBest;
            return 1;
        }

        if(bestPower >= 400) {
            this.state.secondary = best;
            return 0;
        }

        return -1;
    }

    /**
     * Same selection as pickPowerTarget but measured on grain. The thresholds are 1000, 600 with a
     * margin of 500, and 400.
     */
    public final int pickGrainTarget(final General general) {
        General best = null;
        General frontBest = null;
        short bestGrain = -1;
        short frontGrain = -1;
        for(byte n = 0; n < general.neighborCount; n++) {
            General neighbor = this.game.generals[general.neighborIds[n]];
            if(neighbor.ownerId == general.ownerId) {
                if(!this.isFront(neighbor)) {
                    if(neighbor.grain > bestGrain) {
                        bestGrain = neighbor.grain;
                        best = neighbor;
                    }
                }
                else if(bestGrain < 1000 && neighbor.grain > frontGrain) {
                    frontGrain = neighbor.grain;
                    frontBest = neighbor;
                }
            }
        }

        if(bestGrain >= 1000) {
            this.state.secondary = best;
            return 0;
        }

        if(frontGrain - bestGrain >= 500 && frontGrain >= 600) {
            this.state.secondary = frontBest;
            return 1;
        }

        if(bestGrain >= 400) {
            this.state.secondary = best;
            return 0;
        }

        return -1;
    }

    /**
     * Same selection on grain plus power. A rear one wins at 1500. A front one needs 1500 and a
     * lead of 800. The last fallback is a rear one at 800.
     */
    public final int pickTotalTarget(final General general) {
        General best = null;
        General frontBest = null;
        int bestTotal = -1;
        int frontTotal = -1;
        for(byte n = 0; n < general.neighborCount; n++) {
            General neighbor = this.game.generals[general.neighborIds[n]];
            if(neighbor.ownerId == general.ownerId) {
                if(!this.isFront(neighbor)) {
                    if(neighbor.grain + neighbor.power > bestTotal) {
                        bestTotal = neighbor.grain + neighbor.power;
                        best = neighbor;
                    }
                }
                else if(bestTotal < 1500 && neighbor.grain + neighbor.power > frontTotal) {
                    frontTotal = neighbor.grain + neighbor.power;
                    frontBest = neighbor;
                }
            }
        }

        if(bestTotal >= 1500) {
            this.state.secondary = best;
            return 0;
        }

        if(frontTotal - bestTotal >= 800 && frontTotal >= 1500) {
            this.state.secondary = frontBest;
            return 1;
        }

        if(bestTotal >= 800) {
            this.state.secondary = best;
            return 0;
        }

        return -1;
    }

    /**
     * Like pickTotalTarget with thresholds 2000 and 1000. The front margin is measured against
     * general's own grain plus power, not against the best rear one.
     */
    public final int pickCombinedTarget(final General general) {
        General best = null;
        General frontBest = null;
        int bestTotal = -1;
        int frontTotal = -1;
        for(byte n = 0; n < general.neighborCount; n++) {
            General neighbor = this.game.generals[general.neighborIds[n]];
            if(neighbor.ownerId == general.ownerId) {
                if(!this.isFront(neighbor)) {
                    if(neighbor.grain + neighbor.power > bestTotal) {
                        bestTotal = neighbor.grain + neighbor.power;
                        best = neighbor;
                    }
                }
                else if(bestTotal < 2000 && neighbor.grain + neighbor.power > frontTotal) {
                    frontTotal = neighbor.grain + neighbor.power;
                    frontBest = neighbor;
                }
            }
        }

        if(bestTotal >= 2000) {
            this.state.secondary = best;
            return 0;
        }

        // Example: general total 500 and front total 3200 gives a gap of 2700, which passes both
        // tests and returns 1.
        if(frontTotal - general.grain - general.power >= 1000 && frontTotal >= 3000) {
            this.state.secondary = frontBest;
            return 1;
        }

        if(bestTotal >= 1000) {
            this.state.secondary = best;
            return 0;
        }

        return -1;
    }

    /**
     * Finds the neediest own general that has a friendly supplier and sets state.primary and
     * state.secondary. The tiers are: power under 200 (priority 4), grain under 200 (3), grain
     * plus power under 1000 (2), and under 4000 (1). lowest is shared across tiers, so a later
     * general must beat the last recorded value whatever metric produced it. The return is the
     * picker's 0 or 1.
     */
    public final int pickBestMove(final Battle battle) {
        int result = 0;
        short lowest = 10000;
        int priority = 0;
        this.state.primary = null;
        this.state.secondary = null;
        for(byte g = 0; g < this.generalCount; g++) {
            General general = this.generals[g];
            int choice;
            // Each picker runs only after the cheaper tests pass. It writes state.secondary only
            // when it succeeds, and primary is then set beside it, so the pair always matches.
            if(general.power < 200 && general.power < lowest && (choice = this.pickPowerTarget(general)) >= 0) {
                this.state.primary = general;
                lowest = general.power;
                priority = 4;
                result = choice;
            }
            else if(priority < 4 && general.grain < 200 && general.grain < lowest && (choice = this.pickGrainTarget(general)) >= 0) {
                this.state.primary = general;
                lowest = general.grain;
                priority = 3;
                result = choice;
            }
            else {
                int total = general.grain + general.power;
                if(total < lowest) {
                    if(priority < 3 && total < 1000 && (choice = this.pickTotalTarget(general)) >= 0) {
                        this.state.primary = general;
                        lowest = (short) (general.grain + general.power);
                        priority = 2;
                        result = choice;
                    }
                    else if(priority < 2 && total < 4000 && (choice = this.pickCombinedTarget(general)) >= 0) {
                        this.state.primary = general;
                        lowest = (short) (general.grain + general.power);
                        priority = 1;
                        result = choice;
                    }
                }
            }
        }

        // Priorities 3 and 4 always set action 12. Priority 2 sets it on a positive roll mod 2,
        // and priority 1 only on a roll of 4 mod 5.
        if(priority > 2 || priority == 2 && this.game.random.nextInt() % 2 > 0 || priority == 1 && this.game.random.nextInt() % 5 > 3) {
            this.state.action = 12;
        }

        return result;
    }

    /**
     * Works through the reserve generals. In the first pass, a reserve with more than one unit
     * next to a front general sends all but one officer there and the method returns true. A
     * later pass records the weakest neighbour of any reserve rich in grain or power, then calls
     * advance(1).
     */
    public final boolean tryAttackWeakest(final Battle battle) {
        int lowestTotal = 20000;
        int lowestFrontTotal = 20000;
        int foundFront = 0;
        for(byte r = 0; r < this.reserveCount; r++) {
            if(this.reserves[r].unitCount > 1) {
                for(byte n = 0; n < this.reserves[r].neighborCount; n++) {
                    General neighbor = this.game.generals[this.reserves[r].neighborIds[n]];
                    if(this.isFront(neighbor)) {
                        this.state.secondary = this.reserves[r];
                        this.state.primary = neighbor;
                        // A budget of unitCount - 1 is at most 9, so transferUnits keeps exactly
                        // one officer in the reserve.
                        this.transferUnits(this.reserves[r].unitCount - 1);
                        return true;
                    }
                }

                // Second ring: a neighbour that itself borders a front general receives the
                // reserve's officers, and the scan continues.
                for(byte n = 0; n < this.reserves[r].neighborCount; n++) {
                    General neighbor = this.game.generals[this.reserves[r].neighborIds[n]];
                    for(byte m = 0; m < neighbor.neighborCount; m++) {
                        if(this.isFront(this.game.generals[neighbor.neighborIds[m]])) {
                            this.state.secondary = this.reserves[r];
                            this.state.primary = neighbor;
                            this.transferUnits(this.reserves[r].unitCount - 1);
                        }
                    }
                }
            }
        }

        // Only reserves with more than 4000 grain or power act here. Once a front neighbour has
        // been recorded, foundFront stops plain neighbours from replacing it.
        for(byte r = 0; r < this.reserveCount; r++) {
            if(this.reserves[r].grain > 4000 || this.reserves[r].power > 4000) {
                for(byte n = 0; n < this.reserves[r].neighborCount; n++) {
                    General neighbor = this.game.generals[this.reserves[r].neighborIds[n]];
                    if(neighbor.grain <= 3000 || neighbor.power <= 3000) {
                        if(this.isFront(neighbor) && lowestFrontTotal > neighbor.grain + neighbor.power) {
                            foundFront = 1;
                            lowestFrontTotal = neighbor.grain + neighbor.power;
                            this.state.primary = neighbor;
                            this.state.secondary = this.reserves[r];
                        }

                        if(foundFront < 1 && lowestTotal > neighbor.grain + neighbor.power) {
                            lowestTotal = neighbor.grain + neighbor.power;
                            this.state.primary = neighbor;
                            this.state.secondary = this.reserves[r];
                        }
                    }
                }
            }
        }

        // Both totals start at 20000, so dropping below it means a candidate was recorded.
        if(lowestFrontTotal < 20000 || lowestTotal < 20000) {
            this.advance(1);
        }

        return false;
    }

    /**
     * Tries three fixes in order and reports whether one applied. First, turn grain into power for
     * a low-power general whose flags include bit 8. Second, the reverse for a low-grain one.
     * Third, call equipOfficer for a strong attacker with weak defense in a general whose flags
     * include bit 2.
     */
    public final boolean tryRebalance() {
        // lowest is set only by values under 200. Below 200 therefore means chosen was assigned.
        // If the first pass finds nothing, it stays 10000 for the second pass.
        short lowest = 10000;
        Officer chosenOfficer = null;
        General chosen = null;
        for(byte g = 0; g < this.generalCount; g++) {
            if((this.generals[g].flags & 8) == 8 && this.generals[g].power < 200
                    && this.generals[g].grain >= 500 && this.generals[g].power < lowest) {
                lowest = this.generals[g].power;
                chosen = this.generals[g];
            }
        }

        // Convert grain into power
        if(lowest < 200) {
            // Grain 900 adds 900 * 4 / 9 = 400 power and removes 900 / 3 = 300 grain.
            chosen.power += chosen.grain * 4 / 9;
            chosen.grain -= chosen.grain / 3;
            return true;
        }

        for(byte g = 0; g < this.generalCount; g++) {
            if((this.generals[g].flags & 8) == 8 && this.generals[g].grain < 200
                    && this.generals[g].power >= 500 && this.generals[g].grain < lowest) {
                lowest = this.generals[g].grain;
                chosen = this.generals[g];
            }
        }

        // Convert power into grain
        if(lowest < 200) {
            // Power 900 adds 225 grain and removes 300 power.
            chosen.grain += chosen.power / 4;
            chosen.power -= chosen.power / 3;
            return true;
        }

        short bestAttack = 0;
        for(byte g = 0; g < this.generalCount; g++) {
            for(byte u = 0; u < this.generals[g].unitCount; u++) {
                // The officer must have defense under 80 and health of at least 70. Across all
                // such officers, the highest attack wins, and the first one found wins ties.
                if((this.generals[g].flags & 2) == 2 && this.generals[g].grain >= 100
                        && this.generals[g].officers[u].attack > bestAttack && this.generals[g].officers[u].defense < 80
                        && this.generals[g].officers[u].health >= 70) {
                    chosen = this.generals[g];
                    chosenOfficer = chosen.officers[u];
                    bestAttack = chosenOfficer.attack;
                }
            }
        }

        // bestAttack stays 0 unless an officer was chosen, so chosen is non-null here.
        if(bestAttack > 0) {
            this.equipOfficer(chosen, chosenOfficer);
            return true;
        }

        return false;
    }

    /**
     * Returns the empire officer with the highest attack whose health is below 100 and whose
     * defense is low enough compared with referenceDefense. It returns null if none qualifies.
     */
    public final Officer findUnitToSwap(final byte referenceDefense) {
        Officer best = null;
        byte bestAttack = 0;
        for(byte g = 0; g < this.empire.faction.generalCount; g++) {
            for(byte u = 0; u < this.empire.faction.generals[g].unitCount; u++) {
                Officer officer = this.empire.faction.generals[g].officers[u];
                // Defense must be at least 20 below the reference. At health 90 to 96 it must be
                // 40 below, and at 97 to 99, 70 below. With reference 90, an officer at health 95
                // needs defense 50 or less.
                if(officer.attack > bestAttack && officer.health < 100
                        && (officer.health <= 96 || officer.defense + 70 <= referenceDefense)
                        && (officer.health <= 89 || officer.defense + 40 <= referenceDefense)
                        && officer.defense + 20 <= referenceDefense) {
                    best = officer;
                    bestAttack = officer.attack;
                }
            }
        }

        return best;
    }

    /**
     * Finds the lowest-health officer in any general at indices 1 to 36 not owned by the battle's
     * owner. It also finds the battle side's highest-defense officer. A very weak target is
     * recruited outright. Otherwise findUnitToSwap supplies a helper for bribeOfficer, and false
     * is returned when neither applies.
     */
    public final boolean tryPoachOfficer(final Battle battle) {
        General targetCity = null;
        General ownCity = null;
        Officer weakest = null;
        Officer strongest = null;
        byte lowestHealth = 100;
        for(byte c = 1; c < 37; c++) {
            General general = this.game.generals[c];
            if(general.ownerId != battle.ownerId) {
                for(byte u = 0; u < general.unitCount; u++) {
                    if(lowestHealth > general.officers[u].health) {
                        targetCity = general;
                        weakest = general.officers[u];
                        lowestHealth = weakest.health;
                    }
                }
            }
        }

        // Starting at 100 with a strict comparison means only health below 100 counts. A value of
        // 100 here means weakest was never set.
        if(lowestHealth == 100) {
            return false;
        }

        byte bestDefense = 0;
        for(byte g = 0; g < battle.generalCount; g++) {
            for(byte u = 0; u < battle.generals[g].unitCount; u++) {
                if(battle.generals[g].officers[u].defense > bestDefense) {
                    ownCity = battle.generals[g];
                    strongest = ownCity.officers[u];
                    bestDefense = strongest.defense;
                }
            }
        }

        // Recruiting needs the target below 35 health and the own general below 10 units.
        if(weakest.health < 35 && ownCity.unitCount < 10) {
            this.recruitEnemyOfficer(ownCity, targetCity, strongest, weakest);
            return true;
        }

        Officer helper;
        if((helper = this.findUnitToSwap(bestDefense)) != null) {
            this.bribeOfficer(targetCity, strongest, helper);
            return true;
        }

        return false;
    }

    /**
     * Returns the highest-skill officer among the first unitCount entries. The first one wins
     * ties, and officers[0] must exist.
     */
    public final Officer bestSkillOfficer(final General general) {
        Officer best = general.officers[0];
        byte bestSkill = best.skill;
        for(byte u = 1; u < general.unitCount; u++) {
            if(bestSkill < general.officers[u].skill) {
                best = general.officers[u];
                bestSkill = best.skill;
            }
        }

        return best;
    }

    public final Officer bestBalancedOfficer(final General general) {
        Officer best = general.officers[0];
        // Score is defense plus half skill, rounded down. Defense 70 with skill 81 scores 110.
        int bestScore = best.defense + best.skill / 2;
        for(byte u = 1; u < general.unitCount; u++) {
            if(bestScore < general.officers[u].defense + general.officers[u].skill / 2) {
                best = general.officers[u];
                bestScore = best.defense + best.skill / 2;
            }
        }

        return best;
    }

    /**
     * With fewer than 10 units and at least one candidate, it calls recruitCandidate with the
     * best-skill officer and a randomly indexed candidate. Otherwise it calls searchTalent with
     * the best-balanced officer.
     */
    public final void recruitTalent(final General general) {
        if(general.unitCount < 10 && general.candidateCount > 0) {
            this.recruitCandidate(general, this.bestSkillOfficer(general), general.candidates[this.game.random.nextInt() % general.candidateCount]);
            return;
        }

        this.searchTalent(general, this.bestBalancedOfficer(general));
    }

    public final Officer bestDefenseOfficer(final General general) {
        Officer best = general.officers[0];
        byte bestDefense = best.defense;
        for(byte u = 1; u < general.unitCount; u++) {
            if(bestDefense < general.officers[u].defense) {
                best = general.officers[u];
                bestDefense = best.defense;
            }
        }

        return best;
    }

    /**
     * Uses the highest-defense officer for one development step. Loyalty below 60 is handled
     * first. Then, half the time, farming or commerce is developed if either is below 999.
     * Otherwise population below 990000 is grown, and loyalty is the final fallback.
     */
    public final void developCity(final General general) {
        Officer officer = this.bestDefenseOfficer(general);
        if(general.loyalty < 60) {
            this.improveLoyalty(general, officer);
            return;
        }

        if(this.game.random.nextInt() % 2 > 0) {
            if(general.farming < 999 && general.commerce < 999) {
                // Months 4 to 9 favour commerce while both are below 999. Other months favour
                // farming.
                if(this.game.month >= 4 && this.game.month < 10) {
                    this.developCommerce(general, officer);
                    return;
                }

                this.developFarming(general, officer);
                return;
            }

            if(general.farming < 999) {
                this.developFarming(general, officer);
                return;
            }

            if(general.commerce < 999) {
                this.developCommerce(general, officer);
                return;
            }
        }

        if(general.population < 990000) {
            this.growPopulation(general, officer);
            return;
        }

        this.improveLoyalty(general, officer);
    }

    /**
     * Picks a reserve on a roll above 7 mod 10 if any reserves exist, otherwise a random own
     * general. It then rolls up to 10 times for a side action. Rolls under 40 try
     * tryAttackWeakest, under 100 tryRebalance, under 200 tryPoachOfficer, under 300
     * recruitTalent, and under 500 developCity.
     */
    public final void randomAction(final Battle battle) {
        General general;
        if(this.game.random.nextInt() % 10 > 7 && this.reserveCount > 0) {
            general = this.reserves[this.game.random.nextInt() % this.reserveCount];
        }
        else {
            general = this.generals[this.game.random.nextInt() % this.generalCount];
        }

        // Development actions are only possible when the city can still improve
        int range;
        // With range 300, the developCity band from 300 to 499 can never be rolled.
        if(general.grain >= 50 && (general.farming < 999 || general.commerce < 999 || general.population < 990000 || general.loyalty < 99)) {
            range = 500;
        }
        else {
            range = 300;
        }

        byte attempt;
        for(attempt = 0; attempt < 10; attempt++) {
            int roll;
            // The three try methods can fail and trigger another roll. recruitTalent and
            // developCity always end the loop.
            if((roll = this.game.random.nextInt() % range) < 40) {
                if(this.tryAttackWeakest(battle)) {
                    break;
                }
            }
            else if(roll < 100) {
                if(this.tryRebalance()) {
                    break;
                }
            }
            else if(roll < 200) {
                if(this.tryPoachOfficer(battle)) {
                    break;
                }
            }
            else {
                if(roll < 300) {
                    this.recruitTalent(general);
                    break;
                }

                if(roll < 500) {
                    this.developCity(general);
                    break;
                }
            }
        }

        // attempt reaches 10 only when every roll failed, and recruitTalent then runs as the
        // fallback.
        if(attempt >= 10) {
            this.recruitTalent(general);
        }
    }
}
