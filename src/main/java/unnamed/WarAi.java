/*
 * Decides one AI faction's moves in a battle by choosing an acting general, a target general or
 * officer, and a numeric command code, and writing them into the inherited state object. Scoring
 * helpers compare the troops, officer counts and attack and defense values of generals and their
 * neighbours. Deciders call these helpers behind Game.random rolls and set state.command when a
 * candidate qualifies. Several deciders first reset state.actor, state.target or state.command, so
 * each result must be read before the next decider overwrites it. Movement helpers then shift
 * officers and soldiers between state.actor and state.target, so those fields must already be set;
 * runOneTurn is a separate path that hands one general to inherited order and stratagem methods.
 */
package unnamed;

public final class WarAi extends Ai {

	public WarAi(GameContext context, Faction faction) { super(context, faction); }

	/**
	 * Delegates the whole turn to the inherited playTurn.
	 */
	public final void takeTurn(Battle battle) { this.playTurn(battle); }

	/**
	 * Score of attacker attacking defender; findBestAttack treats 1000 or more as worth doing.
	 * Integer division runs left to right, e.g. defense 180 gives 180/4=45, 45*1000/45=1000. When
	 * that reaches the attacker's troops, troops are used instead; the defender's troops are
	 * subtracted and each extra officer is worth 200.
	 */
	public final int evaluateMove(General attacker, General defender) {
			// attack potential from defense, capped by the attacker's own troops
			int movePotential = attacker.defense / 4 * 1000 / 45;
			if(movePotential >= attacker.troops)
		        movePotential = attacker.troops - defender.troops;
		     else
		        movePotential -= defender.troops;
		  // Each officer of difference is worth 200 either way: 5 attacking officers against 3
		  // defending add 400, while 2 against 4 subtract 400.
		  movePotential += (attacker.officerCount - defender.officerCount) * 200;
		   return movePotential;
	}

	public final int findBestAttack(Battle battle) {

		// retVal starts at 999 and the comparison below is strict, so only scores of at least 1000
		// are ever recorded; that is the same bar the final check uses to issue the attack.
		int potentialAttack = 0, isSelfAttack = 0, retVal = 999;
		General attacker = null, defender = null;

		// isSelfAttack is set when any configured faction has the battle's factionId; in that case
		// defenders whose faction equals this faction leader's id are skipped.
		for(byte i = 0; i < Config.factionCount; i++)
			if (Game.factions[i].id == battle.factionId) {
			      isSelfAttack = 1;
				  break;
			}

		// If no score reaches 1000, command stays -1 and actor and target keep whatever earlier
		// calls left in them.
		state.command = -1;
		for (byte i = 0; i < generalCount; i++) {
			attacker = generals[i];
			// Generals with two or fewer officers are never used as attackers. For the rest, every
			// neighbour of another faction is scored, and on equal scores the first one found is
			// kept.
			if (attacker.officerCount > 2) {
				for (byte j = 0; j < attacker.neighbourCount; j++) {
					defender = Game.generals[attacker.neighbours[j]];

					if (attacker.factionId != defender.factionId
							&& (isSelfAttack == 0 || defender.factionId != faction.leader.id)
							&& (potentialAttack = evaluateMove(attacker, defender)) > retVal) {
						retVal = potentialAttack;
						state.actor = attacker;
						state.target = defender;
				 	}
				}
			}
		}

		// Command 3 is issued with the best attacker and defender already stored in state.
		if(retVal >= 1000)
			state.command = 3;
		return retVal;
	}

	public final int getDifficultyTier(int attackPotential) {
		// Tier is the score in whole thousands, e.g. 2400 gives tier 2 and threshold 50, and a
		// random remainder above 50 then resets command to -1. Tiers 1 to 3 keep the command
		// progressively more often, while tier 0 and tiers above 3 use 80.
		int difficultyThreshold, difficultyTier = attackPotential / 1000;
		switch (difficultyTier) {
		case 1:
			difficultyThreshold = 20;
			break;
		case 2:
			difficultyThreshold = 50;
			break;
		case 3:
			difficultyThreshold = 70;
			break;
		default:
			difficultyThreshold = 80;
			break;
		}

		if (Game.random.next() % 100 > difficultyThreshold)
			state.command = -1;

		return difficultyTier;
	}

	/**
	 * Takes the first officer with the highest ability, since the strict < keeps earlier ties, and
	 * records it as the general's commander. The officers before it move one slot later so it
	 * lands at index 0 with the others' order kept: abilities 50, 80, 70 become 80, 50, 70.
	 * officers[0] must be non-null, because its id and title are read even when count is 1 or
	 * less.
	 */
	public final void promoteStrongestOfficer(General general, Officer officers[], byte count) {
		byte bestIndex = 0;
		Officer officer = officers[0];
		for (byte i = 1; i < count; i++) {
			if (officer.ability < officers[i].ability) {
				officer = officers[i];
				bestIndex = i;
			}
		}
		general.commanderId = officer.id;
		general.commanderTitle = officer.title;
		// shift the officers before the strongest one down and put it first
		for (byte i = bestIndex; i > 0; i--)
			officers[i] = officers[i - 1];
		officers[0] = officer;
	}

	/**
	 * Moves one officer to index 0 by swapping it with the current first. An officer whose id
	 * equals state.actor.factionId is taken as soon as the loop reaches it. Otherwise the first
	 * officer with the highest morale wins, and since bestMorale starts at -1, morale 0 is enough.
	 * With count 0, both writes put officers[0] back in place.
	 */
	public final void selectActiveOfficer(Officer[] officers, byte count) {
		Officer best = officers[0];
		byte bestMorale = -1;
		byte idx = 0;
		for (byte i = 0; i < count; i++) {
			if (officers[i].id == state.actor.factionId) {
				Officer tmp = officers[0];
				officers[0] = officers[i];
				officers[i] = tmp;
				return;
			}
			if (officers[i].morale > bestMorale) {
				best = officers[i];
				idx = i;
				bestMorale = best.morale;
			}
		}
		// A swap, not a shift: the old first officer takes the winner's slot, so the rest keep
		// their positions.
		officers[idx] = officers[0];
		officers[0] = best;
	}

	/**
	 * Draws random officers out of the actor until their soldiers plus 200 each cover the target's
	 * strength plus (roll % threshold)*1000. At least one officer always stays behind. free
	 * marks slots still free (1) or taken (0), so it needs one entry per possible officer, up to
	 * 10.
	 */
	public final byte chooseDeployment(Officer[] officers, int threshold) {
		byte[] free = { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
		byte available = state.actor.officerCount;
		// margin starts at minus the target's strength: 3000 troops and 4 officers give -3800.
		int margin = -1 * (state.target.troops + state.target.officerCount * 200);
		byte drawn = 0;
		int slot = 0;
		// With a remainder of 2, targetForce is 2000, so officers are drawn until their soldiers
		// plus 200 each reach 5800. threshold must be nonzero, because a remainder by zero throws.
		int targetForce = Game.random.next() % threshold * 1000;

		while (available > 1) {
			int selection = 0;
			int randomRoll = Game.random.next() % available + 1;
			// walk over the still available slots until the randomRoll-th one is reached
			while ((selection += free[slot]) != randomRoll) {
				slot++;
			  if (slot == state.actor.officerCount)
					slot = 0;
			}

			officers[drawn] = state.actor.officers[slot];
			// The drawn slot is cleared in the actor's array and marked taken in free, so it can
			// be neither drawn twice nor kept by the actor.
			state.actor.officers[slot] = null;
			margin += officers[drawn].soldiers;
			margin += 200;
			drawn++;

			free[slot] = 0;
			available--;

			if (margin >= targetForce)
				break;
		}

		// officerCount now counts only the officers left behind.
		state.actor.officerCount = available;

		// If slot 0, where promoteStrongestOfficer keeps the commander, was drawn, a new commander
		// is named after compactOfficers; otherwise only compactOfficers runs.
		if (state.actor.officers[0] == null) {
			compactOfficers(state.actor, state.actor.officers, available);
			promoteStrongestOfficer(state.actor, state.actor.officers, available);
		} else
			compactOfficers(state.actor, state.actor.officers, available);

		// The deployed group gets its lead officer at index 0 before the count is returned.
		selectActiveOfficer(officers, drawn);
		return drawn;
	}

	public final void chooseReinforcement(Battle battle) {
		General general;
		int bestShortfall = 0;
		// A remainder above 1 out of 3 skips the reinforcement check for this call.
		if (Game.random.next() % 3 > 1)
			return;
		for (byte i = 0; i < generalCount; i++) {
			general = generals[i];
			// Shortfall is the troops missing against 1000 per officer: 4 officers with 2500
			// troops lack 1500.
			int shortfall = general.officerCount * 1000 - general.troops;
			if (shortfall > 0 && (general.attack >= 50 || general.unrest > 0)) {
				// The cap is (attack - 50) * 5, so attack 250 allows 1000 and cuts the shortfall
				// above to 1000. Attack below 50 with unrest gives a negative cap, and such a
				// general can never win.
				int maxReinforce = (general.attack - 50) * 5;
				if (shortfall > maxReinforce)
					shortfall = maxReinforce;
				// With >=, a later general wins ties. A capped value of 0, at attack 50, sets
				// actor without leading to command 2.
				if (shortfall >= bestShortfall) {
					state.actor = general;
					bestShortfall = shortfall;
				}
			}
		}

		// Command 2 is set only when some general had a positive capped shortfall.
		if (bestShortfall > 0)
			state.command = 2;
	}

	/**
	 * Gives 1000 soldiers to each officer per full thousand of troops and the remainder to the
	 * next one: 2500 troops give 1000, 1000 and 500. Officers after that keep their soldiers.
	 */
	public final void balanceTroops() {
		byte idx;
		for (idx = 0; idx < state.actor.troops / 1000; idx++)
			state.actor.officers[idx].soldiers = 1000;

		if (idx < state.actor.officerCount)
			state.actor.officers[idx].soldiers = (short) (state.actor.troops % 1000);
	}

	/**
	 * Strength here is troops plus 200 per officer. Returns the largest neighbour strength minus
	 * the general's own, or -20000 with no neighbours: 2000 troops and 3 officers make 2600, a
	 * neighbour with 3000 and 2 makes 3400, so the result is 800.
	 */
	public final int maxNeighbourDelta(General general) {
		int best = -20000;
		for (byte i = 0; i < general.neighbourCount; i++) {
			General n = Game.generals[general.neighbours[i]];
			int nStrength = n.troops + n.officerCount * 200;
			int pStrength = general.troops + general.officerCount * 200;
			int delta = nStrength - pStrength;
			if (best < delta)
				best = delta;
		}
		return best;
	}

	/**
	 * Looks among same-faction neighbours with more than one officer for one to draw officers
	 * from. A neighbour for which isThreatened is false and which has the most officers wins, and
	 * the result is its officers minus one. Threatened neighbours count only while no such
	 * neighbour has been found and neighbourMax is positive. Then the one whose own
	 * maxNeighbourDelta is lowest, and below neighbourMax - 1999, is taken, and half the gap is
	 * returned, capped at neighbourMax: 2500 and -500 give 1500.
	 */
	public final int findRetreatTarget(General general, int neighbourMax) {
		byte mostOfficers = 1;
		int bestDelta = neighbourMax - 1999;
		for (byte i = 0; i < general.neighbourCount; i++) {
			General n = Game.generals[general.neighbours[i]];
			if (n.factionId != general.factionId || n.officerCount <= 1)
				continue;
			if (isThreatened(n)) {
				if (mostOfficers == 1 && neighbourMax > 0) {
					int candidateDelta = maxNeighbourDelta(n);
					if (candidateDelta < bestDelta) {
						state.target = n;
						bestDelta = candidateDelta;
					}
				}
			} else if (n.officerCount > mostOfficers) {
				state.target = n;
				mostOfficers = n.officerCount;
			}
		}
		if (mostOfficers > 1)
			return mostOfficers - 1;
		if (bestDelta < neighbourMax - 1999) {
			int value = (neighbourMax - bestDelta) / 2;
			return value > neighbourMax ? neighbourMax : value;
		}
		return 0;
	}

	/**
	 * Resets actor and target and, unless the random gate ends the call, looks at every general
	 * not holding exactly 10 officers. A general is kept only if findRetreatTarget finds a
	 * candidate for it, so state.target and the returned value belong to the last general kept,
	 * under command 1.
	 */
	public final int tryAttackPlan(Battle battle) {
		General general;
		int overallBest = -20000;
		int overallChoice = 0;
		state.actor = null;
		state.target = null;
		if (Game.random.next() % 3 > 1)
			return 0;
		for (byte i = 0; i < generalCount; i++) {
			general = generals[i];
			if (general.officerCount == 10)
				continue;
			int best = maxNeighbourDelta(general);
			// A general whose largest neighbour advantage does not beat the best so far is skipped
			// before findRetreatTarget runs, so it cannot change state.target.
			if (best <= overallBest)
				continue;
			int choice = findRetreatTarget(general, best);
			if (choice == 0)
				continue;
			overallChoice = choice;
			state.actor = general;
			state.command = 1;
			overallBest = best;
		}
		return overallChoice;
	}

	/**
	 * A needed value below 50 is taken as a number of officers and a larger one as a strength
	 * amount. Each move takes the target's last officer, appends it to the actor and shifts that
	 * officer's soldiers between the two troop totals.
	 */
	public final void transferTroops(int needed) {
		if (needed < 50) {
			try {
				for (int i = 0; i < needed; i++) {
					// Decrementing first makes officerCount index the target's last officer.
					state.target.officerCount--;
					state.actor.officers[state.actor.officerCount] = state.target.officers[state.target.officerCount];
					short amount = state.actor.officers[state.actor.officerCount].soldiers;
					state.actor.troops += amount;
					state.target.troops -= amount;
					state.target.officers[state.target.officerCount] = null;
					state.actor.officerCount++;
					// Moving stops once the actor holds 10 officers.
					if (state.actor.officerCount >= 10)
						return;
				}
			} catch (Exception e) {
				// An exception ends the moves and leaves the ones already made in place.
				System.out.println("move error" + e.toString());
			}
		} else {
			try {
				int transferred = 0;
				// Each officer counts its soldiers plus 200 toward needed; the target keeps at
				// least one officer and the actor gets at most 10. With needed 1500 and officers
				// holding 600 and 900 soldiers, both move, at totals of 800 and then 1900.
				while (transferred < needed && state.target.officerCount > 1 && state.actor.officerCount < 10) {
					state.target.officerCount--;
					state.actor.officers[state.actor.officerCount] = state.target.officers[state.target.officerCount];
					short amount = state.actor.officers[state.actor.officerCount].soldiers;
					state.actor.troops += amount;
					state.target.troops -= amount;
					transferred += 200 + amount;
					state.target.officers[state.target.officerCount] = null;
					state.actor.officerCount++;
				}
			} catch (Exception e) {
				System.out.println("move error2" + e.toString());
				try {
					this.wait();
				} catch (Exception e1) {
				}
			}
		}
	}

	/**
	 * After the random gate, only generals with flag bit 4 set and attack of at least 100 qualify.
	 * The first of their officers whose health is more than 40 below maxHealth, e.g. 59 against
	 * 100, becomes the target of command 19.
	 */
	public final void tryStratagem(Battle battle) {
		if (Game.random.next() % 3 > 1)
			return;
		for (byte i = 0; i < generalCount; i++) {
			General gen = generals[i];
			if ((gen.flags & 4) != 4 || gen.attack < 100)
				continue;
			for (byte j = 0; j < gen.officerCount; j++) {
				if (gen.officers[j].maxHealth - 40 > gen.officers[j].health) {
					state.command = 19;
					state.actor = gen;
					state.targetOfficer = gen.officers[j];
					return;
				}
			}
		}
	}

	/**
	 * After a coin-flip gate, scans the battle's generals that have attack of 200 or more or a
	 * nonzero wounded value, and picks the officer with the lowest ability below 100. Command 8
	 * follows when that ability is under 70: at once for 35 or less, and only on a further coin
	 * flip from 36 to 69.
	 */
	public final void checkRetreatCondition(Battle battle) {
		byte lowestAbility = 100;
		if (Game.random.next() % 2 > 0)
			return;
		for (byte i = 0; i < battle.generalCount; i++) {
			General gen = battle.generals[i];
			if (gen.attack < 200 && gen.wounded == 0)
				continue;
			for (byte j = 0; j < gen.officerCount; j++) {
				if (gen.officers[j].ability < lowestAbility) {
					state.actor = gen;
					state.targetOfficer = gen.officers[j];
					lowestAbility = gen.officers[j].ability;
				}
			}
		}
		if (lowestAbility < 70 && (lowestAbility <= 35 || Game.random.next() % 2 <= 0))
			state.command = 8;
	}

	/**
	 * Splits same-faction neighbours by isThreatened and keeps the highest-defense one from each
	 * group. It returns 0 with the best unthreatened neighbour as target when its defense is at
	 * least 1000. It returns 1 with the best threatened one when that reaches 600 and beats the
	 * other by 500, then 0 again from 400 up. Otherwise it returns -1 and leaves the target
	 * untouched.
	 */
	public final int evaluateTargetByDefense(General gen) {
		General bestOwned = null, bestThreatened = null;
		short ownedDef = -1, threatenedDef = -1;
		for (byte i = 0; i < gen.neighbourCount; i++) {
			General neighbour = Game.generals[gen.neighbours[i]];
			if (neighbour.factionId != gen.factionId)
				continue;
			if (!isThreatened(neighbour)) {
				if (neighbour.defense > ownedDef) {
					ownedDef = neighbour.defense;
					bestOwned = neighbour;
				}
			} else if (ownedDef < 1000 && neighbour.defense > threatenedDef) {
				threatenedDef = neighbour.defense;
				bestThreatened = neighbour;
			}
		}
		if (ownedDef >= 1000) {
			state.target = bestOwned;
			return 0;
		}
		if (threatenedDef - ownedDef >= 500 && threatenedDef >= 600) {
			state.target = bestThreatened;
			return 1;
		}
		if (ownedDef >= 400) {
			state.target = bestOwned;
			return 0;
		}
		return -1;
	}

	/**
	 * Follows the same rules as evaluateTargetByDefense, with attack in place of defense and the
	 * same bars of 1000, 600 with a margin of 500, and 400.
	 */
	public final int evaluateTargetByAttack(General gen) {
		General bestOwned = null, bestThreatened = null;
		short ownedAtk = -1, threatenedAtk = -1;
		for (byte i = 0; i < gen.neighbourCount; i++) {
			General neighbour = Game.generals[gen.neighbours[i]];
			if (neighbour.factionId != gen.factionId)
				continue;
			if (!isThreatened(neighbour)) {
				if (neighbour.attack > ownedAtk) {
					ownedAtk = neighbour.attack;
					bestOwned = neighbour;
				}
			} else if (ownedAtk < 1000 && neighbour.attack > threatenedAtk) {
				threatenedAtk = neighbour.attack;
				bestThreatened = neighbour;
			}
		}
		if (ownedAtk >= 1000) {
			state.target = bestOwned;
			return 0;
		}
		if (threatenedAtk - ownedAtk >= 500 && threatenedAtk >= 600) {
			state.target = bestThreatened;
			return 1;
		}
		if (ownedAtk >= 400) {
			state.target = bestOwned;
			return 0;
		}
		return -1;
	}

	/**
	 * Uses attack plus defense. The bars are 1500 for an unthreatened target, 1500 with a margin
	 * of 800 for a threatened one, and 800 as the lower unthreatened bar. Owned 600 against
	 * threatened 1500 gives a margin of 900 and returns 1.
	 */
	public final int evaluateTargetByTotal(General gen) {
		General bestOwned = null, bestThreatened = null;
		int ownedTotal = -1, threatenedTotal = -1;
		for (byte i = 0; i < gen.neighbourCount; i++) {
			General neighbour = Game.generals[gen.neighbours[i]];
			if (neighbour.factionId != gen.factionId)
				continue;
			if (!isThreatened(neighbour)) {
				if (neighbour.attack + neighbour.defense > ownedTotal) {
					ownedTotal = neighbour.attack + neighbour.defense;
					bestOwned = neighbour;
				}
			} else if (ownedTotal < 1500
					&& neighbour.attack + neighbour.defense > threatenedTotal) {
				threatenedTotal = neighbour.attack + neighbour.defense;
				bestThreatened = neighbour;
			}
		}
		if (ownedTotal >= 1500) {
			state.target = bestOwned;
			return 0;
		}
		if (threatenedTotal - ownedTotal >= 800 && threatenedTotal >= 1500) {
			state.target = bestThreatened;
			return 1;
		}
		if (ownedTotal >= 800) {
			state.target = bestOwned;
			return 0;
		}
		return -1;
	}

	/**
	 * A threatened target needs 3000 and a margin of 1000 over gen's own attack plus defense
	 * rather than over the best unthreatened neighbour: gen at 1500 and threatened at 3000 return
	 * 1. Unthreatened bars are 2000 and 1000.
	 */
	public final int evaluateTargetByStrength(General gen) {
		General bestOwned = null, bestThreatened = null;
		int ownedStr = -1, threatenedStr = -1;
		for (byte i = 0; i < gen.neighbourCount; i++) {
			General n = Game.generals[gen.neighbours[i]];
			if (n.factionId != gen.factionId)
				continue;
			if (!isThreatened(n)) {
				if (n.attack + n.defense > ownedStr) {
					ownedStr = n.attack + n.defense;
					bestOwned = n;
				}
			} else if (ownedStr < 2000 && n.attack + n.defense > threatenedStr) {
				threatenedStr = n.attack + n.defense;
				bestThreatened = n;
			}
		}
		if (ownedStr >= 2000) {
			state.target = bestOwned;
			return 0;
		}
		if (threatenedStr - gen.attack - gen.defense >= 1000 && threatenedStr >= 3000) {
			state.target = bestThreatened;
			return 1;
		}
		if (ownedStr >= 1000) {
			state.target = bestOwned;
			return 0;
		}
		return -1;
	}

	/**
	 * Criteria rank from 4 (defense) to 1 (strength). A higher criterion is never replaced by a
	 * lower one, and all share lowest, so a lower stat wins.
	 */
	public final int chooseBestOpponent(Battle battle) {
		General gen;
		int total = 0, bestTier = 0;
		short lowest = 10000;
		int criteria = 0;
		state.actor = null;
		state.target = null;
		if (Game.random.next() % 2 > 0)
			return 0;
		for (byte i = 0; i < generalCount; i++) {
			gen = generals[i];
			int tier = 0;
			if (gen.defense < 200 && gen.defense < lowest
					&& (tier = evaluateTargetByDefense(gen)) >= 0) {
				// The evaluator has already stored the target, since it writes state.target
				// exactly when it returns 0 or 1, so actor and target change together.
				bestTier = tier;
				state.actor = gen;
				lowest = gen.defense;
				criteria = 4;
				continue;
			}
			if (criteria < 4 && gen.attack < 200 && gen.attack < lowest && (tier = evaluateTargetByAttack(gen)) >= 0) {
				bestTier = tier;
				state.actor = gen;
				lowest = gen.attack;
				criteria = 3;
				continue;
			}
			// total serves both as the gate against lowest and as the new lowest; kept totals are
			// under 4000, so they fit the short cast.
			if ((total = gen.attack + gen.defense) < lowest) {
				if (criteria < 3 && total < 1000 && (tier = evaluateTargetByTotal(gen)) >= 0) {
					bestTier = tier;
					state.actor = gen;
					lowest = (short) (gen.attack + gen.defense);
					criteria = 2;
				} else if (criteria < 2 && total < 4000 && (tier = evaluateTargetByStrength(gen)) >= 0) {
					bestTier = tier;
					state.actor = gen;
					lowest = (short) (gen.attack + gen.defense);
					criteria = 1;
				}
			}
		}
		// Criteria 3 and 4 always issue command 12, criterion 2 does so on a coin flip, and
		// criterion 1 only on a remainder above 3 out of 5. The returned tier is 1 when the target
		// is a threatened neighbour.
		if (criteria > 2 || criteria == 2 && Game.random.next() % 2 > 0 || criteria == 1 && Game.random.next() % 5 > 3)
			state.command = 12;
		return bestTier;
	}

	/**
	 * With flag bit 8, a general with low attack and high defense trades 200 defense for 150
	 * attack, and the reverse case trades 200 attack for 266 defense; either counts as done.
	 * Otherwise, with attack of at least 50 and flag bit 2, strikeOfficer is aimed at the
	 * highest-power officer whose morale is below 80. It returns false when nothing applies or an
	 * exception is caught.
	 */
	public final boolean tryDisengage(General general) {
		byte level = 0;
		Officer bestOfficer = null;
		try
		{
			if ((general.flags & 8) == 8) {
				if (general.attack < 100 && general.defense > 500) {
					general.defense -= 200;
					general.attack += 150;
					return true;
				}
				if (general.defense < 200 && general.attack > 500) {
					general.attack -= 200;
					general.defense += 266;
					return true;
				}
			}
			if (general.attack < 50 || (general.flags & 2) != 2)
				return false;
			for (byte j = 0; j < general.officerCount; j++)
				if (level < general.officers[j].power
						&& general.officers[j].morale < 80) {
					bestOfficer = general.officers[j];
					level = general.officers[j].power;
				}
			if (level <= 0)
				return false;
			strikeOfficer(general, bestOfficer);
			return true;
		} catch (Exception e) {
			System.out.println("dojishi");
		}
		return false;
	}

	/**
	 * Finds, across generals 1 to 36 of other factions, the enemy officer with the lowest ability
	 * below 100, and takes this general's first highest-morale officer as the actor. It returns
	 * false only when no such enemy officer exists; once one is found it returns true, even if a
	 * later call throws.
	 */
	public final boolean tryStrategicAttack(General general) {
		Officer actingOfficer, lowestOfficer = null;
		General enemyGen, weakestGen = null;
		byte lowestAbility = 100, highestMorale;
		try
		{
			try {
				for (byte i = 1; i < 37; i++) {
					enemyGen = Game.generals[i];
					if (enemyGen.factionId == general.factionId)
						continue;
					for (byte j = 0; j < enemyGen.officerCount; j++)
						if (lowestAbility > enemyGen.officers[j].ability) {
							weakestGen = enemyGen;
							lowestOfficer = enemyGen.officers[j];
							lowestAbility = enemyGen.officers[j].ability;
						}
				}
			} catch (Exception e) {
				System.out.println("得到敌人武将失败" + e.toString());
			}
			if (lowestAbility == 100)
				return false;
			highestMorale = (actingOfficer = general.officers[0]).morale;
			try {
				for (byte i = 1; i < general.officerCount; i++)
					if (highestMorale < general.officers[i].morale) {
						highestMorale = (actingOfficer = general.officers[i]).morale;
					}
			} catch (Exception e) {
				System.out.println("得到施展计策武将失败" + e.toString());
			}
			// Room for another officer plus ability under 15, or under 35 on a coin flip, leads to
			// coordinatedAttack; otherwise attackWithOfficers runs.
			if (general.officerCount < 10
					&& (lowestAbility < 15 || lowestAbility < 35
							&& Game.random.next() % 2 > 0)) {
				try {
					coordinatedAttack(general, weakestGen, actingOfficer,
							lowestOfficer);
				} catch (Exception e) {
					System.out.println("zhaolan");
				}
			} else {
				try {
					attackWithOfficers(weakestGen, actingOfficer,
							lowestOfficer);
				} catch (Exception e) {
					System.out.println("zhaolan");
				}
			}
		} catch (Exception e) {
			System.out.println("dojimou");
		}
		return true;
	}

	/**
	 * Collects the officers with morale of 70 or more and returns a random one. If there are none,
	 * it falls back to the first officer with the highest morale. Because highestMorale starts at
	 * 0 and the comparison is strict, it returns null when no morale is above 0 or there are no
	 * officers.
	 */
	public final Officer pickUnitToCommand(General general) {
		Officer officers[] = new Officer[general.officerCount];
		Officer fallback = null;
		byte candidateCount = 0, highestMorale = 0;
		for (byte i = 0; i < general.officerCount; i++) {
			if (highestMorale < general.officers[i].morale)
				highestMorale = (fallback = general.officers[i]).morale;
			if (general.officers[i].morale >= 70)
				officers[candidateCount++] = general.officers[i];
		}
		if (candidateCount == 0)
			return fallback;
		return officers[(Game.random.next() % candidateCount)];
	}

	public final void issueCommand(General general) {
		Officer actingOfficer;
		try
		{
			actingOfficer = pickUnitToCommand(general);
			// Uses a random one of the general's stratagems when it has fewer than 10 officers and
			// at least one stratagem, otherwise executeOrder; exceptions end the call silently.
			if (general.officerCount < 10 && general.stratagemCount > 0) {
				byte stratagem = general.stratagems[Game.random.next() % general.stratagemCount];
				useStratagem(general, actingOfficer, stratagem);
			} else
				executeOrder(general, actingOfficer);

		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Morale below 60 forces recovery; otherwise a coin flip chooses a power-based order. When
	 * firePower and waterPower are both under 999, turns 4 to 9 charge and other turns attack.
	 * When only one is under 999, fire leads to attack and water to charge. When both are at 999
	 * or more, gold under 990000 allows a siege, else the general recovers.
	 */
	public final void issueDefenseCommand(General general)
	{
		Officer actingOfficer = pickUnitToCommand(general);

		try
		{
			if (general.morale < 60) {
				orderRecover(general, actingOfficer);
			} else if (Game.random.next() % 2 > 0) {
				if (general.firePower < 999 && general.waterPower < 999) {
					if (Game.turn >= 4 && Game.turn < 10)
						orderCharge(general, actingOfficer);
					else
						orderAttack(general, actingOfficer);
				} else if (general.firePower < 999)
					orderAttack(general, actingOfficer);
				else if (general.waterPower < 999)
					orderCharge(general, actingOfficer);
				else if (general.gold < 990000)
					orderSiege(general, actingOfficer);
				else
					orderRecover(general, actingOfficer);
			} else if (general.gold < 990000) {
				// The other half of the flip goes straight to a siege while gold is under 990000.
				orderSiege(general, actingOfficer);
			} else
				orderRecover(general, actingOfficer);
		} catch (Exception e) {
			System.out.println("dozhishui");
		}
	}

	/**
	 * Runs a single strategic turn for this faction.
	 *
	 * Picks a random general from the reserves or the deployed generals,
	 * then tries up to 10 weighted-random actions:
	 * tryDisengage, tryStrategicAttack, issueCommand or issueDefenseCommand.
	 * If none of them succeeded, issueCommand is used as the fallback.
	 */
	public final void runOneTurn(Battle battle) {
		int range = 0;
		int roll = 0;
		General general = null;

		try {
			// Reserves are used on a remainder above 6 out of 10, or whenever no general is
			// deployed.
			if ((Game.random.next() % 10 > 6 && reserveCount > 0)
					|| generalCount <= 0) {
				roll = Game.random.next() % reserveCount;
				general = reserves[roll];
			} else {
				roll = Game.random.next() % generalCount;
				general = generals[roll];
			}
			// Range 460 opens all four branches: remainders 0 to 39 disengage, 40 to 119 try a
			// strategic attack, 120 to 219 issue a command and 220 to 459 a defense command. Range
			// 220 leaves out the defense command.
			if (general.attack >= 50
					&& (general.firePower < 999
							|| general.waterPower < 999
							|| general.gold < 990000 || general.morale < 99))
				range = 460;
			else
				range = 220;
		} catch (Exception e) {
			System.out.println("other first");
		}

		byte i = 0;
		// Only the disengage and strategic-attack branches can fail and repeat the loop; the two
		// command branches end it at once.
		while (i < 10) {
			roll = Game.random.next() % range;
			if (roll < 40) {
				if (tryDisengage(general))
				{
					break;
				}
			} else if (roll < 120) {
				if (tryStrategicAttack(general))
				{
					break;
				}
			} else if (roll < 220) {
				issueCommand(general);
				break;
			} else if (roll < 460) {
				issueDefenseCommand(general);
				break;
			}
			i++;
		}
		// i reaches 10 only after ten failed attempts.
		if (i == 10)
			issueCommand(general);
	}
}
