package com.lanvebex.i3dx.pno.messagebus;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Executor;

/**
 * Simple {@link java.util.concurrent.Executor} that serially
 * delegates to an actual one.  <p>All tasks are submitted with a key,
 * to ensure that each task with a given key is run in the same order
 * of their submission. Tasks from different keys are executed in
 * arbitrary order (some might be executed concurrently, depending on
 * the real delegate executor's implementation).
 *
 */
public class UsersGroupSyncExecutor {

    // Actual delegate executor
    private final Executor _delegate;

    // Each queue holds the pending tasks for a given key for which an
    // execution has already been triggered.
    // Note: this map is accessed by multiple concurrent threads and
    // is guarded by synchronizing on it.
    private final Map<String, Queue<Runnable>> _keyedTasks;


    /**
     * The delegate decides real concurrency; this class only adds per-key ordering.
     */
    public UsersGroupSyncExecutor(Executor executor) {
        _delegate = executor;
        _keyedTasks = new HashMap<String, Queue<Runnable>>();
    }

    /**
     * The first task for an idle key is submitted at once; later ones queue until the running task
     * finishes. Submission happens outside the lock so a synchronous delegate cannot run while the
     * map is held.
     */
    public void execute(String key, Runnable task) {
        boolean submitTask = false;
        OrderedTask ot = null;
        synchronized (_keyedTasks) {
            Queue<Runnable> keyedTask = _keyedTasks.get(key);

            // A map entry means a task for this key is running or submitted, so the queue holds
            // only the tasks waiting behind it.
            submitTask = (keyedTask == null);
            if (keyedTask == null) {
                keyedTask = new LinkedList<Runnable>();
                _keyedTasks.put(key, keyedTask);
            }

            ot = new OrderedTask(key, task, keyedTask);
            if (!submitTask) {
                keyedTask.add(ot);
            }
        }

        if (submitTask) {
            _delegate.execute(ot);
        }
    }

    /**
     * Wraps a task so that, on completion, it hands off to the next queued task for the same key.
     */
    class OrderedTask implements Runnable {
        private final Runnable _task;
        private final Queue<Runnable> _queue;
        private final String _key;

        public OrderedTask(String key, Runnable task,
                           Queue<Runnable> queue) {
            _task = task;
            _queue = queue;
            _key = key;
        }

        public void run() {
            try {
                _task.run();
            } finally {
                Runnable next = null;
                synchronized (_keyedTasks) {
                    if (_queue.isEmpty()) {
                        // Removing the key when the queue is empty, inside the same lock as
                        // execute, lets the next submission start a fresh chain.
                        _keyedTasks.remove(_key);
                    } else {
                        next = _queue.poll();
                    }
                }
                if (next != null) {
                    _delegate.execute(next);
                }
            }
        }
    }
}
