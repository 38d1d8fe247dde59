// Stand-in for Minecraft 1.21.4 (net.minecraft), which no registry here serves.
package net.minecraft;

/** BlockItem: the item that places a block; it becomes the block's item (Block.asItem). */
public class class_1747 extends class_1792 {
    private final class_2248 block;

    public class_1747(class_2248 block) {
        this(block.toString(), block, null);
    }

    /** A block item with its own name, e.g. wheat_seeds for the wheat crop, or carrot (food) for carrots. */
    public class_1747(String name, class_2248 block, class_4174 food) {
        super(name, block instanceof class_2244 ? 1 : 64, food);
        this.block = block;
        if (block.item == null) block.item = this;
    }

    /** getBlock. */
    public class_2248 method_7711() {
        return block;
    }
}
