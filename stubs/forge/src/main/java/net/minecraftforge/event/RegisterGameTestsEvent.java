// Stand-in for net.minecraftforge.event.RegisterGameTestsEvent (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.event;

import java.lang.reflect.Method;
import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

/** Posted on the mod bus to collect game-test holders: classes (all their test methods) or single methods. */
public class RegisterGameTestsEvent extends Event implements IModBusEvent {
    private final Set<Method> gameTestMethods;

    public RegisterGameTestsEvent(Set<Method> gameTestMethods) {
        this.gameTestMethods = gameTestMethods;
    }

    public RegisterGameTestsEvent() {
        this(new LinkedHashSet<>());
    }

    /** Adds every declared method of the class. */
    public void register(Class<?> testClass) {
        for (Method method : testClass.getDeclaredMethods()) {
            gameTestMethods.add(method);
        }
    }

    public void register(Method testMethod) {
        gameTestMethods.add(testMethod);
    }

    public Set<Method> getGameTestMethods() {
        return gameTestMethods;
    }
}
