// Stand-in for net.minecraft.client.Minecraft (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;

import java.io.File;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Executor;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.ScreenHooks;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.tutorial.Tutorial;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * The client without a window or GPU: it holds the player, level, options, screen, font and the
 * other parts it is given, opens and closes screens, and on {@link #tick()} runs queued tasks, then
 * ticks the open screen or, without one, acts on the clicks of the inventory and use keys.
 * The Mojang-named and SRG-named fields of one part always hold the same object; the setters keep
 * them in step.
 */
public class Minecraft implements Executor {
    private static Minecraft instance;

    public final Font font;
    public final Font f_91062_;
    public final Options options;
    public final Options f_91066_;
    public final GameRenderer gameRenderer;
    public final GameRenderer f_91063_;
    public final LevelRenderer levelRenderer;
    public final LevelRenderer f_91060_;
    public final MouseHandler mouseHandler;
    public final MouseHandler f_91067_;
    public final File gameDirectory;
    public final File f_91069_;

    public ClientLevel level;
    public ClientLevel f_91073_;
    public LocalPlayer player;
    public LocalPlayer f_91074_;
    public MultiPlayerGameMode gameMode;
    public MultiPlayerGameMode f_91072_;
    public Screen screen;
    public Screen f_91080_;
    public HitResult hitResult;
    public HitResult f_91077_;

    private final Window window;
    private final RenderTarget mainRenderTarget;
    private final Tutorial tutorial = new Tutorial();
    private final SoundManager soundManager = new SoundManager();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final ModelManager modelManager = new ModelManager();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    private final ItemModelResolver itemModelResolver = new ItemModelResolver();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private ResourceManager resourceManager;
    private ClientPacketListener connection;
    private IntegratedServer singleplayerServer;
    private Overlay overlay;
    private boolean windowActive = true;
    private boolean running = true;

    public Minecraft(File gameDirectory, int width, int height) {
        this.gameDirectory = gameDirectory;
        this.f_91069_ = gameDirectory;
        this.window = new Window(width, height);
        this.mainRenderTarget = new RenderTarget(width, height);
        this.font = new Font();
        this.f_91062_ = font;
        this.options = new Options(this, gameDirectory);
        this.f_91066_ = options;
        this.gameRenderer = new GameRenderer(this);
        this.f_91063_ = gameRenderer;
        this.levelRenderer = new LevelRenderer(this);
        this.f_91060_ = levelRenderer;
        this.mouseHandler = new MouseHandler(this);
        this.f_91067_ = mouseHandler;
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public static Minecraft m_91087_() {
        return getInstance();
    }

    // What the client is asked to hold

    public void setLevel(ClientLevel level) {
        this.level = level;
        this.f_91073_ = level;
    }

    public void setPlayer(LocalPlayer player) {
        this.player = player;
        this.f_91074_ = player;
    }

    public void setGameMode(MultiPlayerGameMode gameMode) {
        this.gameMode = gameMode;
        this.f_91072_ = gameMode;
    }

    public void setHitResult(HitResult hitResult) {
        this.hitResult = hitResult;
        this.f_91077_ = hitResult;
    }

    public void setConnection(ClientPacketListener connection) {
        this.connection = connection;
    }

    public void setResourceManager(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    public void setSingleplayerServer(IntegratedServer server) {
        this.singleplayerServer = server;
    }

    public void setOverlay(Overlay overlay) {
        this.overlay = overlay;
    }

    public void setWindowActive(boolean windowActive) {
        this.windowActive = windowActive;
    }

    // Screens

    /** Closes the open screen (calling its removed hook) and opens the given one, laid out for the window. */
    public void setScreen(Screen next) {
        // Takes the given screen as it is: the game's setScreen turns null into the title screen
        // when no level is loaded, or into the death screen for a dead player, and releases keys
        // and mouse when a screen opens and grabs the mouse when it closes, none of which happens
        // here.
        Screen previous = this.screen;
        for (ScreenHooks hooks : List.copyOf(ScreenHooks.ALL)) {
            next = hooks.opening(previous, next);
        }
        if (previous != null && previous != next) {
            for (ScreenHooks hooks : List.copyOf(ScreenHooks.ALL)) {
                hooks.closing(previous);
            }
            previous.m_7861_();
        }
        this.screen = next;
        this.f_91080_ = next;
        if (next != null) {
            next.m_6575_(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    public void m_91152_(Screen next) {
        setScreen(next);
    }

    /** Lays the open screen out again for the current window size and gui scale. */
    public void resizeDisplay() {
        // A scale of 0 or less becomes 1 and other scales are used uncapped; the game treats 0 as
        // auto, choosing the largest scale the window fits, and caps larger settings to what fits.
        int scale = options.guiScale().get();
        window.setGuiScale(scale <= 0 ? 1 : scale);
        if (screen != null) {
            screen.m_6574_(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    public void m_5741_() {
        resizeDisplay();
    }

    // Parts

    public Window getWindow() {
        return window;
    }

    public Window m_91268_() {
        return getWindow();
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    public RenderTarget m_91385_() {
        return getMainRenderTarget();
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public ResourceManager m_91098_() {
        return getResourceManager();
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public SoundManager m_91106_() {
        return getSoundManager();
    }

    public BlockRenderDispatcher getBlockRenderer() {
        return blockRenderer;
    }

    public BlockRenderDispatcher m_91289_() {
        return getBlockRenderer();
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public ModelManager m_91304_() {
        return getModelManager();
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public EntityRenderDispatcher m_91290_() {
        return getEntityRenderDispatcher();
    }

    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() {
        return blockEntityRenderDispatcher;
    }

    public BlockEntityRenderDispatcher m_167982_() {
        return getBlockEntityRenderDispatcher();
    }

    public ItemModelResolver getItemModelResolver() {
        return itemModelResolver;
    }

    public Tutorial getTutorial() {
        return tutorial;
    }

    public Tutorial m_91301_() {
        return getTutorial();
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public ClientPacketListener m_91403_() {
        return getConnection();
    }

    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public IntegratedServer m_91092_() {
        return getSingleplayerServer();
    }

    public Overlay getOverlay() {
        return overlay;
    }

    public Overlay m_91265_() {
        return getOverlay();
    }

    public boolean isWindowActive() {
        return windowActive;
    }

    public boolean m_91302_() {
        return isWindowActive();
    }

    // Running

    @Override
    public void execute(Runnable task) {
        // Always queues the task, even from the client thread; the game's event loop runs it at
        // once when called on its own thread outside another task.
        synchronized (tasks) {
            tasks.add(task);
        }
    }

    /** One client tick: runs the queued tasks, then ticks the open screen or handles the key clicks. */
    public void tick() {
        // Tasks run inside tick and nothing else is ticked; the game drains its queue in the frame
        // loop, and its tick also advances the level, gui, sounds and renderers.
        runTasks();
        if (screen != null) {
            screen.m_86600_();
        } else if (player != null) {
            handleKeybinds();
        }
    }

    /**
     * The clicks of the inventory key open the inventory (or ask the server for the inventory of what the player
     * rides); those of the use key use the held item on the block the player aims at.
     */
    private void handleKeybinds() {
        while (options.keyInventory.consumeClick()) {
            if (gameMode != null && gameMode.m_105292_()) {
                player.m_108628_();
            } else {
                tutorial.m_120564_();
                setScreen(new InventoryScreen(player));
            }
        }
        // Only a main-hand use on an aimed block: the game's use key also tries entities, the off
        // hand and using the item in the air, and it waits out a delay between uses.
        while (options.keyUse.consumeClick()) {
            if (gameMode != null && hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK) {
                gameMode.m_233732_(player, InteractionHand.MAIN_HAND, hit);
            }
        }
    }

    public void runTasks() {
        while (true) {
            Runnable task;
            synchronized (tasks) {
                task = tasks.poll();
            }
            if (task == null) {
                return;
            }
            task.run();
        }
    }

    public void stop() {
        running = false;
    }

    public void m_91395_() {
        stop();
    }

    public boolean isRunning() {
        return running;
    }
}
