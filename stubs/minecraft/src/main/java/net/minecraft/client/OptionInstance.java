// Stand-in for net.minecraft.client.OptionInstance (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client;

/** One setting value. */
public class OptionInstance<T> {
    private T value;

    public OptionInstance(T initial) {
        this.value = initial;
    }

    public T get() {
        return value;
    }

    /**
     * Stores any value unchecked; the game's version validates it and runs the option's update
     * callback.
     */
    public void set(T value) {
        this.value = value;
    }

    public T m_231551_() {
        return get();
    }

    public void m_231514_(T value) {
        set(value);
    }
}
