// Stand-in for net.minecraft.server.commands.SetBlockCommand (outside code that cannot be had here): /setblock.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * {@code setblock <x> <y> <z> <block>[<property>=<value>,...]}: that state of the block (its default state with the
 * properties given) replaces what is there, in the source's level; level 2.
 */
public class SetBlockCommand {
    private static final DynamicCommandExceptionType UNKNOWN_BLOCK =
            new DynamicCommandExceptionType(id -> new com.mojang.brigadier.LiteralMessage("Unknown block '" + id + "'"));
    private static final DynamicCommandExceptionType UNKNOWN_PROPERTY =
            new DynamicCommandExceptionType(p -> new com.mojang.brigadier.LiteralMessage("Unknown property '" + p + "'"));

    private SetBlockCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The coordinates are plain integers in this stub, so relative and local forms are
        // refused, and it has no replace, destroy or keep mode or block entity data as Minecraft's
        // has.
        dispatcher.register(Commands.m_82127_("setblock").requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("x", IntegerArgumentType.integer())
                        .then(Commands.m_82129_("y", IntegerArgumentType.integer())
                                .then(Commands.m_82129_("z", IntegerArgumentType.integer())
                                        .then(Commands.m_82129_("block", StringArgumentType.greedyString())
                                                .executes(SetBlockCommand::setBlock))))));
    }

    private static int setBlock(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        String block = StringArgumentType.getString(context, "block").trim();
        int bracket = block.indexOf('[');
        ResourceLocation id = ResourceLocation.parse(bracket < 0 ? block : block.substring(0, bracket));
        if (!BuiltInRegistries.BLOCK.containsKey(id)) {
            throw UNKNOWN_BLOCK.create(id);
        }
        BlockState state = BuiltInRegistries.BLOCK.get(id).m_49966_();
        if (bracket >= 0) {
            for (String pair : block.substring(bracket + 1, block.lastIndexOf(']')).split(",")) {
                String[] parts = pair.split("=", 2);
                state = with(state, parts[0].trim(), parts.length > 1 ? parts[1].trim() : "");
            }
        }
        BlockPos pos = new BlockPos(IntegerArgumentType.getInteger(context, "x"),
                IntegerArgumentType.getInteger(context, "y"), IntegerArgumentType.getInteger(context, "z"));
        // This stub reports a change even when the block already had that state, while Minecraft's
        // fails with an error then.
        context.getSource().m_81372_().m_46597_(pos, state);
        context.getSource().m_288197_(() -> Component.m_237113_("Changed the block at " + pos.m_123341_() + ", "
                + pos.m_123342_() + ", " + pos.m_123343_()), true);
        return 1;
    }

    private static <T extends Comparable<T>> BlockState with(BlockState state, String name, String value)
            throws CommandSyntaxException {
        @SuppressWarnings("unchecked")
        Property<T> property = (Property<T>) state.m_60734_().m_49965_().m_61081_(name);
        // This stub gives one error for an unknown property and for a bad value, while Minecraft's
        // parser tells the two apart.
        if (property == null || property.m_6215_(value).isEmpty()) {
            throw UNKNOWN_PROPERTY.create(name + "=" + value);
        }
        return state.m_61124_(property, property.m_6215_(value).get());
    }
}
