// Stand-in for Minecraft 1.21.4 (net.minecraft), which no registry here serves.
package net.minecraft;

/**
 * Items: the items the mod names (real ids), plus AIR, DIRT and a few a test world needs (shovels, DIAMOND_SWORD with
 * plain names). Tools, weapons and armour stack to 1; foods carry a FoodComponent; block items place their block.
 */
public final class class_1802 {
    public static final class_1792 field_8162 = new class_1792("air"); // AIR

    // Block items.
    public static final class_1792 field_8831 = new class_1747(class_2246.field_10566); // DIRT
    public static final class_1792 field_20391 = new class_1747(class_2246.field_10340); // STONE
    public static final class_1792 field_20412 = new class_1747(class_2246.field_10445); // COBBLESTONE
    public static final class_1792 field_8583 = new class_1747(class_2246.field_10431); // OAK_LOG
    public static final class_1792 field_8118 = new class_1747(class_2246.field_10161); // OAK_PLANKS
    public static final class_1792 field_8317 = new class_1747("wheat_seeds", class_2246.field_10293, null); // WHEAT_SEEDS
    public static final class_1792 field_8309 = new class_1747("beetroot_seeds", class_2246.BEETROOTS, null); // BEETROOT_SEEDS
    public static final class_1792 field_8179 = new class_1747("carrot", class_2246.field_10609, new class_4174(3, 3.6f, false)); // CARROT
    public static final class_1792 field_8567 = new class_1747("potato", class_2246.field_10247, new class_4174(1, 0.6f, false)); // POTATO

    // Food and farm goods.
    public static final class_1792 field_8229 = food("bread", 5, 6.0f); // BREAD
    public static final class_1792 field_8186 = food("beetroot", 1, 1.2f); // BEETROOT
    public static final class_1792 field_8429 = food("cod", 2, 0.4f); // COD
    public static final class_1792 field_8209 = food("salmon", 2, 0.4f); // SALMON
    public static final class_1792 field_8861 = new class_1792("wheat"); // WHEAT

    // Tools and weapons.
    public static final class_1792 field_8406 = new class_1743("wooden_axe"); // WOODEN_AXE
    /**
     * The axes, like every tool, weapon and armour piece below, hold no component in this stub and
     * only stack to 1, unlike the game's, which carry durability (a max damage component) and wear
     * down with use.
     */
    public static final class_1792 field_8062 = new class_1743("stone_axe"); // STONE_AXE
    public static final class_1792 field_8475 = new class_1743("iron_axe"); // IRON_AXE
    public static final class_1792 field_8556 = new class_1743("diamond_axe"); // DIAMOND_AXE
    public static final class_1792 field_22025 = new class_1743("netherite_axe"); // NETHERITE_AXE
    public static final class_1792 field_8647 = single("wooden_pickaxe"); // WOODEN_PICKAXE
    public static final class_1792 field_8387 = single("stone_pickaxe"); // STONE_PICKAXE
    public static final class_1792 field_8403 = single("iron_pickaxe"); // IRON_PICKAXE
    public static final class_1792 field_8377 = single("diamond_pickaxe"); // DIAMOND_PICKAXE
    public static final class_1792 field_22024 = single("netherite_pickaxe"); // NETHERITE_PICKAXE
    public static final class_1792 field_8167 = single("wooden_hoe"); // WOODEN_HOE
    public static final class_1792 field_8431 = single("stone_hoe"); // STONE_HOE
    public static final class_1792 field_8609 = single("iron_hoe"); // IRON_HOE
    public static final class_1792 field_8527 = single("diamond_hoe"); // DIAMOND_HOE
    public static final class_1792 field_22026 = single("netherite_hoe"); // NETHERITE_HOE
    public static final class_1792 WOODEN_SHOVEL = single("wooden_shovel");
    public static final class_1792 STONE_SHOVEL = single("stone_shovel");
    public static final class_1792 IRON_SHOVEL = single("iron_shovel");
    public static final class_1792 field_8091 = single("wooden_sword"); // WOODEN_SWORD
    public static final class_1792 field_8528 = single("stone_sword"); // STONE_SWORD
    public static final class_1792 field_8371 = single("iron_sword"); // IRON_SWORD
    public static final class_1792 field_8802 = single("diamond_sword"); // DIAMOND_SWORD
    public static final class_1792 field_22022 = single("netherite_sword"); // NETHERITE_SWORD
    public static final class_1792 field_8102 = single("bow"); // BOW
    public static final class_1792 field_8399 = single("crossbow"); // CROSSBOW
    public static final class_1792 field_8255 = single("shield"); // SHIELD
    public static final class_1792 field_8805 = single("diamond_helmet"); // DIAMOND_HELMET
    public static final class_1792 field_8058 = single("diamond_chestplate"); // DIAMOND_CHESTPLATE
    public static final class_1792 field_8348 = single("diamond_leggings"); // DIAMOND_LEGGINGS
    public static final class_1792 field_8285 = single("diamond_boots"); // DIAMOND_BOOTS
    public static final class_1792 field_22027 = single("netherite_helmet"); // NETHERITE_HELMET
    public static final class_1792 field_22028 = single("netherite_chestplate"); // NETHERITE_CHESTPLATE
    public static final class_1792 field_22029 = single("netherite_leggings"); // NETHERITE_LEGGINGS
    public static final class_1792 field_22030 = single("netherite_boots"); // NETHERITE_BOOTS
    public static final class_1792 field_8743 = single("iron_helmet"); // IRON_HELMET
    public static final class_1792 field_8523 = single("iron_chestplate"); // IRON_CHESTPLATE
    public static final class_1792 field_8396 = single("iron_leggings"); // IRON_LEGGINGS
    public static final class_1792 field_8660 = single("iron_boots"); // IRON_BOOTS

    // Materials, books and valuables.
    public static final class_1792 field_8600 = new class_1792("stick"); // STICK
    public static final class_1792 field_8529 = new class_1792("book"); // BOOK
    public static final class_1792 field_8674 = single("writable_book"); // WRITABLE_BOOK
    public static final class_1792 field_8360 = new class_1792("written_book", 16, null); // WRITTEN_BOOK
    public static final class_1792 field_8598 = single("enchanted_book"); // ENCHANTED_BOOK
    public static final class_1792 field_8477 = new class_1792("diamond"); // DIAMOND
    public static final class_1792 field_8687 = new class_1792("emerald"); // EMERALD
    public static final class_1792 field_8695 = new class_1792("gold_ingot"); // GOLD_INGOT
    public static final class_1792 field_27063 = new class_1792("amethyst_shard"); // AMETHYST_SHARD

    // Flowers.
    public static final class_1792 field_8491 = new class_1792("dandelion"); // DANDELION
    /**
     * From the dandelion above through the peony, the flowers are plain items in this stub, so
     * they place nothing, unlike the game's flower items, which are block items that place their
     * flower.
     */
    public static final class_1792 field_8880 = new class_1792("poppy"); // POPPY
    public static final class_1792 field_17499 = new class_1792("blue_orchid"); // BLUE_ORCHID
    public static final class_1792 field_17500 = new class_1792("allium"); // ALLIUM
    public static final class_1792 field_17501 = new class_1792("azure_bluet"); // AZURE_BLUET
    public static final class_1792 field_17502 = new class_1792("red_tulip"); // RED_TULIP
    public static final class_1792 field_17509 = new class_1792("orange_tulip"); // ORANGE_TULIP
    public static final class_1792 field_17510 = new class_1792("white_tulip"); // WHITE_TULIP
    public static final class_1792 field_17511 = new class_1792("pink_tulip"); // PINK_TULIP
    public static final class_1792 field_17512 = new class_1792("oxeye_daisy"); // OXEYE_DAISY
    public static final class_1792 field_17513 = new class_1792("cornflower"); // CORNFLOWER
    public static final class_1792 field_17514 = new class_1792("lily_of_the_valley"); // LILY_OF_THE_VALLEY
    public static final class_1792 field_17525 = new class_1792("sunflower"); // SUNFLOWER
    public static final class_1792 field_17526 = new class_1792("lilac"); // LILAC
    public static final class_1792 field_17527 = new class_1792("rose_bush"); // ROSE_BUSH
    public static final class_1792 field_17529 = new class_1792("peony"); // PEONY

    private class_1802() {
    }

    private static class_1792 food(String name, int nutrition, float saturation) {
        return new class_1792(name, 64, new class_4174(nutrition, saturation, false));
    }

    private static class_1792 single(String name) {
        return new class_1792(name, 1, null);
    }
}
