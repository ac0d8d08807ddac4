// Stand-in for net.minecraft.world.level.gameevent.GameEvent (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.gameevent;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

/** Something that happened in the world that listeners (sculk) may notice within a radius. */
public class GameEvent {
    /**
     * Only the block events are defined here; the game's GameEvent declares many more, such as
     * entity, item, fluid and sculk events.
     */
    public static final GameEvent BLOCK_ACTIVATE = register("block_activate");
    public static final GameEvent BLOCK_ATTACH = register("block_attach");
    public static final GameEvent BLOCK_CHANGE = register("block_change");
    public static final GameEvent BLOCK_CLOSE = register("block_close");
    public static final GameEvent BLOCK_DEACTIVATE = register("block_deactivate");
    public static final GameEvent BLOCK_DESTROY = register("block_destroy");
    public static final GameEvent BLOCK_DETACH = register("block_detach");
    public static final GameEvent BLOCK_OPEN = register("block_open");
    public static final GameEvent BLOCK_PLACE = register("block_place");
    public static final GameEvent f_223702_ = BLOCK_ACTIVATE;
    public static final GameEvent f_157791_ = BLOCK_ATTACH;
    public static final GameEvent f_157792_ = BLOCK_CHANGE;
    public static final GameEvent f_157793_ = BLOCK_CLOSE;
    public static final GameEvent f_223703_ = BLOCK_DEACTIVATE;
    public static final GameEvent f_157794_ = BLOCK_DESTROY;
    public static final GameEvent f_157795_ = BLOCK_DETACH;
    public static final GameEvent f_157796_ = BLOCK_OPEN;
    public static final GameEvent f_157797_ = BLOCK_PLACE;
    public static final int DEFAULT_NOTIFICATION_RADIUS = 16;

    private final String name;
    private final int notificationRadius;

    public GameEvent(String name, int notificationRadius) {
        this.name = name;
        this.notificationRadius = notificationRadius;
    }

    private static GameEvent register(String name) {
        return Registry.register(BuiltInRegistries.GAME_EVENT, name, new GameEvent(name, DEFAULT_NOTIFICATION_RADIUS));
    }

    public String getName() { return name; }
    public String m_157821_() { return name; }
    public int getNotificationRadius() { return notificationRadius; }
    public int m_157827_() { return notificationRadius; }

    @Override
    public String toString() { return "Game Event{ " + name + " , " + notificationRadius + "}"; }
}
