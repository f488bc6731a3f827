// Stand-in for Forge's ParallelDispatchEvent: a mod-bus setup event whose queued work the stand-in host runs after it.
package net.minecraftforge.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraftforge.eventbus.api.Event;

/** A setup event; work queued with {@link #enqueueWork} runs on the main thread once every listener returned. */
public abstract class ParallelDispatchEvent extends Event {

    private final List<Runnable> work = new ArrayList<>();

    public CompletableFuture<Void> enqueueWork(Runnable runnable) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        work.add(() -> {
            runnable.run();
            done.complete(null);
        });
        return done;
    }

    /** Stand-in only: runs the queued work, in order (called by the host). */
    public void runWork() {
        work.forEach(Runnable::run);
        work.clear();
    }
}
