// Stand-in for net.minecraft.util.TracingExecutor (outside code that cannot be had here): an executor service wrapped for tracing.
package net.minecraft.util;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

public record TracingExecutor(ExecutorService service) implements Executor {
    @Override
    public void execute(Runnable task) {
        service.execute(task);
    }
}
