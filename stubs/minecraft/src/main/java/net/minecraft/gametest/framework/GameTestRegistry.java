// Stand-in for net.minecraft.gametest.framework.GameTestRegistry (outside code that cannot be had here): the game tests
// registered while the game loads, as the game keeps them.
package net.minecraft.gametest.framework;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** The registered test functions; a {@link GameTestGenerator} method is called once and adds what it returns. */
public class GameTestRegistry {
    private static final List<TestFunction> TEST_FUNCTIONS = new ArrayList<>();

    private GameTestRegistry() {
    }

    /** Registers the tests a method makes; a method with no test annotation adds none. */
    @SuppressWarnings("unchecked")
    public static void register(Method method) {
        // Only generator methods register in this stub; Minecraft also turns each method marked
        // with its GameTest annotation into a test function.
        if (!method.isAnnotationPresent(GameTestGenerator.class)) {
            return;
        }
        try {
            method.setAccessible(true);
            Object holder = Modifier.isStatic(method.getModifiers()) ? null
                    : method.getDeclaringClass().getDeclaredConstructor().newInstance();
            TEST_FUNCTIONS.addAll((Collection<TestFunction>) method.invoke(holder));
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    public static Collection<TestFunction> getAllTestFunctions() {
        return List.copyOf(TEST_FUNCTIONS);
    }
}
