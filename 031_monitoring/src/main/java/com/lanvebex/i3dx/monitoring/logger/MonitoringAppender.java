/*
 * Buffers logging events per requestId MDC value and forwards only the latest event of each
 * request to a single wrapped appender. append keeps one DelayedEvent per request in _eventMap and
 * in a DelayQueue. A worker thread takes entries as their delay expires and calls process, while
 * an END message processes the entry at once. Both paths lock _eventMap, and the _isProcessed flag
 * keeps an entry from being forwarded twice. addAppender must be called before start, and stop
 * drains whatever is still queued.
 */
package com.lanvebex.i3dx.monitoring.logger;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.UnsynchronizedAppenderBase;
import ch.qos.logback.core.spi.AppenderAttachable;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

/**
 * MonitoringAppender wraps a single appender and delays events per request id.
 * 
 * Only the latest event of a request is appended to the wrapped appender,
 * either when the end event (message is END) arrives or when the delay
 * expires.
 */
public class MonitoringAppender extends UnsynchronizedAppenderBase<ILoggingEvent>
        implements AppenderAttachable<ILoggingEvent> {

    private static final long MS_DELAY_DEFAULT = 5000;
    private static final long MS_JOIN_TIMEOUT = 5000;
    
    private static final Object REQUESTID_KEY = "requestId";
    private static final String MESSAGE_END = "END";
    
    private Appender<ILoggingEvent> _appender = null;
    private DelayQueue<DelayedEvent> _queue = new DelayQueue<>();
    private Map<String, DelayedEvent> _eventMap = new ConcurrentHashMap<>();
    /**
     * Created once with the appender and started by start.
     */
    private Worker _worker = new Worker();
    
    private long _msDelay = MS_DELAY_DEFAULT;
    
    private static String getRequestId(ILoggingEvent event) {
        return event.getMDCPropertyMap().get(REQUESTID_KEY);
    }
    
    private static boolean isEndEvent(ILoggingEvent event) {
        // The match is exact and case-sensitive on the formatted message.
        return event.getFormattedMessage().equals(MESSAGE_END);
    }
    
    class DelayedEvent implements Delayed {
        
        /**
         * Fixed at creation from the first event of the request. Later events replace _event but
         * do not push the deadline back: with a 5000 ms delay, events at t=0 and t=4000 give one
         * append at t=5000 that carries the second event.
         */
        private long _endTimeMS;
        private ILoggingEvent _event;
        private volatile boolean _isProcessed = false;
        
        public DelayedEvent(ILoggingEvent event) {
            _endTimeMS = System.currentTimeMillis() + _msDelay; 
            _event = event;
        }
        
        @Override
        public int compareTo(Delayed o) {
            if (o instanceof DelayedEvent) {
                DelayedEvent innerEvent = (DelayedEvent) o;
                // Earlier deadlines sort first, so DelayQueue.take returns the entry that expires
                // soonest.
                return Long.compare(_endTimeMS, innerEvent._endTimeMS);
            }
            return 0;
        }

        @Override
        public long getDelay(TimeUnit unit) {
            // Zero or negative once the deadline passes, which is when take releases the entry.
            return unit.convert(_endTimeMS - System.currentTimeMillis(), TimeUnit.MILLISECONDS); 
        }
        
        /**
         * Called by the worker on expiry, by append on END and during the final drain. The flag
         * lets only the first call forward the event, and every call drops the map entry for this
         * request id.
         */
        public void process() {
            synchronized (_eventMap) {
                if (!_isProcessed) {
                    _appender.doAppend(_event);
                    _isProcessed = true;
                }
                _eventMap.remove(getRequestId(_event));
            }
        }
        
        public void setEvent(ILoggingEvent event) {
            _event = event;
        }
        
        public boolean isProcessed() { return _isProcessed; }
    }
    
    private class Worker extends Thread {
        public void run() {
            while(isStarted()) {
                try {
                    // Blocks until the earliest entry expires. An entry already forwarded on END
                    // still comes out here, and its process forwards nothing.
                    DelayedEvent event = _queue.take();
                    event.process();
                } catch (InterruptedException e) {
                    // stop interrupts this thread to end the wait once isStarted is false.
                    break;
                }
            }
            // Remaining entries are forwarded without waiting for their deadlines.
            for (DelayedEvent dEvent: _queue) {
                dEvent.process();
            }
            _queue.clear();
            _eventMap.clear();
        }
    }
    
    public void setDelay(long delay) {
        _msDelay = delay;
    }
    
    public long getDelay() {
        return _msDelay;
    }
    
    @Override
    public void addAppender(Appender<ILoggingEvent> newAppender) {
        // Only one wrapped appender is kept, and later ones are ignored with a warning.
        if (_appender != null) {
            addWarn("Trying to add appender " + newAppender.getName() + ", but appender " + _appender.getName() + " is already attached. Ignoring " + newAppender.getName() + ".");
        } else {
            _appender = newAppender;
        }
    }

    @Override
    public Iterator<Appender<ILoggingEvent>> iteratorForAppenders() {
        if (_appender == null) {
            return Collections.emptyIterator();
        }
        return Collections.singleton(_appender).iterator();
    }

    @Override
    public Appender<ILoggingEvent> getAppender(String name) {
        if (isAttached(name)) {
            return _appender;
        }
        return null;
    }

    @Override
    public boolean isAttached(Appender<ILoggingEvent> appender) {
        return _appender != null && _appender.equals(appender);
    }

    @Override
    public void detachAndStopAllAppenders() {
        if (_appender != null) {
            _appender.stop();
            _appender = null;
        }
    }

    @Override
    public boolean detachAppender(Appender<ILoggingEvent> appender) {
        boolean isAttached = isAttached(appender);
        if (isAttached) {
            _appender = null;
        }
        return isAttached;
    }

    @Override
    public boolean detachAppender(String name) {
        boolean isAttached = isAttached(name);
        if (isAttached) {
            _appender = null;
        }
        return isAttached;
    }
    
    private boolean isAttached(String name) {
        return _appender != null && _appender.getName().equals(name);
    }
    
    @Override
    protected void append(ILoggingEvent event) {
        String key = getRequestId(event);
        
        if (_appender == null) {
            addError("Append call on appender " + getName() + ", with does not reference any appender");
        } else if (!isStarted()) {
            addWarn("Got append on appender not started: " + getName());
            _appender.doAppend(event);
        } else if (key == null) {
            addWarn("Got null requestId");
            _appender.doAppend(event);
        } else synchronized (_eventMap) {
            DelayedEvent dEvent = _eventMap.get(key);
            // An existing entry keeps its deadline and takes the newer event, and END forwards it
            // now instead of waiting.
            if (dEvent != null) {
                dEvent.setEvent(event);
                if (isEndEvent(event)) {
                    dEvent.process();
                }
            } else {
                // An END with no pending entry is a one-event request and is forwarded directly.
                if (isEndEvent(event)) {
                    _appender.doAppend(event);
                } else {
                    dEvent = new DelayedEvent(event);
                    _eventMap.put(key, dEvent);
                    _queue.put(dEvent);
                }
            }
        }
    }

    @Override
    public void start() {
        if (_appender == null) {
            addError("No appender attached");
        } else if (!isStarted()) {
            _worker.setDaemon(true);
            _worker.setName("MonitoringAppender-" + getName());
            // super.start runs before _worker.start so the worker's isStarted loop sees true on
            // its first check.
            super.start();
            _worker.start();
        }
    }

    @Override
    public void stop() {
        if (!isStarted()) return;
        // Clearing the started flag first lets the worker leave its loop after the interrupt and
        // drain the queue, and join waits up to MS_JOIN_TIMEOUT for that.
        super.stop();
        _worker.interrupt();
        try {
            _worker.join(MS_JOIN_TIMEOUT);
            if (_worker.isAlive()) {
                addWarn("Worker thread for monitoring appender " + getName() + " did not stop in " + MS_JOIN_TIMEOUT + "ms, lost " + _queue.size() + " events");
            } else {
                addInfo("Monitoring appender " + getName() + " successfully stopped");
            }
        } catch (InterruptedException e) {
            addError("Joining MonitoringAppender " + getName() + " worker thread failed. Lost " + _queue.size() + " events.", e);
        }
    }
    
    public boolean isCorrectEnd() {
        // True when no request is pending and every entry left in the queue has already been
        // forwarded.
        return _eventMap.isEmpty() && _queue.stream().allMatch(DelayedEvent::isProcessed);
    }
}
