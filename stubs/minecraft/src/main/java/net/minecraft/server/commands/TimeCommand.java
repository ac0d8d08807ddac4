// Stand-in for net.minecraft.server.commands.TimeCommand (outside code that cannot be had here): /time.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

/**
 * {@code time set day|noon|night|midnight|<ticks>}, {@code time add <ticks>}, {@code time query daytime}: the time of
 * day of every level; level 2.
 */
public class TimeCommand {
    private TimeCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> set = Commands.m_82127_("set");
        String[] names = {"day", "noon", "night", "midnight"};
        int[] times = {1000, 6000, 13000, 18000};
        for (int i = 0; i < names.length; i++) {
            int time = times[i];
            set.then(Commands.m_82127_(names[i]).executes(context -> set(context.getSource(), time)));
        }
        // This stub reads a plain tick count only, while Minecraft's time argument also accepts
        // the units d, s and t.
        set.then(Commands.m_82129_("time", IntegerArgumentType.integer(0))
                .executes(context -> set(context.getSource(), IntegerArgumentType.getInteger(context, "time"))));
        dispatcher.register(Commands.m_82127_("time").requires(source -> source.m_6761_(2)).then(set)
                .then(Commands.m_82127_("add").then(Commands.m_82129_("time", IntegerArgumentType.integer(0))
                        .executes(context -> set(context.getSource(), (int) (context.getSource().m_81372_().m_46468_()
                                % 24000L) + IntegerArgumentType.getInteger(context, "time")))))
                .then(Commands.m_82127_("query").then(Commands.m_82127_("daytime").executes(context -> {
                    int time = (int) (context.getSource().m_81372_().m_46468_() % 24000L);
                    context.getSource().m_288197_(() -> Component.m_237113_("The time is " + time), false);
                    return time;
                }))));
    }

    private static int set(CommandSourceStack source, int time) {
        for (ServerLevel level : source.m_81377_().m_129785_()) {
            level.m_8615_(time);
        }
        source.m_288197_(() -> Component.m_237113_("Set the time to " + time), true);
        return time;
    }
}
