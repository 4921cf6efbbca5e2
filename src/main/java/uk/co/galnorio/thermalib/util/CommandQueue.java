package uk.co.galnorio.thermalib.util;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Runs commands one at a time, in the order they were submitted. A {@link SyncCommand} is done when
 * its execute returns; an {@link AsyncCommand} whose execute returned true keeps the queue busy
 * until {@link #submitNext()} reports its completion. A completion may arrive inside execute, or
 * from another thread.
 */
public abstract class CommandQueue
{
	public enum Status
	{
		SUCCEEDED, FAILED, QUEUE_ACCEPTED, QUEUE_REJECTED
	}

	public abstract static class Command
	{
		/** Starts the command; false means it failed and will not complete later. */
		public abstract boolean execute();

		public abstract void reportStatus(Status status);
	}

	public abstract static class SyncCommand extends Command
	{
	}

	public abstract static class AsyncCommand extends Command
	{
	}

	private final Deque<Command> waiting = new ArrayDeque<>();
	/** True from taking a command off the queue until it is done. */
	private boolean busy;
	/** True while a command's execute is running. */
	private boolean executing;
	/** A completion that arrived while execute was still running. */
	private boolean completedEarly;
	/** Counts resets, so a command started before a reset cannot hold the queue after it. */
	private int generation;

	/** Enqueues the command and starts it at once if nothing is running. */
	public void submit(Command command)
	{
		synchronized (this)
		{
			// Only enqueuing holds the lock. reportStatus and execute run outside it, so a command
			// may submit or complete from inside them.
			waiting.add(command);
		}
		command.reportStatus(Status.QUEUE_ACCEPTED);
		runWaiting();
	}

	/** Reports that the running asynchronous command has completed, and starts the next one. */
	public void submitNext()
	{
		synchronized (this)
		{
			// A completion during execute is only recorded. The loop in runWaiting frees the queue
			// once execute returns, so the next command never starts nested inside the current
			// one.
			if (executing)
			{
				completedEarly = true;
				return;
			}
			busy = false;
		}
		runWaiting();
	}

	/** Drops every waiting command and frees the queue. */
	public void reset()
	{
		Command[] dropped;
		synchronized (this)
		{
			dropped = waiting.toArray(new Command[0]);
			waiting.clear();
			// A command whose execute is still running keeps the queue busy until it returns. The
			// generation change stops it from holding the queue after that.
			busy = executing;
			generation++;
		}
		for (Command command : dropped)
		{
			command.reportStatus(Status.QUEUE_REJECTED);
		}
	}

	public synchronized int size()
	{
		return waiting.size();
	}

	private void runWaiting()
	{
		while (true)
		{
			Command command;
			int started;
			synchronized (this)
			{
				if (busy || waiting.isEmpty())
				{
					return;
				}
				command = waiting.poll();
				busy = executing = true;
				completedEarly = false;
				started = generation;
			}
			boolean accepted = false;
			try
			{
				// If execute throws, the finally block still updates the flags before the
				// exception leaves runWaiting. Commands still waiting start on the next submit or
				// submitNext.
				accepted = command.execute();
			}
			finally
			{
				synchronized (this)
				{
					executing = false;
					// The queue stays busy only for an accepted asynchronous command that has not
					// completed yet and was started since the last reset.
					busy = accepted && command instanceof AsyncCommand && !completedEarly
							&& started == generation;
				}
			}
			command.reportStatus(accepted ? Status.SUCCEEDED : Status.FAILED);
		}
	}
}
