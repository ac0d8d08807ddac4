// Stand-in for net.minecraftforge.eventbus.api.Event.HasResult (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.eventbus.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks an event class that carries an allow/deny/default result. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface HasResult {
}
