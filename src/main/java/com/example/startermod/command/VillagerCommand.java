/*
 * Answers /villager by choosing a villager, the one the player looks at first, else the nearest
 * within NEAR. It then sends chat lines on its brain's name, state, goal, dominant emotion, each
 * need's satisfaction, recent reasoning and top goal scores. The result is 1 after a report, and 0
 * with no player source or no target.
 */
package com.example.startermod.command;

import com.example.startermod.villager.awareness.AwarenessSystem;
import com.example.startermod.villager.brain.SmartVillagerManager;
import com.example.startermod.villager.brain.VillagerBrain;
import com.example.startermod.villager.emotion.Emotion;
import com.example.startermod.villager.goals.Goal;
import com.example.startermod.villager.needs.NeedType;
import com.mojang.brigadier.context.CommandContext;
import net.minecraft.class_1297;
import net.minecraft.class_1646;
import net.minecraft.class_2168;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

import java.util.LinkedHashSet;
import java.util.List;

/** /villager: reads the villager the player looks at, else the nearest within a few blocks. */
public final class VillagerCommand {
    /**
     * Compared with method_5739, while the scan reaches 16 blocks for looked-at villagers.
     */
    private static final double NEAR = 5.0;

    private VillagerCommand() {
    }

    public static int run(CommandContext<class_2168> context) {
        class_3222 player = context.getSource().method_44023();
        // A source without a player gets 0 and no message.
        if (player == null) return 0;
        class_1646 looked = null;
        class_1646 nearest = null;
        for (class_1297 e : player.method_37908().method_8335(player, player.method_5829().method_1014(16.0))) {
            if (!(e instanceof class_1646 v) || !v.method_5805()) continue;
            double d = player.method_5858(v);
            // Among looked-at villagers the one with the smallest method_5858 wins; nearest is
            // chosen the same way but only within NEAR.
            if (AwarenessSystem.isLookingAt(player, v) && (looked == null || d < player.method_5858(looked))) looked = v;
            if (player.method_5739(v) <= NEAR && (nearest == null || d < player.method_5858(nearest))) nearest = v;
        }
        // Looking wins over distance: a villager looked at 12 blocks away is read instead of one
        // standing 3 blocks away.
        class_1646 target = looked != null ? looked : nearest;
        if (target == null) {
            tell(player, "§7No villager near enough to read.");
            return 0;
        }
        // May create a brain for a villager not seen before.
        VillagerBrain brain = SmartVillagerManager.getInstance().getOrCreate(target);
        Goal goal = brain.getCurrentGoal();
        Emotion feeling = brain.getEmotionState().getDominantEmotion();
        tell(player, "§e" + brain.displayName() + " §7— " + brain.getCurrentState());
        tell(player, "§7Goal: §f" + (goal == null ? "none" : goal.getType().name())
                + "§7, feeling §f" + (feeling == null ? "calm" : feeling.adjective()));
        StringBuilder needs = new StringBuilder("§7Needs:");
        for (NeedType n : NeedType.values()) {
            needs.append(' ').append(n.name().toLowerCase()).append(' ')
                    .append(Math.round(brain.getNeedSystem().getSatisfaction(n) * 100)).append('%');
        }
        tell(player, needs.toString());
        List<String> reasons = brain.getReasoning();
        // The planner logs each round, so the same line often stands several times in a row.
        for (String line : new LinkedHashSet<>(reasons.subList(Math.max(0, reasons.size() - 10), reasons.size()))) {
            tell(player, "§8why: §7" + line);
        }
        List<String> scores = brain.getLastGoalScores();
        // Shows at most the first five scores, and nothing when the list is empty.
        if (!scores.isEmpty()) tell(player, "§8scores: §7" + String.join(", ", scores.subList(0, Math.min(5, scores.size()))));
        return 1;
    }

    private static void tell(class_3222 player, String line) {
        player.method_7353(class_2561.method_43470(line), false);
    }
}
