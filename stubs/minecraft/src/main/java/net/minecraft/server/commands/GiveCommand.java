// Stand-in for net.minecraft.server.commands.GiveCommand (outside code that cannot be had here): /give.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** {@code give <player> <item> [count]}: the items go to the inventory, what does not fit drops; level 2. */
public class GiveCommand {
    private static final DynamicCommandExceptionType UNKNOWN_ITEM =
            new DynamicCommandExceptionType(id -> new com.mojang.brigadier.LiteralMessage("Unknown item '" + id + "'"));

    private GiveCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // This stub takes one player and an item id without tag data and sets no upper bound on
        // the count, while Minecraft's takes many players, item data and caps the count at a
        // hundred full stacks.
        dispatcher.register(Commands.m_82127_("give").requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("targets", EntityArgument.m_91466_())
                        .then(Commands.m_82129_("item", ResourceLocationArgument.m_106984_())
                                .executes(context -> give(context.getSource(), EntityArgument.m_91474_(context, "targets"),
                                        ResourceLocationArgument.m_107011_(context, "item"), 1))
                                .then(Commands.m_82129_("count", IntegerArgumentType.integer(1))
                                        .executes(context -> give(context.getSource(),
                                                EntityArgument.m_91474_(context, "targets"),
                                                ResourceLocationArgument.m_107011_(context, "item"),
                                                IntegerArgumentType.getInteger(context, "count")))))));
    }

    private static int give(CommandSourceStack source, ServerPlayer player, ResourceLocation id, int count)
            throws CommandSyntaxException {
        if (!BuiltInRegistries.ITEM.containsKey(id)) {
            throw UNKNOWN_ITEM.create(id);
        }
        Item item = BuiltInRegistries.ITEM.get(id);
        int left = count;
        while (left > 0) {
            ItemStack stack = new ItemStack(item, Math.min(left, item.m_41459_()));
            left -= stack.m_41613_();
            // This stub ignores whether the add took the whole stack, so what does not fit is
            // lost, while Minecraft's drops the rest at the player.
            player.m_150109_().m_150079_(stack);
        }
        source.m_288197_(() -> Component.m_237113_("Gave " + count + " [" + id + "] to " + player.m_7755_().getString()),
                true);
        return count;
    }
}
