/*
 * Runs CommandQueue with commands that log into one shared list when they run and when a status is
 * reported to them, so each test can assert the exact interleaving of runs and statuses. The tests
 * cover the hold that a succeeding async command puts on the queue, reset, and completion
 * signalled from inside execute.
 */
package uk.co.galnorio.thermalib.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.junit.Test;

public class CommandQueueTest {
    private final List<String> log = new ArrayList<>();
    private final CommandQueue queue = new CommandQueue() { };

    /**
     * async only picks AsyncCommand or SyncCommand; both bodies are the same, so any difference in
     * the log comes from how the queue treats the command's type.
     */
    private CommandQueue.Command command(String name, boolean async, boolean result, Runnable inside) {
        Supplier<Boolean> execute = () -> {
            log.add("run " + name);
            if (inside != null) inside.run();
            return result;
        };
        Consumer<CommandQueue.Status> report = status -> log.add(name + " " + status);
        return async ? new CommandQueue.AsyncCommand() {
            public boolean execute() { return execute.get(); }
            public void reportStatus(CommandQueue.Status status) { report.accept(status); }
        } : new CommandQueue.SyncCommand() {
            public boolean execute() { return execute.get(); }
            public void reportStatus(CommandQueue.Status status) { report.accept(status); }
        };
    }

    @Test
    public void commandsRunInOrderAndAnAsyncOneHoldsTheQueueUntilSubmitNext() {
        queue.submit(command("a", true, true, null));
        queue.submit(command("b", false, true, null));
        queue.submit(command("c", true, true, null));
        assertEquals(List.of("a QUEUE_ACCEPTED", "run a", "a SUCCEEDED", "b QUEUE_ACCEPTED", "c QUEUE_ACCEPTED"), log);
        // Three were submitted and a is holding the queue, so size counts only the waiting b and
        // c.
        assertEquals(2, queue.size());
        queue.submitNext();
        // One submitNext releases a; sync b runs, and c follows in the same call.
        assertEquals(List.of("run b", "b SUCCEEDED", "run c", "c SUCCEEDED"), log.subList(5, 9));
        assertEquals(0, queue.size());
    }

    @Test
    public void aFailedCommandDoesNotHoldTheQueueAndResetDropsWhatWaits() {
        queue.submit(command("a", true, false, null));
        queue.submit(command("b", true, true, null));
        queue.submit(command("c", true, true, null));
        assertEquals(List.of("a QUEUE_ACCEPTED", "run a", "a FAILED", "b QUEUE_ACCEPTED", "run b", "b SUCCEEDED",
                "c QUEUE_ACCEPTED"), log);
        queue.reset();
        assertEquals("c QUEUE_REJECTED", log.get(7));
        queue.submit(command("d", true, true, null));
        // d runs at once, so reset also ended the hold left by b.
        assertEquals(List.of("d QUEUE_ACCEPTED", "run d", "d SUCCEEDED"), log.subList(8, 11));
    }

    @Test
    public void aCompletionInsideExecuteNeitherOverlapsNorStallsTheQueue() {
        queue.submit(command("a", true, true, () -> {
            queue.submit(command("b", true, true, queue::submitNext));
            // a SUCCEEDED can only be reported once execute has returned true, and run b comes
            // after it, so b never starts inside a's execute.
            queue.submitNext();
        }));
        assertEquals(List.of("a QUEUE_ACCEPTED", "run a", "b QUEUE_ACCEPTED", "a SUCCEEDED", "run b", "b SUCCEEDED"), log);
        queue.submit(command("c", false, true, null));
        assertEquals("run c", log.get(7));
    }
}
