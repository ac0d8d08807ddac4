// Stand-in for net.minecraft.server.commands.WeatherCommand (outside code that cannot be had here): /weather.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

/**
 * {@code weather clear|rain|thunder [<seconds>]}: the overworld's weather is set for the duration (default five
 * minutes); level 2.
 */
public class WeatherCommand {
    private static final int DEFAULT_TICKS = 6000;

    private WeatherCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("weather").requires(source -> source.m_6761_(2))
                .then(kind("clear", false, false)).then(kind("rain", true, false)).then(kind("thunder", true, true)));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> kind(String name, boolean raining, boolean thundering) {
        return Commands.m_82127_(name)
                .executes(context -> set(context.getSource(), name, DEFAULT_TICKS, raining, thundering))
                .then(Commands.m_82129_("duration", IntegerArgumentType.integer(0, 1000000))
                        .executes(context -> set(context.getSource(), name,
                                IntegerArgumentType.getInteger(context, "duration") * 20, raining, thundering)));
    }

    private static int set(CommandSourceStack source, String name, int ticks, boolean raining, boolean thundering) {
        source.m_81377_().m_129783_().m_8606_(raining ? 0 : ticks, raining ? ticks : 0, raining, thundering);
        // The message is plain literal text in this stub, while Minecraft's weather command sends
        // a translatable message for each kind of weather.
        source.m_288197_(() -> Component.m_237113_("Set the weather to " + name), true);
        return ticks;
    }
}
