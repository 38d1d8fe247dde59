/*
 * Runs the military duties of one villager: it keeps a rank worked out from combat skill level and
 * combat experience, one current assignment, and separate state for patrolling, guarding,
 * sparring, escort and capture. A caller is expected to call tick() regularly, which counts down
 * the sparring cooldown and recomputes rank. The caller also calls the tick method that matches
 * the current assignment. Each such method returns a boolean that is false when its duty has
 * nothing to do, has ended, or is interrupted by hostiles. The assign and start methods set up
 * state and switch the assignment before those tick methods have anything to act on. Rank decides
 * what equipForDuty hands out, and toNbt and loadFromNbt carry part of the state across saves.
 */
package com.example.startermod.villager.military;

import com.example.startermod.config.SapienceConfig;
import com.example.startermod.villager.inventory.VillagerInventory;
import com.example.startermod.villager.skills.SkillSystem;
import com.example.startermod.villager.skills.SkillType;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1542;
import net.minecraft.class_1588;
import net.minecraft.class_1646;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2398;
import net.minecraft.class_2487;
import net.minecraft.class_2902;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3532;

public class MilitarySystem {

	private final class_1646 villager;
	private final SkillSystem skills;
	private final VillagerInventory inventory;

	/**
	 * Ranks in ascending order; authority runs from 0 to 4, and equipForDuty compares it against
	 * thresholds 1, 2 and 3 to decide which extra gear a rank gets.
	 */
	public enum Rank {
		RECRUIT(1.0f, 0), SOLDIER(1.3f, 1), SERGEANT(1.6f, 2), CAPTAIN(2.0f, 3), COMMANDER(2.5f, 4);

		public final float combatBonus;
		public final int authority;

		Rank(float combatBonus, int authority) {
			this.combatBonus = combatBonus;
			this.authority = authority;
		}
	}

	// Assignments
	public enum Assignment {
		PATROL, GUARD_POST, TRAINING, ESCORT, GARRISON, OFF_DUTY
	}

	private Rank rank = Rank.RECRUIT;
	private Assignment assignment = Assignment.OFF_DUTY;
	private List<class_2338> patrolRoute = new ArrayList<>();
	private int patrolWaypointIndex = 0;
	private class_2338 guardPost;
	/**
	 * NaN marks that no guard bearing has been chosen yet; tickGuardScan replaces it on first use
	 * and toNbt leaves it out while it is NaN.
	 */
	private float guardBearing = Float.NaN;
	/**
	 * Ticks left before tickGuardScan picks the next bearing; starting at 0 means the first scan
	 * call picks one at once.
	 */
	private int guardScanHold;
	private int guardScanSegment;
	/**
	 * Last waypoint a path was requested for, so tickPatrol does not request the same target again
	 * every tick.
	 */
	private class_2338 lastPatrolTarget;
	private UUID sparringPartner;
	/**
	 * Set to 600 when sparring ends and lowered once per tick(), so startSparring refuses a new
	 * partner for 600 ticks.
	 */
	private int sparringCooldown;
	private int trainingTicks;
	private UUID escortTarget;
	private final List<UUID> capturedEntities = new ArrayList<>();
	private class_2338 prisonLocation;
	private int combatExperience;

	public MilitarySystem(class_1646 villager, SkillSystem skills, VillagerInventory inventory) {
		this.villager = villager;
		this.skills = skills;
		this.inventory = inventory;
	}

	/**
	 * Must run every tick for the cooldown to expire; rank is rebuilt from scratch each time, so
	 * it can also fall if the skill level drops.
	 */
	public void tick() {
		if (this.sparringCooldown > 0) {
			this.sparringCooldown--;
		}
		this.updateRank();
	}

	public void assignPatrolRoute(List<class_2338> route) {
		// The route is copied into a new list, so later changes to the caller's list do not move
		// this villager's waypoints.
		this.patrolRoute = new ArrayList<>(route);
		this.patrolWaypointIndex = 0;
		this.assignment = Assignment.PATROL;
	}

	public void generatePatrolRoute(class_2338 center, int radius, int waypoints) {
		this.patrolRoute.clear();
		this.patrolWaypointIndex = 0;
		// Seeding with the UUID hash makes the jitter repeat for the same villager, so
		// regenerating around the same center and radius gives the same x and z; waypoints of 0
		// leaves an empty route that tickPatrol rejects.
		Random rng = new Random(this.villager.method_5667().hashCode());
		class_1937 world = this.villager.method_37908();

		for (int i = 0; i < waypoints; i++) {
			// Waypoints are spread evenly around the circle plus up to 0.5 radians of jitter; for
			// 4 waypoints, radius 10, i = 1 and zero jitter the angle is about 1.571, giving x
			// offset 0 and z offset 10 after the int cast truncates toward zero.
			double angle = 2.0 * Math.PI * i / waypoints + rng.nextDouble() * 0.5;
			int x = center.method_10263() + (int) (Math.cos(angle) * radius);
			int z = center.method_10260() + (int) (Math.sin(angle) * radius);
			// Height comes from method_8624 with field_13203 for that column, so y follows the
			// world at generation time, not the center's y.
			int y = world.method_8624(class_2902.class_2903.field_13203, x, z);
			this.patrolRoute.add(new class_2338(x, y, z));
		}

		this.assignment = Assignment.PATROL;
	}

	public boolean tickPatrol() {
		if (this.patrolRoute.isEmpty()) {
			return false;
		} else {
			class_2338 target = this.patrolRoute.get(this.patrolWaypointIndex);
			// Being within 3.0 of the waypoint by method_19771 counts as arrival; the index
			// advances before the threat scan, so an interrupted patrol resumes at the next
			// waypoint.
			if (this.villager.method_24515().method_19771(target, 3.0)) {
				this.patrolWaypointIndex = (this.patrolWaypointIndex + 1) % this.patrolRoute.size();
				this.skills.practice(SkillType.COMBAT);
				List<class_1309> threats = this.scanForHostiles(20.0);
				// Returns false when any living class_1588 is within the 20-block box; the path is
				// not refreshed in that case.
				if (!threats.isEmpty()) {
					return false;
				}

				target = this.patrolRoute.get(this.patrolWaypointIndex);
			}

			// A new path is requested only when method_6357 holds or the target changed.
			if (this.villager.method_5942().method_6357() || !target.equals(this.lastPatrolTarget)) {
				this.villager.method_5942().method_6337(target.method_10263() + 0.5, target.method_10264(), target.method_10260() + 0.5, 0.5);
				this.lastPatrolTarget = target;
			}

			return true;
		}
	}

	public void assignGuardPost(class_2338 post) {
		this.guardPost = post;
		this.assignment = Assignment.GUARD_POST;
	}

	public boolean tickGuardPost() {
		if (this.guardPost == null) {
			return false;
		} else {
			// Outside the 3.0 range it walks back to the post; inside it stops with method_6340
			// and turns through the scan.
			if (!this.villager.method_24515().method_19771(this.guardPost, 3.0)) {
				this.villager.method_5942().method_6337(this.guardPost.method_10263() + 0.5, this.guardPost.method_10264(), this.guardPost.method_10260() + 0.5, 0.6);
			} else {
				this.villager.method_5942().method_6340();
				this.tickGuardScan();
			}

			// Returns false while any hostile is in the 24-block box, even though movement and
			// scanning have already happened this tick.
			return this.scanForHostiles(24.0).isEmpty();
		}
	}

	// Turns the guard gradually toward one of four bearings derived from its UUID, holding each for a while
	private void tickGuardScan() {
		int seed = this.villager.method_5667().hashCode();
		if (Float.isNaN(this.guardBearing)) {
			this.guardBearing = this.villager.method_36454();
		}

		// Example: seed & 255 = 128 gives base 180 and bearings 180, 265, 355 and 435; 435 is left
		// unwrapped because the difference is wrapped below. Each bearing is held for 40 plus a
		// value from 0 to 30, so 40 to 70 ticks.
		if (--this.guardScanHold <= 0) {
			this.guardScanSegment++;
			float base = (seed & 255) / 256.0F * 360.0F;
			float[] bearings = new float[]{base, base + 85.0F, base + 175.0F, base + 255.0F};
			this.guardBearing = bearings[Math.floorMod(this.guardScanSegment, bearings.length)];
			this.guardScanHold = 40 + Math.floorMod(seed * 31 + this.guardScanSegment, 31);
		}

		float cur = this.villager.method_36454();
		float diff = class_3532.method_15393(this.guardBearing - cur);
		// Turns at most 11 degrees per call, so a 90-degree change takes 9 calls; method_36456,
		// method_5636 and method_5847 all receive the same value.
		float step = class_3532.method_15363(diff, -11.0F, 11.0F);
		float next = cur + step;
		this.villager.method_36456(next);
		this.villager.method_5636(next);
		this.villager.method_5847(next);
	}

	public boolean startSparring(class_1646 partner) {
		// Only the cooldown is checked; a current sparring partner is replaced without notice.
		if (this.sparringCooldown > 0) {
			return false;
		} else {
			this.sparringPartner = partner.method_5667();
			this.assignment = Assignment.TRAINING;
			this.trainingTicks = 0;
			return true;
		}
	}

	public boolean tickSparring() {
		if (this.sparringPartner == null) {
			return false;
		} else {
			this.trainingTicks++;
			class_1646 partner = this.findVillager(this.sparringPartner);
			// Sparring lasts at most 400 ticks and ends early once the partner is outside
			// findVillager's 32-block search.
			if (partner != null && this.trainingTicks <= 400) {
				double dist = this.villager.method_5739(partner);
				if (dist > 3.0) {
					this.villager.method_5942().method_6335(partner, 0.7);
				} else {
					this.villager.method_5988().method_6226(partner, 30.0F, 30.0F);
					// phase, from 0 to 23, offsets this villager's timing; with phase 5, strikes
					// fall on training ticks 19, 43, 67 and so on, and sidesteps on ticks 27 and
					// 59 when method_6357 holds.
					int phase = Math.floorMod(this.villager.method_5667().hashCode(), 24);
					if (this.villager.method_5942().method_6357() && (this.trainingTicks + phase) % 32 == 0) {
						// Sidestep perpendicular to the partner, direction chosen by phase parity
						double dx = this.villager.method_23317() - partner.method_23317();
						double dz = this.villager.method_23321() - partner.method_23321();
						// (-dz, dx) divided by len is a unit vector at right angles to the line
						// between the two; the 0.01 check skips the move when they stand on the
						// same spot, so there is no division by near zero.
						double len = Math.sqrt(dx * dx + dz * dz);
						if (len > 0.01) {
							double side = (phase & 1) == 0 ? 1.0 : -1.0;
							double px = -dz / len * side;
							double pz = dx / len * side;
							double strafe = 1.5;
							this.villager.method_5942().method_6337(this.villager.method_23317() + px * strafe, this.villager.method_23318(), this.villager.method_23321() + pz * strafe, 0.45);
						}
					}

					// Each strike adds one combatExperience and one practice call, so a full
					// 400-tick session gives 16 or 17 strikes depending on phase.
					if ((this.trainingTicks + phase) % 24 == 0) {
						this.villager.method_6104(class_1268.field_5808);
						this.skills.practice(SkillType.COMBAT);
						this.combatExperience++;
						// Particles and sound are produced only when the world is a class_3218.
						if (this.villager.method_37908() instanceof class_3218 sw) {
							sw.method_65096(class_2398.field_11205, (this.villager.method_23317() + partner.method_23317()) / 2.0, this.villager.method_23318() + 1.0, (this.villager.method_23321() + partner.method_23321()) / 2.0, 3, 0.3, 0.3, 0.3, 0.1);
							sw.method_8396(null, this.villager.method_24515(), class_3417.field_14625, class_3419.field_15254, 0.3F, 1.2F);
						}
					}
				}

				return true;
			} else {
				this.finishSparring();
				return false;
			}
		}
	}

	/**
	 * Clears the partner and starts the 600-tick cooldown, then makes three more practice calls on
	 * top of those earned per strike.
	 */
	private void finishSparring() {
		this.sparringPartner = null;
		this.sparringCooldown = 600;
		this.assignment = Assignment.OFF_DUTY;

		for (int i = 0; i < 3; i++) {
			this.skills.practice(SkillType.COMBAT);
		}
	}

	public boolean captureEntity(class_1309 target) {
		// Fails without side effects when the target is null, method_5805 is false, it is farther
		// than 3.0, or no prison location has been set.
		if (target != null && target.method_5805()) {
			if (this.villager.method_5739(target) > 3.0F) {
				return false;
			} else if (this.prisonLocation == null) {
				return false;
			} else {
				target.method_6082(this.prisonLocation.method_10263() + 0.5, this.prisonLocation.method_10264(), this.prisonLocation.method_10260() + 0.5, false);
				// The UUID is added even if it is already present, so the list can hold repeats.
				this.capturedEntities.add(target.method_5667());
				if (this.villager.method_37908() instanceof class_3218 sw) {
					sw.method_8396(null, this.prisonLocation, class_3417.field_14819, class_3419.field_15245, 1.0F, 1.0F);

					// Fills the eight cells around the prison position at its level and one above,
					// 16 cells in all, placing field_10576 only where method_26215 holds, so
					// existing blocks are kept.
					for (int x = -1; x <= 1; x++) {
						for (int z = -1; z <= 1; z++) {
							if (x != 0 || z != 0) {
								class_2338 barPos = this.prisonLocation.method_10069(x, 0, z);
								if (sw.method_8320(barPos).method_26215()) {
									sw.method_8501(barPos, class_2246.field_10576.method_9564());
								}

								barPos = this.prisonLocation.method_10069(x, 1, z);
								if (sw.method_8320(barPos).method_26215()) {
									sw.method_8501(barPos, class_2246.field_10576.method_9564());
								}
							}
						}
					}
				}

				return true;
			}
		} else {
			return false;
		}
	}

	public void setPrisonLocation(class_2338 pos) {
		this.prisonLocation = pos;
	}

	public void equipForDuty() {
		// Inventory gear is equipped first; the rank-based items below only fill slots that are
		// still empty afterward.
		this.inventory.equipBestWeapon();
		this.inventory.equipBestArmor();
		if (this.villager.method_6118(class_1304.field_6173).method_7960()) {
			// The switch covers every Rank, so a new constant will not compile here until it is
			// handled.
			class_1799 weapon = switch (this.rank) {
			case RECRUIT -> new class_1799(class_1802.field_8091);
			case SOLDIER -> new class_1799(class_1802.field_8528);
			case SERGEANT -> new class_1799(class_1802.field_8371);
			case CAPTAIN, COMMANDER -> new class_1799(class_1802.field_8371);
			};
			this.villager.method_5673(class_1304.field_6173, weapon);
		}

		// Authority 2 means SERGEANT and above; the field_6169 item needs SOLDIER (1), and
		// field_6166 needs CAPTAIN (3).
		if (this.rank.authority >= 2 && this.villager.method_6118(class_1304.field_6174).method_7960()) {
			this.villager.method_5673(class_1304.field_6174, new class_1799(class_1802.field_8523));
		}

		if (this.rank.authority >= 1 && this.villager.method_6118(class_1304.field_6169).method_7960()) {
			this.villager.method_5673(class_1304.field_6169, new class_1799(class_1802.field_8743));
		}

		// This slot depends on the config flag, not on rank.
		if (SapienceConfig.get().enableCombat && this.villager.method_6118(class_1304.field_6171).method_7960()) {
			this.villager.method_5673(class_1304.field_6171, new class_1799(class_1802.field_8255));
		}

		if (this.rank.authority >= 2 && this.villager.method_6118(class_1304.field_6172).method_7960()) {
			this.villager.method_5673(class_1304.field_6172, new class_1799(class_1802.field_8396));
		}

		if (this.rank.authority >= 3 && this.villager.method_6118(class_1304.field_6166).method_7960()) {
			this.villager.method_5673(class_1304.field_6166, new class_1799(class_1802.field_8660));
		}
	}

	public void unequipFromDuty() {
		// Each non-empty stack is copied; if the inventory takes the copy the slot is cleared,
		// otherwise in a class_3218 world the copy is dropped as a class_1542 and the slot
		// cleared, and in any other world the item stays equipped.
		for (class_1304 slot : class_1304.values()) {
			class_1799 stack = this.villager.method_6118(slot);
			if (!stack.method_7960()) {
				class_1799 copy = stack.method_7972();
				if (this.inventory.addItem(copy)) {
					this.villager.method_5673(slot, class_1799.field_8037);
				} else if (this.villager.method_37908() instanceof class_3218 sw) {
					sw.method_8649(new class_1542(sw, this.villager.method_23317(), this.villager.method_23318(), this.villager.method_23321(), copy));
					this.villager.method_5673(slot, class_1799.field_8037);
				}
			}
		}
	}

	public void assignEscort(UUID target) {
		this.escortTarget = target;
		this.assignment = Assignment.ESCORT;
	}

	public boolean tickEscort() {
		if (this.escortTarget == null) {
			return false;
		} else {
			class_1646 target = this.findVillager(this.escortTarget);
			// A target outside the 32-block search ends the escort, but escortTarget is kept, so a
			// later tickEscort searches again.
			if (target == null) {
				this.assignment = Assignment.OFF_DUTY;
				return false;
			} else {
				double dist = this.villager.method_5739(target);
				// Between 2 and 5 neither branch runs, leaving a band where the current movement
				// is not changed.
				if (dist > 5.0) {
					this.villager.method_5942().method_6335(target, 0.7);
				} else if (dist < 2.0) {
					this.villager.method_5942().method_6340();
				}

				return true;
			}
		}
	}

	/**
	 * Both conditions must hold for a rank; for example, skill 0.7 with 60 experience fails
	 * CAPTAIN's limit of 100 and lands on SERGEANT.
	 */
	private void updateRank() {
		float skill = this.skills.getLevel(SkillType.COMBAT);
		if (skill > 0.8F && this.combatExperience > 200) {
			this.rank = Rank.COMMANDER;
		} else if (skill > 0.6F && this.combatExperience > 100) {
			this.rank = Rank.CAPTAIN;
		} else if (skill > 0.4F && this.combatExperience > 50) {
			this.rank = Rank.SERGEANT;
		} else if (skill > 0.2F && this.combatExperience > 10) {
			this.rank = Rank.SOLDIER;
		} else {
			this.rank = Rank.RECRUIT;
		}
	}

	/**
	 * Builds a fresh list on each call from entities in the villager's box grown by range, keeping
	 * only living class_1588 instances.
	 */
	public List<class_1309> scanForHostiles(double range) {
		class_238 box = this.villager.method_5829().method_1014(range);
		List<class_1309> threats = new ArrayList<>();

		for (class_1297 e : this.villager.method_37908().method_8335(this.villager, box)) {
			if (e instanceof class_1588 h && h.method_5805()) {
				threats.add(h);
			}
		}

		return threats;
	}

	/**
	 * Searches only a 32-block expansion of the villager's box and returns the first match, or
	 * null if there is none.
	 */
	private class_1646 findVillager(UUID id) {
		for (class_1297 e : this.villager.method_37908().method_8335(this.villager, this.villager.method_5829().method_1014(32.0))) {
			if (e instanceof class_1646 v && v.method_5667().equals(id)) {
				return v;
			}
		}

		return null;
	}

	/**
	 * Only the fields written here are saved; assignment, patrol route, escort target and captured
	 * entities are not. A NaN bearing, a null position or a null partner is left out.
	 */
	public class_2487 toNbt() {
		class_2487 nbt = new class_2487();
		nbt.method_10569("combatXp", this.combatExperience);
		nbt.method_10582("rank", this.rank.name());
		if (this.guardPost != null) {
			nbt.method_10544("guardPost", this.guardPost.method_10063());
		}

		if (!Float.isNaN(this.guardBearing)) {
			nbt.method_10548("guardBearing", this.guardBearing);
		}

		nbt.method_10569("guardScanHold", this.guardScanHold);
		nbt.method_10569("guardScanSegment", this.guardScanSegment);
		if (this.sparringPartner != null) {
			nbt.method_10582("sparringPartner", this.sparringPartner.toString());
		}

		nbt.method_10569("sparringCooldown", this.sparringCooldown);
		nbt.method_10569("trainingTicks", this.trainingTicks);
		if (this.prisonLocation != null) {
			nbt.method_10544("prisonLocation", this.prisonLocation.method_10063());
		}

		return nbt;
	}

	public void loadFromNbt(class_2487 nbt) {
		this.combatExperience = nbt.method_10550("combatXp");
		// An unknown rank name leaves the current rank in place; tick() recomputes rank anyway.
		if (nbt.method_10545("rank")) {
			try {
				this.rank = Rank.valueOf(nbt.method_10558("rank"));
			} catch (IllegalArgumentException ignored) {
			}
		}

		if (nbt.method_10545("guardPost")) {
			this.guardPost = class_2338.method_10092(nbt.method_10537("guardPost"));
		}

		if (nbt.method_10545("guardBearing")) {
			this.guardBearing = nbt.method_10583("guardBearing");
		}

		this.guardScanHold = nbt.method_10550("guardScanHold");
		this.guardScanSegment = nbt.method_10550("guardScanSegment");
		// A malformed UUID string keeps the previous partner value.
		if (nbt.method_10545("sparringPartner")) {
			try {
				this.sparringPartner = UUID.fromString(nbt.method_10558("sparringPartner"));
			} catch (IllegalArgumentException ignored) {
			}
		}

		this.sparringCooldown = nbt.method_10550("sparringCooldown");
		this.trainingTicks = nbt.method_10550("trainingTicks");
		if (nbt.method_10545("prisonLocation")) {
			this.prisonLocation = class_2338.method_10092(nbt.method_10537("prisonLocation"));
		}
	}

	public Rank getRank() {
		return this.rank;
	}

	public Assignment getAssignment() {
		return this.assignment;
	}

	public void setAssignment(Assignment a) {
		this.assignment = a;
	}

	public List<class_2338> getPatrolRoute() {
		// Returns the live list, so changes made by callers alter the route that tickPatrol
		// follows.
		return this.patrolRoute;
	}

	public int getCombatExperience() {
		return this.combatExperience;
	}

	public void addCombatExperience(int amount) {
		this.combatExperience += amount;
	}

	public List<UUID> getCapturedEntities() {
		// Returns the live list that captureEntity appends to.
		return this.capturedEntities;
	}
}
