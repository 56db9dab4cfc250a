/*
 * Runs tasks on a delegate executor so that tasks sharing a key run one after another in
 * submission order, while tasks for different keys run independently.
 */
package com.lanvebex.i3dx.appsservices.group;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Executor;

public class UsersGroupSyncExecutor {
	private final Executor _delegate;
	private final Map<String, Queue<Runnable>> _keyedTasks;

	public UsersGroupSyncExecutor(Executor delegate) {
		_delegate = delegate;
		_keyedTasks = new HashMap<String, Queue<Runnable>>();
	}

	/**
	 * For example, execute("g1", A) finds no queue, creates an empty one and schedules A directly,
	 * and execute("g1", B) while A runs only enqueues B. When A ends, B is polled and scheduled;
	 * when B ends, the queue is empty and the key is removed.
	 */
	public void execute(String key, Runnable r) {
		boolean scheduleTask = false;
		OrderedTask orderedR = null;
		synchronized (_keyedTasks) {
			Queue<Runnable> orderQueue = _keyedTasks.get(key);
			if (orderQueue == null) {
				scheduleTask = true;
				orderQueue = new LinkedList<>();
				_keyedTasks.put(key, orderQueue);
			}
			orderedR = new OrderedTask(key, r, orderQueue);
			if (!scheduleTask) {
				orderQueue.add(orderedR);
			}
		}

		if (scheduleTask) {
			_delegate.execute(orderedR);
		}
	}

	class OrderedTask implements Runnable {
		private final Runnable _task;
		private final Queue<Runnable> _queue;
		private final String _key;

		public OrderedTask(String key, Runnable r, Queue<Runnable> oq) {
			_task = r;
			_queue = oq;
			_key = key;
		}

		@Override
		public void run() {
			try {
				_task.run();
			}

			finally {
				Runnable newTask = null;
				synchronized (_keyedTasks) {
					if (_queue.isEmpty()) {
						// No more enqueued tasks for this key => remove key
						_keyedTasks.remove(_key);
					} else {
						newTask = _queue.poll();
					}
				}
				if (newTask != null) {
					_delegate.execute(newTask);
				}
			}
		}

	}
}
