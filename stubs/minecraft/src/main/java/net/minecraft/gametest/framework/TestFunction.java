// Stand-in for net.minecraft.gametest.framework.TestFunction (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.gametest.framework;

import java.util.function.Consumer;

import net.minecraft.world.level.block.Rotation;

/** One game test: its batch, name, structure, limits, and the function that runs it. */
public class TestFunction {
    private final String batchName;
    private final String testName;
    private final String structureName;
    private final Rotation rotation;
    private final int maxTicks;
    private final long setupTicks;
    private final boolean required;
    private final int requiredSuccesses;
    private final int maxAttempts;
    private final Consumer<GameTestHelper> function;

    public TestFunction(String batchName, String testName, String structureName, Rotation rotation, int maxTicks,
            long setupTicks, boolean required, int requiredSuccesses, int maxAttempts,
            Consumer<GameTestHelper> function) {
        this.batchName = batchName;
        this.testName = testName;
        this.structureName = structureName;
        this.rotation = rotation;
        this.maxTicks = maxTicks;
        this.setupTicks = setupTicks;
        this.required = required;
        this.requiredSuccesses = requiredSuccesses;
        this.maxAttempts = maxAttempts;
        this.function = function;
    }

    /** run */
    public void m_128076_(GameTestHelper helper) {
        function.accept(helper);
    }

    /** getTestName */
    public String m_128075_() {
        return testName;
    }

    /** getStructureName */
    public String m_128077_() {
        return structureName;
    }

    /** getMaxTicks */
    public int m_128078_() {
        return maxTicks;
    }

    /** isRequired */
    public boolean m_128079_() {
        return required;
    }

    /** getBatchName */
    public String m_128080_() {
        return batchName;
    }

    /** getSetupTicks */
    public long m_128081_() {
        return setupTicks;
    }

    /** getRotation */
    public Rotation m_128082_() {
        return rotation;
    }

    /** getRequiredSuccesses */
    public int m_128083_() {
        return requiredSuccesses;
    }

    /** getMaxAttempts */
    public int m_128084_() {
        return maxAttempts;
    }

    @Override
    public String toString() {
        return testName;
    }
}
