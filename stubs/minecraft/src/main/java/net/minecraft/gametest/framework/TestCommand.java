// Stand-in for net.minecraft.gametest.framework.TestCommand (outside code that cannot be had here): the game's /test
// command, with its runall form.
package net.minecraft.gametest.framework;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.logging.LogUtils;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.Heightmap;
import org.slf4j.Logger;

/**
 * {@code /test runall} (permission level 2) runs every registered game test beside the source, as the game does:
 * the source is told how many run; each result goes to the players of the level (and a failure to the log), and
 * once all have ended, the summary.
 */
public class TestCommand {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final int TESTS_PER_ROW = 8;

    private TestCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Only the runall form is registered here, and it takes no arguments, unlike the game's
        // /test, which also has run, runthis, runfailed, clearall and more, and whose runall takes
        // optional rotation and tests-per-row arguments.
        dispatcher.register(Commands.literal("test").requires(source -> source.m_6761_(2))
                .then(Commands.literal("runall").executes(context -> runAllTests(context.getSource()))));
    }

    private static int runAllTests(CommandSourceStack source) {
        Collection<TestFunction> functions = GameTestRegistry.getAllTestFunctions();
        GameTestTicker.SINGLETON.clear();
        source.m_288197_(() -> Component.m_237113_("Running all " + functions.size() + " tests..."), false);
        ServerLevel level = source.m_81372_();
        BlockPos at = BlockPos.containing(source.m_81371_());
        BlockPos pos = new BlockPos(at.getX(), level.m_6924_(Heightmap.Types.WORLD_SURFACE, at.getX(), at.getZ()) + 1,
                at.getZ() + 3);
        List<GameTestInfo> ended = new ArrayList<>();
        GameTestRunner.runTests(functions, pos, level, GameTestTicker.SINGLETON, TESTS_PER_ROW, info -> {
            report(info);
            ended.add(info);
            if (ended.size() == functions.size()) {
                summary(level, ended);
            }
        });
        return 1;
    }

    private static void summary(ServerLevel level, List<GameTestInfo> infos) {
        long failedRequired = infos.stream().filter(info -> info.hasFailed() && info.isRequired()).count();
        long failedOptional = infos.stream().filter(info -> info.hasFailed() && !info.isRequired()).count();
        say(level, ChatFormatting.GREEN, "GameTest done! " + infos.size() + " tests were run");
        if (failedRequired > 0) {
            say(level, ChatFormatting.RED, failedRequired + " required tests failed :(");
        } else {
            say(level, ChatFormatting.GREEN, "All required tests passed :)");
        }
        if (failedOptional > 0) {
            say(level, ChatFormatting.GRAY, failedOptional + " optional tests failed");
        }
    }

    private static void report(GameTestInfo info) {
        if (!info.hasFailed()) {
            say(info.getLevel(), ChatFormatting.GREEN, info.getTestName() + " passed! (" + info.getRunTime() + "ms)");
            return;
        }
        Throwable error = info.getError();
        String text = (info.isRequired() ? "" : "(optional) ") + info.getTestName() + " failed! " + error.getMessage()
                + (error.getCause() == null ? "" : " cause: " + describe(error.getCause()));
        say(info.getLevel(), info.isRequired() ? ChatFormatting.RED : ChatFormatting.YELLOW, text);
        if (info.isRequired()) {
            LOGGER.error("{} failed! {}", info.getTestName(), describe(error));
        } else {
            LOGGER.warn("(optional) {} failed. {}", info.getTestName(), describe(error));
        }
    }

    private static String describe(Throwable error) {
        return error.getCause() != null ? describe(error.getCause())
                : error.getMessage() != null ? error.getMessage() : error.toString();
    }

    private static void say(ServerLevel level, ChatFormatting format, String text) {
        level.m_6907_().forEach(player -> player.m_213846_(Component.m_237113_(text).withStyle(format)));
    }
}
