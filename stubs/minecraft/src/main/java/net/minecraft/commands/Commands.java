// Stand-in for net.minecraft.commands.Commands (outside code that cannot be had here): the server's command dispatcher and the builders commands are made with.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;
import net.minecraft.gametest.framework.TestCommand;
import net.minecraft.network.chat.Component;
import net.minecraft.server.commands.GameModeCommand;
import net.minecraft.server.commands.GiveCommand;
import net.minecraft.server.commands.KillCommand;
import net.minecraft.server.commands.OpCommand;
import net.minecraft.server.commands.ReloadCommand;
import net.minecraft.server.commands.SetBlockCommand;
import net.minecraft.server.commands.SummonCommand;
import net.minecraft.server.commands.TeleportCommand;
import net.minecraft.server.commands.TimeCommand;
import net.minecraft.server.commands.WeatherCommand;
import org.slf4j.Logger;

public class Commands {
    private static final Logger LOGGER = LogUtils.getLogger();
    public static final int f_165682_ = 0;
    public static final int f_165683_ = 1;
    public static final int f_165684_ = 2;
    public static final int f_165685_ = 3;
    public static final int f_165686_ = 4;

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /** The game's own commands the pack relies on are registered first (among them /test for the registered game tests). */
    public Commands() {
        // Only this fixed handful of the game's commands is registered, whatever the environment;
        // the game's constructor takes a command selection and a build context and registers its
        // full command set.
        ReloadCommand.m_138226_(dispatcher);
        TestCommand.register(dispatcher);
        TeleportCommand.register(dispatcher);
        GiveCommand.register(dispatcher);
        OpCommand.register(dispatcher);
        SummonCommand.register(dispatcher);
        KillCommand.register(dispatcher);
        WeatherCommand.register(dispatcher);
        TimeCommand.register(dispatcher);
        GameModeCommand.register(dispatcher);
        SetBlockCommand.register(dispatcher);
    }

    public static LiteralArgumentBuilder<CommandSourceStack> m_82127_(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return m_82127_(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> m_82129_(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return m_82129_(name, type);
    }

    public CommandDispatcher<CommandSourceStack> m_82094_() {
        return dispatcher;
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    /** Runs a command line (a leading '/' is dropped); errors go to the source as failures. Returns the result, 0 on failure. */
    public int m_230957_(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        return m_242611_(dispatcher.parse(line, source), line);
    }

    public int performPrefixedCommand(CommandSourceStack source, String command) {
        return m_230957_(source, command);
    }

    public int m_242611_(ParseResults<CommandSourceStack> parse, String command) {
        CommandSourceStack source = parse.getContext().getSource();
        try {
            return dispatcher.execute(parse);
        } catch (CommandSyntaxException e) {
            // A syntax error sends only its message here; the game also sends a second line
            // showing the input up to the error position.
            source.m_81352_(Component.m_237113_(e.getMessage()));
            return 0;
        } catch (RuntimeException e) {
            LOGGER.error("Command exception: /{}", command, e);
            source.m_81352_(Component.m_237110_("command.failed"));
            return 0;
        }
    }

}
