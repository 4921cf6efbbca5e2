package uk.co.galnorio.thermalib.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class CommandQueueTest {
    private final List<String> log = new ArrayList<>();
    private final CommandQueue queue = new CommandQueue() { };

    private CommandQueue.Command command(String name, boolean async, boolean result, Runnable inside) {
        CommandQueue.Command command = async ? new CommandQueue.AsyncCommand() {
            @Override
            public boolean execute() {
                return run();
            }

            @Override
            public void reportStatus(CommandQueue.Status status) {
                log.add(name + " " + status);
            }

            private boolean run() {
                log.add("run " + name);
                if (inside != null) inside.run();
                return result;
            }
        } : new CommandQueue.SyncCommand() {
            @Override
            public boolean execute() {
                log.add("run " + name);
                if (inside != null) inside.run();
                return result;
            }

            @Override
            public void reportStatus(CommandQueue.Status status) {
                log.add(name + " " + status);
            }
        };
        return command;
    }

    @Test
    public void commandsRunInOrderAndAnAsyncOneHoldsTheQueueUntilSubmitNext() {
        queue.submit(command("a", true, true, null));
        queue.submit(command("b", false, true, null));
        queue.submit(command("c", true, true, null));
        assertEquals(List.of("a QUEUE_ACCEPTED", "run a", "a SUCCEEDED", "b QUEUE_ACCEPTED", "c QUEUE_ACCEPTED"), log);
        assertEquals(2, queue.size());
        queue.submitNext();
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
        assertEquals(List.of("d QUEUE_ACCEPTED", "run d", "d SUCCEEDED"), log.subList(8, 11));
    }

    @Test
    public void aCompletionInsideExecuteNeitherOverlapsNorStallsTheQueue() {
        queue.submit(command("a", true, true, () -> {
            queue.submit(command("b", true, true, queue::submitNext));
            queue.submitNext();
        }));
        assertEquals(List.of("a QUEUE_ACCEPTED", "run a", "b QUEUE_ACCEPTED", "a SUCCEEDED", "run b", "b SUCCEEDED"), log);
        queue.submit(command("c", false, true, null));
        assertEquals("run c", log.get(7));
    }
}
