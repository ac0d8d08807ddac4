// Stand-in for net.minecraft.server.commands.ReloadCommand (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.server.commands;

import java.util.Collection;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.logging.LogUtils;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.repository.PackRepository;

/** /reload: finds the packs again and reloads the data packs that stay selected. */
public class ReloadCommand {
    private static final org.slf4j.Logger LOGGER = LogUtils.getLogger();

    private ReloadCommand() {
    }

    /** reloadPacks: reloads with the given packs; a failure is logged and told to the source */
    public static void m_138235_(Collection<String> selectedIds, CommandSourceStack source) {
        source.m_81377_().m_129861_(selectedIds).exceptionally(error -> {
            LOGGER.warn("Failed to execute reload", error);
            source.m_81352_(Component.m_237115_("commands.reload.failure"));
            return null;
        });
    }

    /** register */
    public static void m_138226_(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("reload").requires(source -> source.m_6761_(2))
                .executes(ReloadCommand::m_287964_));
    }

    /** The command's body. */
    private static int m_287964_(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        MinecraftServer server = source.m_81377_();
        PackRepository packs = server.m_129891_();
        Collection<String> selected = packs.m_10523_();
        packs.m_10506_();
        source.m_288197_(() -> Component.m_237115_("commands.reload.success"), true);
        // This stub passes only the ids that were selected before the rescan, while Minecraft's
        // adds packs newly found that the world data does not list as disabled.
        m_138235_(selected, source);
        return 0;
    }
}
