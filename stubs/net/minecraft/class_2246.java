// Stand-in for Minecraft 1.21.4 (net.minecraft), which no registry here serves.
package net.minecraft;

import net.minecraft.class_2248.Support;

/**
 * Blocks: the blocks the mod names (real ids), plus a few a test world needs (OAK_PLANKS, OAK_LEAVES, OAK_DOOR,
 * GLASS_PANE, LAVA with real ids; the rest with plain names). Full solid cubes unless set otherwise.
 */
public final class class_2246 {
    public static final class_2248 field_10124 = new class_2248("air").air(); // AIR
    public static final class_2248 field_10382 = new class_2248("water").fluid(class_3612.field_15910); // WATER
    public static final class_2248 field_10164 = new class_2248("lava").fluid(class_3612.field_15908); // LAVA
    public static final class_2248 field_10036 = fire("fire"); // FIRE
    /**
     * Soul fire needs only a solid block below in this stub, unlike Minecraft, where it burns only
     * on soul sand or soul soil.
     */
    public static final class_2248 field_22089 = fire("soul_fire"); // SOUL_FIRE

    // Ground and stone.
    public static final class_2248 field_10566 = new class_2248("dirt").sound(class_2498.GRAVEL); // DIRT
    public static final class_2248 field_10219 = new class_2248("grass_block").drops(field_10566).sound(class_2498.GRASS); // GRASS_BLOCK
    public static final class_2248 field_10253 = new class_2248("coarse_dirt").sound(class_2498.GRAVEL); // COARSE_DIRT
    public static final class_2248 field_10520 = new class_2248("podzol").drops(field_10566).sound(class_2498.GRAVEL); // PODZOL
    public static final class_2248 field_28685 = new class_2248("rooted_dirt").sound(class_2498.GRAVEL); // ROOTED_DIRT
    public static final class_2248 field_10362 = new class_2248("farmland").notSolid().drops(field_10566).sound(class_2498.GRAVEL); // FARMLAND
    public static final class_2248 field_10445 = new class_2248("cobblestone"); // COBBLESTONE
    public static final class_2248 field_10340 = new class_2248("stone").drops(field_10445); // STONE
    public static final class_2248 field_9989 = new class_2248("mossy_cobblestone"); // MOSSY_COBBLESTONE
    public static final class_2248 field_10056 = new class_2248("stone_bricks"); // STONE_BRICKS
    public static final class_2248 field_10474 = new class_2248("granite"); // GRANITE
    public static final class_2248 field_10508 = new class_2248("diorite"); // DIORITE
    public static final class_2248 field_10115 = new class_2248("andesite"); // ANDESITE
    public static final class_2248 field_27165 = new class_2248("tuff"); // TUFF
    public static final class_2248 field_28888 = new class_2465("deepslate"); // DEEPSLATE
    public static final class_2248 field_9987 = new class_2248("bedrock").noDrops(); // BEDROCK
    public static final class_2248 field_10092 = new class_2248("magma_block"); // MAGMA_BLOCK

    // Ores.
    public static final class_2248 field_10418 = new class_2248("coal_ore"); // COAL_ORE
    public static final class_2248 field_10212 = new class_2248("iron_ore"); // IRON_ORE
    public static final class_2248 field_27120 = new class_2248("copper_ore"); // COPPER_ORE
    public static final class_2248 field_10571 = new class_2248("gold_ore"); // GOLD_ORE
    public static final class_2248 field_10080 = new class_2248("redstone_ore"); // REDSTONE_ORE
    public static final class_2248 field_10090 = new class_2248("lapis_ore"); // LAPIS_ORE
    public static final class_2248 field_29219 = new class_2248("deepslate_coal_ore"); // DEEPSLATE_COAL_ORE
    public static final class_2248 field_29027 = new class_2248("deepslate_iron_ore"); // DEEPSLATE_IRON_ORE
    public static final class_2248 field_29221 = new class_2248("deepslate_copper_ore"); // DEEPSLATE_COPPER_ORE
    public static final class_2248 field_29026 = new class_2248("deepslate_gold_ore"); // DEEPSLATE_GOLD_ORE

    // Trees.
    public static final class_2248 field_10431 = log("oak_log"); // OAK_LOG
    public static final class_2248 field_10037 = log("spruce_log"); // SPRUCE_LOG
    public static final class_2248 field_10511 = log("birch_log"); // BIRCH_LOG
    public static final class_2248 field_10306 = log("jungle_log"); // JUNGLE_LOG
    public static final class_2248 field_10533 = log("acacia_log"); // ACACIA_LOG
    public static final class_2248 field_10010 = log("dark_oak_log"); // DARK_OAK_LOG
    public static final class_2248 field_37545 = log("mangrove_log"); // MANGROVE_LOG
    public static final class_2248 field_42729 = log("cherry_log"); // CHERRY_LOG
    public static final class_2248 field_10503 = new class_2397("oak_leaves"); // OAK_LEAVES
    public static final class_2248 field_10394 = new class_2248("oak_sapling").plant(); // OAK_SAPLING
    public static final class_2248 field_10575 = new class_2248("birch_sapling").plant(); // BIRCH_SAPLING
    public static final class_2248 field_10217 = new class_2248("spruce_sapling").plant(); // SPRUCE_SAPLING
    public static final class_2248 field_10276 = new class_2248("jungle_sapling").plant(); // JUNGLE_SAPLING
    public static final class_2248 field_10385 = new class_2248("acacia_sapling").plant(); // ACACIA_SAPLING
    public static final class_2248 field_10160 = new class_2248("dark_oak_sapling").plant(); // DARK_OAK_SAPLING
    public static final class_2248 field_42727 = new class_2248("cherry_sapling").plant(); // CHERRY_SAPLING

    // Plants and crops.
    public static final class_2248 field_10479 = new class_2248("short_grass").plant().replaceable().noDrops(); // SHORT_GRASS
    public static final class_2248 field_10214 = new class_2248("tall_grass").plant().replaceable().noDrops(); // TALL_GRASS
    public static final class_2248 field_10112 = new class_2248("fern").plant().replaceable().noDrops(); // FERN
    public static final class_2248 field_10313 = new class_2248("large_fern").plant().replaceable().noDrops(); // LARGE_FERN
    /**
     * Dead bush drops itself and can't stand on sand in this stub; in Minecraft it drops sticks
     * and can stand on sand.
     */
    public static final class_2248 field_10428 = new class_2248("dead_bush").plant().replaceable(); // DEAD_BUSH
    /**
     * Sugar cane needs only soil below in this stub, unlike Minecraft, which also takes sand and
     * needs water beside that block.
     */
    public static final class_2248 field_10424 = new class_2248("sugar_cane").plant(); // SUGAR_CANE
    public static final class_2248 field_16999 = new class_2248("sweet_berry_bush").plant(); // SWEET_BERRY_BUSH
    public static final class_2248 field_10597 = new class_2248("vine").noCollision().replaceable().sound(class_2498.GRASS); // VINE
    public static final class_2248 field_10477 = new class_2248("snow").noCollision().replaceable().support(Support.SOLID).sound(class_2498.WOOL); // SNOW
    public static final class_2248 field_10293 = new class_2302("wheat", () -> class_1802.field_8317, () -> class_1802.field_8861, 1); // WHEAT
    public static final class_2248 field_10609 = new class_2302("carrots", () -> class_1802.field_8179, () -> class_1802.field_8179, 2); // CARROTS
    public static final class_2248 field_10247 = new class_2302("potatoes", () -> class_1802.field_8567, () -> class_1802.field_8567, 2); // POTATOES
    public static final class_2248 BEETROOTS = new class_2302("beetroots", () -> class_1802.field_8309, () -> class_1802.field_8186, 1);

    // Building blocks and furniture.
    public static final class_2248 field_10161 = new class_2248("oak_planks").sound(class_2498.WOOD); // OAK_PLANKS
    public static final class_2248 OAK_STAIRS = new class_2248("oak_stairs").notSolid().sound(class_2498.WOOD);
    public static final class_2248 OAK_SLAB = new class_2248("oak_slab").notSolid().sound(class_2498.WOOD);
    public static final class_2248 OAK_FENCE = new class_2248("oak_fence").notSolid().sound(class_2498.WOOD);
    public static final class_2248 WHITE_WOOL = new class_2248("white_wool").sound(class_2498.WOOL);
    /**
     * Glass and glass panes drop themselves in this stub, unlike Minecraft, where they drop
     * nothing without Silk Touch.
     */
    public static final class_2248 field_10033 = new class_2248("glass").notSolid().sound(class_2498.GLASS); // GLASS
    public static final class_2248 field_10285 = new class_2389("glass_pane").sound(class_2498.GLASS); // GLASS_PANE
    public static final class_2248 field_10576 = new class_2389("iron_bars").sound(class_2498.METAL); // IRON_BARS
    public static final class_2248 field_10149 = new class_2323("oak_door").sound(class_2498.WOOD); // OAK_DOOR
    public static final class_2248 field_9973 = new class_2323("iron_door").sound(class_2498.METAL); // IRON_DOOR
    public static final class_2248 field_10069 = new class_2244("red_bed"); // RED_BED
    public static final class_2248 field_10102 = new class_2248("sand").sound(class_2498.GRAVEL); // SAND
    public static final class_2248 field_10534 = new class_2248("red_sand").sound(class_2498.GRAVEL); // RED_SAND
    public static final class_2248 field_9979 = new class_2248("sandstone"); // SANDSTONE
    public static final class_2248 field_10415 = new class_2248("terracotta"); // TERRACOTTA
    public static final class_2248 field_10491 = new class_2248("snow_block").sound(class_2498.WOOL); // SNOW_BLOCK
    /**
     * Bookshelf drops itself in this stub; in Minecraft it drops three books without Silk Touch.
     */
    public static final class_2248 field_10504 = new class_2248("bookshelf").sound(class_2498.WOOD); // BOOKSHELF
    public static final class_2248 field_9980 = new class_2248("crafting_table").sound(class_2498.WOOD); // CRAFTING_TABLE
    public static final class_2248 field_10034 = new class_2248("chest").notSolid().sound(class_2498.WOOD); // CHEST
    public static final class_2248 field_16328 = new class_2248("barrel").sound(class_2498.WOOD); // BARREL
    public static final class_2248 field_10181 = new class_2248("furnace"); // FURNACE
    public static final class_2248 field_16333 = new class_2248("blast_furnace"); // BLAST_FURNACE
    public static final class_2248 field_16334 = new class_2248("smoker"); // SMOKER
    public static final class_2248 field_9983 = new class_2248("ladder").notSolid().sound(class_2498.WOOD); // LADDER
    public static final class_2248 field_10336 = new class_2248("torch").noCollision().support(Support.SOLID).sound(class_2498.WOOD); // TORCH
    public static final class_2248 field_10099 = new class_2248("wall_torch").noCollision().noItem().drops(field_10336).sound(class_2498.WOOD); // WALL_TORCH
    public static final class_2248 field_16541 = new class_2248("lantern").notSolid().sound(class_2498.METAL); // LANTERN
    public static final class_2248 field_16332 = new class_2248("bell").notSolid().sound(class_2498.METAL); // BELL
    /**
     * Campfire drops itself in this stub; in Minecraft it drops charcoal without Silk Touch.
     */
    public static final class_2248 field_17350 = new class_2248("campfire").notSolid().sound(class_2498.WOOD); // CAMPFIRE

    private class_2246() {
    }

    private static class_2248 log(String name) {
        return new class_2465(name).sound(class_2498.WOOD);
    }

    private static class_2248 fire(String name) {
        return new class_2248(name).noCollision().replaceable().noItem().support(Support.SOLID);
    }
}
