package net.neoforged.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Stand-in for NeoForge's setup events: work a listener enqueues runs on the main thread after the event. */
public abstract class ParallelDispatchEvent extends Event implements IModBusEvent {
    private final List<Runnable> queued = new ArrayList<>();

    public CompletableFuture<Void> enqueueWork(Runnable work) {
        queued.add(work);
        return CompletableFuture.completedFuture(null);
    }

    /** Runs the enqueued work in order; the start calls it once the event has been posted. */
    public void runEnqueuedWork() {
        queued.forEach(Runnable::run);
        queued.clear();
    }
}
