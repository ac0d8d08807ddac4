// Stand-in for net.minecraft.server.commands.SummonCommand (outside code that cannot be had here): /summon.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.phys.Vec3;

/**
 * {@code summon <entity> [<x> <y> <z>]}: a new entity of the type at the position (default: the source's), a mob
 * finalized as spawned by a command, added with its passengers; the reply names the entity's id; level 2.
 */
public class SummonCommand {
    private static final DynamicCommandExceptionType UNKNOWN_TYPE =
            new DynamicCommandExceptionType(id -> new LiteralMessage("Unknown entity type '" + id + "'"));
    private static final SimpleCommandExceptionType FAILED = new SimpleCommandExceptionType(
            new LiteralMessage("Unable to summon entity"));

    private SummonCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("summon").requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("entity", ResourceLocationArgument.m_106984_())
                        .executes(context -> summon(context.getSource(),
                                ResourceLocationArgument.m_107011_(context, "entity"), context.getSource().m_81371_()))
                        .then(TeleportCommand.position(context -> summon(context.getSource(),
                                ResourceLocationArgument.m_107011_(context, "entity"),
                                new Vec3(DoubleArgumentType.getDouble(context, "x"),
                                        DoubleArgumentType.getDouble(context, "y"),
                                        DoubleArgumentType.getDouble(context, "z")))))));
    }

    private static int summon(CommandSourceStack source, ResourceLocation id, Vec3 pos) throws CommandSyntaxException {
        if (!BuiltInRegistries.ENTITY_TYPE.containsKey(id)) {
            throw UNKNOWN_TYPE.create(id);
        }
        ServerLevel level = source.m_81372_();
        Entity entity = BuiltInRegistries.ENTITY_TYPE.get(id).m_20615_(level);
        if (entity == null) {
            throw FAILED.create();
        }
        // This stub places the entity without checking that the position lies within the level's
        // spawnable bounds, which Minecraft's checks first and refuses otherwise.
        entity.m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, level.m_213780_().nextFloat() * 360.0F, 0.0F);
        if (entity instanceof Mob mob) {
            mob.m_6518_(level, level.m_6436_(BlockPos.containing(pos)), MobSpawnType.COMMAND, null, null);
        }
        if (!level.m_8860_(entity)) {
            throw FAILED.create();
        }
        source.m_288197_(() -> Component.m_237113_("Summoned new " + id + " (id " + entity.m_19879_() + ")"),
                true);
        return 1;
    }
}
