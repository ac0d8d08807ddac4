// Stand-in for net.neoforged.fml.common.Mod (outside code that cannot be had here); members as the pack calls them.
package net.neoforged.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a NeoForge mod's main class; the host constructs it with its mod event bus (and container). */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mod {
    /** The mod id. */
    String value();
}
