// Stand-in for net.minecraftforge.fml.InterModComms (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.fml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

/** Messages between mods: sent during enqueue, taken by the receiving mod during processing. */
public class InterModComms {
    /** One message: who sent it, to whom, the method name and the supplier of its payload. */
    public record IMCMessage(String senderModId, String modId, String method, Supplier<?> messageSupplier) {
        @SuppressWarnings("unchecked")
        public <T> Supplier<T> getMessageSupplier() {
            return (Supplier<T>) messageSupplier;
        }
    }

    private static final Map<String, List<IMCMessage>> QUEUES = new ConcurrentHashMap<>();

    /** Queues a message for a mod; true when the target mod is loaded. */
    public static boolean sendTo(String modId, String method, Supplier<?> thing) {
        if (!ModList.get().isLoaded(modId)) {
            return false;
        }
        String sender = ModLoadingContext.get().getActiveNamespace();
        QUEUES.computeIfAbsent(modId, k -> Collections.synchronizedList(new ArrayList<>())).add(new IMCMessage(sender, modId, method, thing));
        return true;
    }

    /** Takes (and removes) the messages queued for a mod whose method matches. */
    public static Stream<IMCMessage> getMessages(String modId, Predicate<String> methodMatcher) {
        List<IMCMessage> queue = QUEUES.get(modId);
        if (queue == null) {
            return Stream.empty();
        }
        List<IMCMessage> taken = new ArrayList<>();
        synchronized (queue) {
            for (Iterator<IMCMessage> it = queue.iterator(); it.hasNext(); ) {
                IMCMessage message = it.next();
                if (methodMatcher.test(message.method())) {
                    taken.add(message);
                    it.remove();
                }
            }
        }
        return taken.stream();
    }

}
