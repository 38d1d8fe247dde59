package com.example.startermod.villager.building;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2680;

/**
 * The block layout of one structure, in world positions from its origin corner: the footprint
 * runs origin..origin+size-1 in x and z, y 0 is the first layer above the ground. Placements come
 * in build order (floor, walls, roof, cleared air, door, fixtures) and are the same for the same
 * type and origin, so a build can be resumed or repaired from them.
 */
public class Blueprint {
    public record BlockPlacement(class_2338 pos, class_2680 state) {
    }

    public enum Type {
        DUGOUT(3, 3), SURVIVAL_SHELTER(4, 4), IGLOO(5, 5), DESERT_HUT(5, 5), SMALL_HOUSE(5, 6),
        FARM_PLOT(7, 7), STORAGE_HUT(5, 5), TOWN_HALL(9, 9), TEMPLE(7, 9), BARRACKS(7, 9),
        WAREHOUSE(7, 7), TAVERN(7, 7), MARKET_STALL(4, 3), BLACKSMITH_SHOP(6, 6), LIBRARY(7, 7),
        MANOR(9, 11), MONUMENT(3, 3), WELL(4, 4), WATCHTOWER(3, 3), CAMPFIRE_AREA(5, 5), WALL_SEGMENT(7, 1);

        public final int sizeX;
        public final int sizeZ;

        Type(int sizeX, int sizeZ) {
            this.sizeX = sizeX;
            this.sizeZ = sizeZ;
        }
    }

    private static final class_2248 AIR = class_2246.field_10124, COBBLE = class_2246.field_10445,
            PLANKS = class_2246.field_10161, LOG = class_2246.field_10431, BRICKS = class_2246.field_10056,
            DIRT = class_2246.field_10566, PANE = class_2246.field_10285, DOOR = class_2246.field_10149,
            BED = class_2246.field_10069, TORCH = class_2246.field_10336, CHEST = class_2246.field_10034,
            TABLE = class_2246.field_9980, FURNACE = class_2246.field_10181, BARREL = class_2246.field_16328,
            SHELF = class_2246.field_10504, LADDER = class_2246.field_9983, CAMPFIRE = class_2246.field_17350;

    private final Type type;
    private final class_2338 origin;
    private final List<BlockPlacement> placements = new ArrayList<>();

    public Blueprint(Type type, class_2338 origin) {
        this.type = type;
        this.origin = origin;
        layout();
    }

    public Type getType() { return type; }

    public class_2338 getOrigin() { return origin; }

    public List<BlockPlacement> getPlacements() { return Collections.unmodifiableList(placements); }

    public int getTotalBlocks() { return placements.size(); }

    private void layout() {
        switch (type) {
            case DUGOUT -> house(2, DIRT, null, DIRT, false, TORCH);
            case SURVIVAL_SHELTER -> house(2, COBBLE, null, PLANKS, true, BED, TORCH);
            case IGLOO -> house(2, class_2246.field_10491, null, class_2246.field_10491, false, BED, TORCH);
            case DESERT_HUT -> house(3, class_2246.field_9979, class_2246.field_9979, class_2246.field_9979, true, BED, CHEST, TORCH);
            case SMALL_HOUSE -> house(3, COBBLE, PLANKS, PLANKS, true, BED, CHEST, TABLE, TORCH);
            case STORAGE_HUT -> house(3, PLANKS, COBBLE, PLANKS, true, CHEST, CHEST, BARREL, TORCH);
            case TOWN_HALL -> house(4, BRICKS, PLANKS, PLANKS, true, class_2246.field_16332, TABLE, CHEST, TORCH, TORCH);
            case TEMPLE -> house(5, BRICKS, BRICKS, BRICKS, true, SHELF, class_2246.field_16541, SHELF, TORCH, TORCH);
            case BARRACKS -> house(3, COBBLE, PLANKS, PLANKS, true, BED, BED, BED, BED, CHEST, TORCH);
            case WAREHOUSE -> house(4, PLANKS, COBBLE, LOG, true, CHEST, CHEST, CHEST, CHEST, BARREL, BARREL, TORCH);
            case TAVERN -> house(3, PLANKS, PLANKS, PLANKS, true, BARREL, BARREL, TABLE, CAMPFIRE, TORCH);
            case BLACKSMITH_SHOP -> house(3, COBBLE, COBBLE, COBBLE, true, FURNACE, FURNACE, TABLE, CHEST, TORCH);
            case LIBRARY -> house(4, PLANKS, PLANKS, PLANKS, true, SHELF, SHELF, SHELF, SHELF, SHELF, TABLE, TORCH);
            case MANOR -> house(4, BRICKS, PLANKS, PLANKS, true, BED, BED, CHEST, CHEST, TABLE, FURNACE, TORCH, TORCH);
            case FARM_PLOT -> farmPlot();
            case MARKET_STALL -> stall();
            case MONUMENT -> monument();
            case WELL -> well();
            case WATCHTOWER -> watchtower();
            case CAMPFIRE_AREA -> campfireArea();
            case WALL_SEGMENT -> fill(0, 0, 0, type.sizeX - 1, 2, 0, COBBLE);
        }
    }

    private void put(int x, int y, int z, class_2248 block) {
        placements.add(new BlockPlacement(origin.method_10069(x, y, z), block.method_9564()));
    }

    private void fill(int x0, int y0, int z0, int x1, int y1, int z1, class_2248 block) {
        for (int y = y0; y <= y1; y++)
            for (int x = x0; x <= x1; x++)
                for (int z = z0; z <= z1; z++) put(x, y, z, block);
    }

    /**
     * A box house: optional floor at y 0, walls of the given height, a flat roof, the inside
     * cleared, a doorway in the middle of the front (z 0) wall, side windows on houses at least
     * three high, and fixtures set along the inside walls, back first.
     */
    private void house(int height, class_2248 wall, class_2248 floor, class_2248 roof, boolean door, class_2248... fixtures) {
        int sx = type.sizeX, sz = type.sizeZ, base = floor != null ? 1 : 0, doorX = sx / 2;
        if (floor != null) fill(0, 0, 0, sx - 1, 0, sz - 1, floor);
        for (int y = base; y < base + height; y++) {
            for (int x = 0; x < sx; x++) {
                for (int z = 0; z < sz; z++) {
                    if (x > 0 && x < sx - 1 && z > 0 && z < sz - 1) continue;
                    if (z == 0 && x == doorX && y < base + 2) continue;
                    boolean window = height >= 3 && y == base + 1 && (x == 0 || x == sx - 1) && z == sz / 2;
                    put(x, y, z, window ? PANE : wall);
                }
            }
        }
        fill(0, base + height, 0, sx - 1, base + height, sz - 1, roof);
        fill(1, base, 1, sx - 2, base + height - 1, sz - 2, AIR);
        put(doorX, base, 0, door ? DOOR : AIR);
        put(doorX, base + 1, 0, AIR);
        List<int[]> spots = new ArrayList<>();
        for (int x = 1; x <= sx - 2; x++) spots.add(new int[] {x, sz - 2});
        for (int z = sz - 3; z >= 1; z--) {
            spots.add(new int[] {1, z});
            if (sx - 2 > 1) spots.add(new int[] {sx - 2, z});
        }
        spots.removeIf(s -> s[0] == doorX && s[1] == 1 && sz > 3);
        for (int i = 0; i < fixtures.length && i < spots.size(); i++) put(spots.get(i)[0], base, spots.get(i)[1], fixtures[i]);
    }

    /** Farmland dug into the ground around a water source, edged with logs, a torch on a corner. */
    private void farmPlot() {
        int c = type.sizeX / 2;
        fill(1, -1, 1, type.sizeX - 2, -1, type.sizeZ - 2, AIR);
        put(c, -1, c, class_2246.field_10382);
        for (int x = 1; x < type.sizeX - 1; x++)
            for (int z = 1; z < type.sizeZ - 1; z++)
                if (x != c || z != c) put(x, -1, z, class_2246.field_10362);
        for (int x = 0; x < type.sizeX; x++)
            for (int z = 0; z < type.sizeZ; z++)
                if (x == 0 || z == 0 || x == type.sizeX - 1 || z == type.sizeZ - 1) put(x, 0, z, LOG);
        put(0, 1, 0, TORCH);
    }

    /** Four log posts under a plank roof, with a counter at the back. */
    private void stall() {
        int sx = type.sizeX, sz = type.sizeZ;
        for (int[] p : new int[][] {{0, 0}, {sx - 1, 0}, {0, sz - 1}, {sx - 1, sz - 1}}) fill(p[0], 0, p[1], p[0], 2, p[1], LOG);
        fill(0, 3, 0, sx - 1, 3, sz - 1, PLANKS);
        put(1, 0, sz - 1, CHEST);
        put(2, 0, sz - 1, TABLE);
        put(1, 0, 0, TORCH);
    }

    /** A brick base and pillar with a light on top. */
    private void monument() {
        fill(0, 0, 0, 2, 0, 2, BRICKS);
        fill(1, 1, 1, 1, 4, 1, BRICKS);
        put(1, 5, 1, TORCH);
    }

    /** A cobble ring round water dug into the ground, posts and a roof over it. */
    private void well() {
        fill(1, -1, 1, 2, -1, 2, AIR);
        fill(1, -1, 1, 2, -1, 2, class_2246.field_10382);
        for (int x = 0; x < 4; x++)
            for (int z = 0; z < 4; z++)
                if (x == 0 || z == 0 || x == 3 || z == 3) put(x, 0, z, COBBLE);
        for (int[] p : new int[][] {{0, 0}, {3, 0}, {0, 3}, {3, 3}}) fill(p[0], 1, p[1], p[0], 2, p[1], LOG);
        fill(0, 3, 0, 3, 3, 3, PLANKS);
    }

    /** A hollow cobble tower climbed by a ladder to a plank platform with torches at its corners. */
    private void watchtower() {
        int top = 4; // torches at top + 1 stay within the builder's 6-block reach from the ground
        for (int y = 0; y < top; y++)
            for (int x = 0; x < 3; x++)
                for (int z = 0; z < 3; z++)
                    if ((x != 1 || z != 1) && !(x == 1 && z == 0 && y < 2)) put(x, y, z, COBBLE);
        for (int x = 0; x < 3; x++)
            for (int z = 0; z < 3; z++)
                if (x != 1 || z != 1) put(x, top, z, PLANKS);
        fill(1, 0, 1, 1, top + 1, 1, AIR);
        put(1, 0, 0, AIR);
        put(1, 1, 0, AIR);
        for (int y = 0; y <= top; y++) put(1, y, 1, LADDER);
        for (int[] p : new int[][] {{0, 0}, {2, 0}, {0, 2}, {2, 2}}) put(p[0], top + 1, p[1], TORCH);
    }

    /** A campfire in the middle of a log ring to sit on. */
    private void campfireArea() {
        int c = type.sizeX / 2;
        fill(0, 0, 0, type.sizeX - 1, 1, type.sizeZ - 1, AIR);
        put(c, 0, c, CAMPFIRE);
        put(c, 0, 0, LOG);
        put(c, 0, type.sizeZ - 1, LOG);
        put(0, 0, c, LOG);
        put(type.sizeX - 1, 0, c, LOG);
    }
}
