package com.example.startermod.villager.building;

import com.example.startermod.villager.diagnostics.Diagnostics;
import com.example.startermod.villager.inventory.VillagerInventory;
import com.example.startermod.villager.religion.ReligionSystem;
import com.example.startermod.villager.skills.SkillSystem;
import com.example.startermod.villager.skills.SkillType;
import com.example.startermod.villager.society.SocietySystem;
import com.example.startermod.villager.village.VillageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_1268;
import net.minecraft.class_1646;
import net.minecraft.class_1747;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2244;
import net.minecraft.class_2246;
import net.minecraft.class_2323;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2397;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2680;
import net.minecraft.class_2902;
import net.minecraft.class_3218;
import net.minecraft.class_3419;

/**
 * Drives a villager through a Blueprint placing its blocks.
 */
public class BuildingSystem {
    private final class_1646 villager;
    private final VillagerInventory inventory;
    private final SkillSystem skills;

    private Blueprint currentBlueprint;
    private int currentPlacementIndex;
    private int buildCooldown;
    private boolean building;
    private final List<class_2338> builtStructures = new ArrayList<>();

    private boolean repairing;
    private int repairScanCooldown;
    private int stepAsideTries;

    // Latched look target, held for a number of ticks while the hands work.
    private class_2338 gazeAt;
    private int gazeHold;

    // Nav re-volley spacing for the approach phase.
    private int buildNavTick;

    private static final int PLACE_REACH = 6;
    private static final int BASE_BUILD_DELAY = 15;
    /** Height difference across the footprint that a foundation may bridge. */
    private static final int FOUNDATION_MAX_FILL = 3;

    public BuildingSystem(class_1646 villager, VillagerInventory inventory, SkillSystem skills) {
        this.villager = villager;
        this.inventory = inventory;
        this.skills = skills;
    }

    public boolean startBuilding(Blueprint.Type type, class_2338 origin) {
        if (building) return false;
        if (!isSuitableBuildSite(origin, type)) return false;
        // Clear replaceable plants from the plot and its one-block fringe.
        clearVegetation(origin, type);
        // Fill shallow gaps under the footprint.
        layFoundation(origin, type);

        currentBlueprint = new Blueprint(type, origin);
        currentPlacementIndex = 0;
        building = true;
        buildCooldown = 0;
        gazeAt = null;
        gazeHold = 0;
        buildNavTick = 0;
        // The origin is registered as soon as the build starts. The typed registration follows on
        // completion, or on a cancel after some progress.
        VillageManager.getInstance().registerStructure(origin);
        return true;
    }

    public boolean tick() {
        // Returns true while work continues, and false when idle or once the build has just
        // completed.
        if (!building || currentBlueprint == null) return false;

        // Cooldown between blocks: keep looking at the next spot, swing now and then.
        if (buildCooldown > 0) {
            buildCooldown--;
            List<Blueprint.BlockPlacement> ps = currentBlueprint.getPlacements();
            if (currentPlacementIndex < ps.size()) {
                workGaze(ps.get(currentPlacementIndex).pos());
                // Swings every sixth cooldown tick. A 15-tick cooldown swings at 12, 6 and 0.
                if (buildCooldown % 6 == 0)
                    villager.method_6104(class_1268.field_5808);
            }
            return true;
        }

        List<Blueprint.BlockPlacement> placements = currentBlueprint.getPlacements();
        if (currentPlacementIndex >= placements.size()) {
            completeBuilding();
            return false;
        }

        // Repairs skip blocks that are already standing.
        if (repairing) {
            class_1937 w = villager.method_37908();
            while (currentPlacementIndex < placements.size()) {
                Blueprint.BlockPlacement p = placements.get(currentPlacementIndex);
                // During repair, only structural placements whose cell is now air are rebuilt.
                // Everything else, including blocks replaced by something else, is passed over.
                if (isStructuralPlacement(p.state())
                        && w.method_8320(p.pos()).method_26215()) break;
                currentPlacementIndex++;
            }
            if (currentPlacementIndex >= placements.size()) {
                completeBuilding();
                return false;
            }
        }

        Blueprint.BlockPlacement placement = placements.get(currentPlacementIndex);
        class_2338 targetPos = placement.pos();

        // Out of reach: walk toward the target, re-pathing when idle and every fifth tick.
        if (villager.method_24515().method_10262(targetPos) > PLACE_REACH * PLACE_REACH) {
            if (villager.method_5942().method_6357() || buildNavTick++ % 5 == 0)
                villager.method_5942().method_6337(targetPos.method_10263() + 0.5,
                        targetPos.method_10264(), targetPos.method_10260() + 0.5, 0.6);
            workGaze(targetPos);
            return true; // Walking to the work spot — nothing else to do.
        }

        // Never place a solid block inside the villager: step aside, and give
        // up on the block after 20 tries.
        if (isStructuralPlacement(placement.state()) && occupies(targetPos)) {
            // Up to 20 step-aside attempts per blocked cell. On the 21st the block is dropped and
            // the build moves on.
            if (++stepAsideTries <= 20) {
                stepAsideFrom(targetPos);
                return true;
            }
            stepAsideTries = 0;
            currentPlacementIndex++;
            return true;
        }
        // Reset once the cell is clear, so the next blocked cell gets its own 20 tries.
        stepAsideTries = 0;
        // In reach, the approach path is halted so the villager stays put while placing.
        villager.method_5942().method_6340();
        workGaze(targetPos);

        if (placeBlock(targetPos, placement.state())) {
            villager.method_6104(class_1268.field_5808);
            currentPlacementIndex++;
            float skillSpeed = skills.getSpeed(SkillType.BUILDING);
            // Higher building speed shortens the pause: a speed of 1.5 gives (int)(15 / 1.5) = 10
            // ticks, and 0.5 gives 30 ticks.
            buildCooldown = (int)(BASE_BUILD_DELAY / skillSpeed);
            skills.practice(SkillType.BUILDING);

            // Particle effect
            if (villager.method_37908() instanceof class_3218 sw) {
                sw.method_65096(class_2398.field_11204,
                    targetPos.method_10263() + 0.5, targetPos.method_10264() + 0.5, targetPos.method_10260() + 0.5,
                    2, 0.3, 0.3, 0.3, 0.0);
            }
        } else {
            // Can't place (missing material or occupied) — skip
            currentPlacementIndex++;
        }
        return true;
    }

    /** Latch a gaze target per spot and hold it while the hands work. */
    private void workGaze(class_2338 target) {
        // The target only changes when there is none or the 30-call hold has run out. This keeps
        // the head from snapping to every new cell while the approach or cooldown calls it each
        // tick.
        if (gazeAt == null || gazeHold <= 0) {
            gazeAt = target;
            gazeHold = 30;
        }
        gazeHold--;
        villager.method_5988().method_6230(
            gazeAt.method_10263() + 0.5, gazeAt.method_10264() + 0.5, gazeAt.method_10260() + 0.5,
            10.0f, 20.0f);
    }

    // === Placement mechanics ===

    private boolean occupies(class_2338 pos) {
        return villager.method_5829().method_994(new class_238(pos));
    }

    /** Move horizontally away from the center of the work cell. */
    private void stepAsideFrom(class_2338 pos) {
        class_243 from = class_243.method_24953(pos);
        class_243 away = villager.method_19538().method_1020(from);
        // Standing exactly on the cell centre leaves no direction to normalise, so a fixed +X
        // direction is used instead.
        away = away.method_37268() < 1.0E-4
                ? new class_243(1, 0, 0) : away.method_1029();
        // Aims 1.3 blocks from the cell centre, at the villager's current height. That is far
        // enough for the hitbox to clear the unit cube tested by occupies().
        villager.method_5942().method_6337(
                from.field_1352 + away.field_1352 * 1.3, villager.method_23318(), from.field_1350 + away.field_1350 * 1.3, 0.6);
    }

    private boolean placeBlock(class_2338 pos, class_2680 template) {
        if (!(villager.method_37908() instanceof class_3218 world)) return false;

        // Swap materials to suit the local biome.
        class_2680 desired = BiomeAdapter.adapt(world, pos, template);

        // Air in the blueprint is written before the replaceable check. It removes whatever stands
        // there, solid or not, with no cost and no sound.
        if (desired.method_27852(class_2246.field_10124)) {
            world.method_8501(pos, desired);
            return true;
        }

        // Don't overwrite a block that isn't replaceable.
        class_2680 here = world.method_8320(pos);
        // Only air or replaceable blocks (plants and the like) may be overwritten. Anything else
        // makes the placement fail, and tick() skips it.
        if (!here.method_26215() && !here.method_45474())
            return false;

        // These fixtures are placed without paying for them.
        if (desired.method_27852(class_2246.field_10382) || desired.method_27852(class_2246.field_17350)
                || desired.method_27852(class_2246.field_10336) || desired.method_27852(class_2246.field_10034)
                || desired.method_27852(class_2246.field_9983) || desired.method_27852(class_2246.field_10362)
                || desired.method_27852(class_2246.field_9980) || desired.method_27852(class_2246.field_10181)
                || desired.method_26204() instanceof class_2244) {
            world.method_8501(pos, desired);
            world.method_8396(null, pos, desired.method_26231().method_10598(),
                    class_3419.field_15245, 0.5f, 1.0f);
            return true;
        }
        // Everything else costs one block from the inventory: the adapted
        // block, the template's block, or any building block.
        class_1799 cost = inventory.getBlockStack(desired.method_26204());
        if (cost.method_7960())
            cost = inventory.getBlockStack(template.method_26204());
        if (cost.method_7960())
            cost = inventory.getAnyBuildingBlock();
        if (cost.method_7960()) return false;

        world.method_8501(pos, desired);
        cost.method_7934(1);
        world.method_8396(null, pos, desired.method_26231().method_10598(),
                class_3419.field_15245, 0.5f, 1.0f);
        return true;
    }

    private void completeBuilding() {
        building = false;
        if (repairing) {
            Diagnostics.get().event("STRUCTURE_REPAIRED", villager,
                currentBlueprint.getType().name() + " at " + currentBlueprint.getOrigin().method_23854());
            // A repair gives two practice rounds and a new build five. Only new builds are added
            // to builtStructures, marked as landmarks, or set as the temple.
            for (int i = 0; i < 2; i++) skills.practice(SkillType.BUILDING);
        } else {
            builtStructures.add(currentBlueprint.getOrigin());
            VillageManager.getInstance().registerStructure(
                currentBlueprint.getType(), currentBlueprint.getOrigin());
            VillageManager.getInstance().markLandmark(villager.method_5667(), currentBlueprint.getType());
            if (currentBlueprint.getType() == Blueprint.Type.TEMPLE)
                ReligionSystem.getInstance()
                    .setTempleLocation(currentBlueprint.getOrigin());
            Diagnostics.get().event("BUILD_COMPLETE", villager,
                currentBlueprint.getType().name() + " at " + currentBlueprint.getOrigin().method_23854());
            for (int i = 0; i < 5; i++) skills.practice(SkillType.BUILDING);
        }
        repairing = false;
        currentBlueprint = null;
        currentPlacementIndex = 0;
        stepAsideTries = 0;
        gazeAt = null;
        gazeHold = 0;
        buildNavTick = 0;
    }

    public void cancelBuilding() {
        // A partly built new project is still registered with the village.
        if (!repairing && currentBlueprint != null && currentPlacementIndex > 0)
            VillageManager.getInstance().registerStructure(
                currentBlueprint.getType(), currentBlueprint.getOrigin());
        building = false;
        repairing = false;
        currentBlueprint = null;
        currentPlacementIndex = 0;
        stepAsideTries = 0;
        gazeAt = null;
        gazeHold = 0;
        buildNavTick = 0;
    }

    // === Persistence ===

    public class_2487 saveToNbt() {
        class_2487 nbt = new class_2487();
        nbt.method_10556("building", building);
        nbt.method_10556("repairing", repairing);
        nbt.method_10569("idx", currentPlacementIndex);
        if (currentBlueprint != null) {
            nbt.method_10582("bpType", currentBlueprint.getType().name());
            nbt.method_10544("bpOrigin", currentBlueprint.getOrigin().method_10063());
        }
        class_2499 built = new class_2499();
        for (class_2338 b : builtStructures) {
            class_2487 e = new class_2487();
            e.method_10544("pos", b.method_10063());
            built.add(e);
        }
        nbt.method_10566("built", built);
        return nbt;
    }

    public void loadFromNbt(class_2487 nbt) {
        // A negative saved index is clamped to 0.
        currentPlacementIndex = Math.max(0, nbt.method_10550("idx"));
        builtStructures.clear();
        class_2499 built = nbt.method_10554("built", 10);
        for (int i = 0; i < built.size(); i++)
            builtStructures.add(class_2338.method_10092(built.method_10534(i).method_10537("pos")));
        if (nbt.method_10545("bpType") && nbt.method_10545("bpOrigin")) {
            try {
                Blueprint.Type t = Blueprint.Type.valueOf(nbt.method_10558("bpType"));
                currentBlueprint = new Blueprint(t, class_2338.method_10092(nbt.method_10537("bpOrigin")));
                // Can't resume past the end of the blueprint.
                int size = currentBlueprint.getPlacements().size();
                // An index equal to the size is kept; the next tick then completes the build at
                // once.
                if (currentPlacementIndex > size) currentPlacementIndex = size;
                building = nbt.method_10577("building"); repairing = nbt.method_10577("repairing");
            } catch (IllegalArgumentException bad) {
                currentBlueprint = null; building = false; repairing = false;
                currentPlacementIndex = 0;
            }
        } else {
            // Without a saved blueprint both flags are cleared, but the index is left as read;
            // getProgress still reports 0.
            building = false; repairing = false;
        }
    }

    // === Repair ===

    /** Solid parts of a structure: not air, not fluid, and not one of the
     *  fixtures, beds or doors. */
    private static boolean isStructuralPlacement(class_2680 s) {
        // States that hold fluid, such as waterlogged blocks, never count as structural, so
        // repairs never wait on them.
        if (s.method_26215() || !s.method_26227().method_15769()) return false;
        if (s.method_27852(class_2246.field_10336) || s.method_27852(class_2246.field_10099)
                || s.method_27852(class_2246.field_10034) || s.method_27852(class_2246.field_9983)
                || s.method_27852(class_2246.field_10362) || s.method_27852(class_2246.field_9980)
                || s.method_27852(class_2246.field_10181) || s.method_27852(class_2246.field_17350)
                || s.method_26204() instanceof class_2244
                || s.method_26204() instanceof class_2323)
            return false;
        return true;
    }

    /** Count how many structural placements are air (the breach size). */
    private int countBreach(Blueprint.Type type, class_2338 origin, class_1937 world) {
        int missing = 0;
        for (Blueprint.BlockPlacement p : new Blueprint(type, origin).getPlacements())
            if (isStructuralPlacement(p.state()) && world.method_8320(p.pos()).method_26215())
                missing++;
        return missing;
    }

    /** Looks for a nearby registered structure missing at least minMissing
     *  structural blocks and starts repairing it. Scans at most once every
     *  60 calls. */
    public boolean tryStartRepair(int minMissing, double scanRadiusSq) {
        if (building) return false;
        if (repairScanCooldown > 0) { repairScanCooldown--; return false; }
        // The cooldown is set before the world check and the scan. A failed or client-side scan
        // still waits 60 calls, so scans happen on every 61st call at most.
        repairScanCooldown = 60;

        if (!(villager.method_37908() instanceof class_3218 world)) return false;
        // The first record at or above minMissing wins, in the order getRepairableNear returns
        // them.
        for (VillageManager.StructureRecord cs : VillageManager.getInstance()
                .getRepairableNear(villager.method_24515(), scanRadiusSq)) {
            if (countBreach(cs.type(), cs.origin(), world) >= minMissing) {
                currentBlueprint = new Blueprint(cs.type(), cs.origin());
                currentPlacementIndex = 0;
                building = true;
                repairing = true;
                buildCooldown = 0;
                gazeAt = null;
                gazeHold = 0;
                buildNavTick = 0;
                return true;
            }
        }
        return false;
    }

    public boolean isRepairing() { return repairing; }

    // === Site selection ===

    /**
     * A site is suitable when the footprint has no fluid from three below to
     * three above the origin, nothing solid or leafy stands at or above the
     * origin level, the surrounding two-block margin has no fluid, and it keeps
     * its distance from other structures.
     */
    private boolean isSuitableBuildSite(class_2338 pos, Blueprint.Type type) {
        class_1937 world = villager.method_37908();
        for (int x = 0; x < type.sizeX; x++) {
            for (int z = 0; z < type.sizeZ; z++) {
                for (int y = -3; y <= 3; y++) {
                    class_2338 c = pos.method_10069(x, y, z);
                    class_2680 cs = world.method_8320(c);
                    if (!cs.method_26227().method_15769()) return false;
                    // Replaceable blocks are allowed here because clearVegetation removes them.
                    // Leaves reject the site even where they are not a solid block.
                    if (y >= 0 && !cs.method_26215() && !cs.method_45474()
                            && (cs.method_26212(world, c) || cs.method_26204() instanceof class_2397))
                        return false;
                }
            }
        }

        // No fluid in the margin around the footprint.
        int MARGIN = 2;
        for (int x = -MARGIN; x < type.sizeX + MARGIN; x++) {
            for (int z = -MARGIN; z < type.sizeZ + MARGIN; z++) {
                // Only the two-block ring outside the footprint is checked, at origin level and
                // one above.
                if (x >= 0 && x < type.sizeX && z >= 0 && z < type.sizeZ) continue;
                for (int y = 0; y <= 1; y++) {
                    if (!world.method_8320(pos.method_10069(x, y, z)).method_26227().method_15769())
                        return false;
                }
            }
        }

        // Keep away from structures already built, measured from the origin corner.
        int spacing = type.sizeX + 6;
        for (class_2338 built : builtStructures)
            if (pos.method_19771(built, spacing)) return false;
        return VillageManager.getInstance().isAreaClearOfStructures(pos, spacing);
    }

    private void clearVegetation(class_2338 origin, Blueprint.Type type) {
        if (!(villager.method_37908() instanceof class_3218 world)) return;

        // -1 to size inclusive covers the footprint plus a one-block fringe. Only the two layers
        // the building stands in are cleared.
        for (int x = -1; x <= type.sizeX; x++) {
            for (int z = -1; z <= type.sizeZ; z++) {
                for (int y = 0; y <= 1; y++) {
                    class_2338 p = origin.method_10069(x, y, z);
                    class_2680 s = world.method_8320(p);
                    // Replaceable blocks that hold fluid are left, so no water is exposed by
                    // clearing.
                    if (s.method_26215() || !s.method_26227().method_15769()) continue;
                    if (s.method_45474()) world.method_8501(p, class_2246.field_10124.method_9564());
                }
            }
        }
    }

    // === Site planning ===

    /** Agency over the queue: what does THIS village need next? */
    public Blueprint.Type chooseBuildProject() {
        float buildSkill = skills.getLevel(SkillType.BUILDING);
        int blocks = inventory.countBuildingBlocks();
        // The biome's palette picks the style of the first house.
        BiomeAdapter.Palette pal = BiomeAdapter.paletteFor(villager.method_37908(), villager.method_24515());
        boolean snowy = pal == BiomeAdapter.Palette.SNOW;
        boolean arid = pal == BiomeAdapter.Palette.SANDSTONE || pal == BiomeAdapter.Palette.BADLANDS;

        // The first project depends only on stock: under 10 blocks a dugout, under 28 a survival
        // shelter, otherwise a biome-styled house.
        if (builtStructures.isEmpty()) {
            // First built project should be an actual shelter.
            if (blocks < 10) return Blueprint.Type.DUGOUT;
            if (blocks < 28) return Blueprint.Type.SURVIVAL_SHELTER;
            return snowy ? Blueprint.Type.IGLOO : arid ? Blueprint.Type.DESERT_HUT : Blueprint.Type.SMALL_HOUSE;
        }

        if (blocks < 10) return Blueprint.Type.DUGOUT;

        // The second and third projects are fixed: a farm plot, then a storage hut.
        if (builtStructures.size() == 1) return Blueprint.Type.FARM_PLOT;
        if (builtStructures.size() == 2) return Blueprint.Type.STORAGE_HUT;

        // Civic buildings once the basics stand and there are enough blocks,
        // each only if the village doesn't have one yet.
        if (buildSkill > 0.35f && blocks >= 28) {
            VillageManager vm = VillageManager.getInstance();
            UUID uuid = villager.method_5667();
            boolean hasRuler = SocietySystem.getInstance().getRulerId() != null;
            boolean templeBuilt = ReligionSystem.getInstance().isTempleBuilt();
            int pop = vm.getLocalPopulation(uuid);
            int survived = vm.getThreatsSurvived();

            // The checks run in priority order, and only the first missing civic building is
            // chosen.
            if (hasRuler && !vm.hasStructureOfType(uuid, Blueprint.Type.TOWN_HALL)) return Blueprint.Type.TOWN_HALL;
            if (!templeBuilt && pop >= 5 && !vm.hasStructureOfType(uuid, Blueprint.Type.TEMPLE))
                return Blueprint.Type.TEMPLE;
            if (pop >= 6 && !vm.hasStructureOfType(uuid, Blueprint.Type.BARRACKS)) return Blueprint.Type.BARRACKS;
            if (pop >= 6 && !vm.hasStructureOfType(uuid, Blueprint.Type.WAREHOUSE)) return Blueprint.Type.WAREHOUSE;
            if (pop >= 6 && !vm.hasStructureOfType(uuid, Blueprint.Type.TAVERN)) return Blueprint.Type.TAVERN;
            if (pop >= 7 && !vm.hasStructureOfType(uuid, Blueprint.Type.MARKET_STALL)) return Blueprint.Type.MARKET_STALL;
            if (pop >= 8 && buildSkill > 0.5f && !vm.hasStructureOfType(uuid, Blueprint.Type.BLACKSMITH_SHOP))
                return Blueprint.Type.BLACKSMITH_SHOP;
            if (pop >= 8 && buildSkill > 0.55f && !vm.hasStructureOfType(uuid, Blueprint.Type.LIBRARY))
                return Blueprint.Type.LIBRARY;
            if (hasRuler && pop >= 10 && !vm.hasStructureOfType(uuid, Blueprint.Type.MANOR))
                return Blueprint.Type.MANOR;
            // A survived threat earns a monument.
            if (survived > 0 && !vm.hasStructureOfType(uuid, Blueprint.Type.MONUMENT)) return Blueprint.Type.MONUMENT;
        }

        // Wells are chosen only while fewer than five structures stand.
        if (buildSkill > 0.3f && builtStructures.size() < 5) return Blueprint.Type.WELL;
        if (buildSkill > 0.5f) return Blueprint.Type.CAMPFIRE_AREA;
        if (buildSkill > 0.4f) return Blueprint.Type.WATCHTOWER;
        return Blueprint.Type.WALL_SEGMENT;
    }

    /**
     * Ring search outward from the villager for a relatively flat spot,
     * returning the nearest accepted site.
     */
    public class_2338 findBuildSite(Blueprint.Type type) {
        class_2338 center = villager.method_24515();
        // Rings at Chebyshev radius 4, 6, … 16, sampling every second block. Ring r yields 4r
        // candidates, 280 in all, and the nearest ring is tried first.
        for (int r = 4; r <= 16; r += 2) {
            for (int dx = -r; dx <= r; dx += 2) {
                for (int dz = -r; dz <= r; dz += 2) {
                    // Keeps only points on the ring's edge; the inner points were covered by
                    // smaller rings.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    class_2338 origin = planSiteOrigin(
                        center.method_10263() + dx, center.method_10260() + dz, type);
                    if (origin != null && isSuitableBuildSite(origin, type)) return origin;
                }
            }
        }
        return null;
    }

    /**
     * Pick the origin for a build at (x0, z0): the origin sits at the highest
     * surface under the footprint, and every surface must lie within
     * FOUNDATION_MAX_FILL of it so the foundation can bridge it.
     */
    private class_2338 planSiteOrigin(int x0, int z0, Blueprint.Type type) {
        class_1937 world = villager.method_37908();
        int maxTop = Integer.MIN_VALUE, minTop = Integer.MAX_VALUE;
        for (int x = 0; x < type.sizeX; x++) {
            for (int z = 0; z < type.sizeZ; z++) {
                int top = world.method_8624(
                    class_2902.class_2903.field_13203, x0 + x, z0 + z);
                // A column whose surface sits at or just above the world bottom has nothing to
                // build on.
                if (top <= world.method_31607() + 1) return null; // void below the footprint
                if (top > maxTop) maxTop = top;
                if (top < minTop) minTop = top;
            }
        }
        // Surfaces may differ by at most three. For example, tops of 64 and 67 are accepted with
        // origin y 67; 64 and 68 are rejected. This matches the three-deep fill in layFoundation.
        if (maxTop - minTop > FOUNDATION_MAX_FILL) return null;
        return new class_2338(x0, maxTop, z0);
    }

    /**
     * Fill air below the footprint, up to FOUNDATION_MAX_FILL deep, with
     * building blocks from the inventory. Stops when no block item is left.
     */
    private void layFoundation(class_2338 origin, Blueprint.Type type) {
        if (!(villager.method_37908() instanceof class_3218 world)) return;
        for (int x = 0; x < type.sizeX; x++) {
            for (int z = 0; z < type.sizeZ; z++) {
                for (int y = -1; y >= -FOUNDATION_MAX_FILL; y--) {
                    class_2338 p = origin.method_10069(x, y, z);
                    // Each column is filled downward only until the first non-air block, so
                    // nothing is placed under an overhang.
                    if (!world.method_8320(p).method_26215()) break;
                    class_1799 s = inventory.getAnyBuildingBlock();
                    // Running out of blocks, or finding a non-block item, stops the whole
                    // foundation. The build still starts on what was filled.
                    if (s.method_7960() || !(s.method_7909() instanceof class_1747 bi)) return;
                    class_2680 fill = bi.method_7711().method_9564();
                    world.method_8501(p, fill);
                    s.method_7934(1);
                    world.method_8396(null, p, fill.method_26231().method_10598(),
                        class_3419.field_15245, 0.4f, 1.0f);
                }
            }
        }
    }

    // === Queries ===

    public boolean isBuilding() { return building; }
    public float getProgress() {
        if (currentBlueprint == null) return 0;
        return (float) currentPlacementIndex / currentBlueprint.getTotalBlocks();
    }
    /**
     * Returns the live list, so changes by callers affect spacing and project choice.
     */
    public List<class_2338> getBuiltStructures() { return builtStructures; }
}
