/*
 * Publish/subscribe hub for Event objects with weakly held Subscriber callbacks. post queues the
 * event, calls synchronous-mode subscribers at once on the caller's thread, and wakes a dedicated
 * loop thread. That thread passes each queued event to dispatch, which forwards it on a
 * single-thread executor to main-mode subscribers via the main Handler and to background-mode ones
 * via a cached pool. register, unregister and dispatch all run on that same executor, so their
 * scans and edits of the subscriptions happen one at a time in submission order.
 */
package com.calmevel.morespace.util.event;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * description:Simple event bus that dispatches events to weakly referenced
 * subscribers on the main thread, a background thread or synchronously.
 */
public class EventBus {

    /**
     * Set by destroy; the loop thread checks it on each pass and exits once it is true.
     */
    private boolean stopped = false;
    ConcurrentLinkedQueue<Event> eventQueue;
    /**
     * Weak references let subscribers be collected without unregistering, and each scan below
     * removes cleared references. ConcurrentLinkedQueue iterators are weakly consistent, so
     * removing during a for-each does not throw.
     */
    ConcurrentLinkedQueue<WeakReference<Subscriber>> subscriptions;
    private ExecutorService asyncExecutor;
    private ExecutorService backgroundExecutor;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    // The queue and thread used to dispatch events.
    private class EventThread extends Thread {

        EventThread() {
            super("EventThread-" + SystemClock.elapsedRealtime());
        }

        /**
         * Waits on the EventBus monitor, the one that post and destroy notify, and polls only when
         * the queue holds something.
         */
        public void run() {
            while (!stopped) {
                if (eventQueue.isEmpty()) {
                    try {
                        // Suspend the current thread when there is no message, wait for any event to wake
                        synchronized (EventBus.this){
                            // The check is repeated under the lock. An event offered after the
                            // outer check is seen here; one offered later is notified only after
                            // wait has released the lock, so the wake-up is not lost.
                            if (eventQueue.isEmpty() && !stopped) {
                                EventBus.this.wait();
                            }
                            // Loops back to recheck stopped and the queue instead of polling, so a
                            // wake-up from destroy polls nothing.
                            continue;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                dispatch(eventQueue.poll());
            }
            // Reached only after destroy; pending events and all subscriptions are dropped.
            eventQueue.clear();
            subscriptions.clear();
        }
    }

    /**
     * Double-checked lazy creation; instance is volatile, so other threads see a fully built bus.
     */
    public static EventBus getInstance() {
        if (instance == null) {
            synchronized (EventBus.class){
                if (instance == null) {
                    EventBusConfig config = new EventBusConfig();
                    instance = new EventBus(config);
                }
            }
        }

        return instance;
    }

    /**
     * Default collections and executors. asyncExecutor is single-threaded, which serializes
     * subscription changes and dispatch passes, while background deliveries may run in parallel on
     * the cached pool.
     */
    public static class EventBusConfig {
        ConcurrentLinkedQueue<Event> eventQueue;
        ConcurrentLinkedQueue<WeakReference<Subscriber>> subscriptions;
        ExecutorService asyncExecutor;
        ExecutorService backgroundExecutor;
        public EventBusConfig() {
            eventQueue = new ConcurrentLinkedQueue<>();
            subscriptions = new ConcurrentLinkedQueue<>();
            asyncExecutor = Executors.newSingleThreadExecutor();
            backgroundExecutor = Executors.newCachedThreadPool();
        }
    }

    private static volatile EventBus instance;

    EventBus(EventBusConfig config) {
        this.eventQueue = config.eventQueue;
        this.subscriptions = config.subscriptions;
        this.asyncExecutor = config.asyncExecutor;
        this.backgroundExecutor = config.backgroundExecutor;
        stopped = false;
        new EventThread().start();
    }


    private <T extends Event> void invokeSubscriber(Subscriber subscriber, T event) {
        subscriber.onEvent(event);
    }

    private <T extends Event> void postToMain(final Subscriber subscriber, final T event) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                subscriber.onEvent(event);
            }
        });
    }

    private <T extends Event> void postToBackground(final Subscriber subscriber, final T event) {
        backgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                subscriber.onEvent(event);
            }
        });
    }

    /**
     * Synchronous subscribers are called here before post returns; main and background delivery
     * happen later through the loop thread.
     */
    public <T extends Event> void post(T event) {
        eventQueue.offer(event);

        for(WeakReference<Subscriber> reference : subscriptions){
            Subscriber subscriber = reference.get();
            if (subscriber == null){
                subscriptions.remove(reference);
            } else if(subscriber.threadMode == ThreadMode.synchronous && subscriber.getEventType().getName().equals(event.getClass().getName())){
                invokeSubscriber(subscriber, event);
            }
        }

        synchronized(this){
            notifyAll();
        }

    }

    /**
     * Registration is asynchronous, so an event posted right after this call may not yet reach the
     * new subscriber.
     */
    public void register(final Subscriber subscriber) {
        asyncExecutor.execute(new Runnable() {

            @Override
            public void run() {
                for(WeakReference<Subscriber> reference : subscriptions){
                    Subscriber subscriber = reference.get();
                    if(subscriber == null){
                        subscriptions.remove(reference);
                    }
                }
                Class eventType = subscriber.getEventType();
                Object subscriberOwner = subscriber.getSubscriberOwner();
                // Thrown on the executor thread, not to the caller, when the subclass gave no
                // concrete event type.
                if (eventType == null) {
                    throw new IllegalArgumentException("Could not parse Generic parameter!");
                }

                if(subscriber.launchMode == LaunchMode.standard){                                      //Each subscriber is a distinct standard mode
                    subscriber.tag = subscriberOwner.hashCode()+"@"+subscriber.getClass().getName();
                }else if(subscriber.launchMode == LaunchMode.singleTask){                              //Multiple instances of the same class will have a keeper
                    // The singleTask tag uses the owner's class name, and the first existing
                    // subscriber with the same tag is removed. A second MainActivity registering
                    // the same anonymous subscriber class therefore replaces the first one's.
                    subscriber.tag = subscriberOwner.getClass().getName()+"@"+subscriber.getClass().getName();
                    for(WeakReference<Subscriber> reference : subscriptions){
                        Subscriber s = reference.get();
                        if (s != null) {
                            if (s.tag.equals(subscriber.tag)){
                                subscriptions.remove(reference);
                                break;
                            }
                        } else {
                            subscriptions.remove(reference);
                        }
                    }
                }
                subscriptions.offer(new WeakReference(subscriber));
            }
        });
    }

    /**
     * Unregisters the given subscriber, or the subscribers owned by the given object.
     * 
     * @param target A subscriber, or the object that owns subscribers.
     */
    public void unregister(final Object target) {
        // A Subscriber argument removes that exact instance. Any other object removes each
        // subscriber whose owner part of the tag matches it: the text before the first "@" must
        // equal the object's hashCode string in standard mode or its class name in singleTask.
        asyncExecutor.execute(new Runnable() {
            @Override
            public void run() {
                for(WeakReference<Subscriber> reference : subscriptions){
                    Subscriber subscriber = reference.get();
                    if (subscriber == null){
                        subscriptions.remove(reference);
                    } else if(target instanceof Subscriber){
                        if(target == subscriber){
                            subscriptions.remove(reference);
                            break;
                        }
                    } else {
                        // Class names and decimal hash codes contain no "@", so the first "@" is
                        // the separator that register wrote.
                        String owner = subscriber.tag.substring(0,subscriber.tag.indexOf("@"));
                        if(subscriber.launchMode == LaunchMode.standard){
                            if(owner.equals(String.valueOf(target.hashCode()))){
                                subscriptions.remove(reference);
                            }
                        } else if(subscriber.launchMode == LaunchMode.singleTask){
                            if(owner.equals(String.valueOf(target.getClass().getName()))){
                                subscriptions.remove(reference);
                            }
                        }
                    }
                }

            }
        });
    }

    /**
     * Setting stopped and notifying lets the loop thread exit and clear its collections; nulling
     * instance makes the next getInstance build a new bus and thread.
     */
    public void destroy() {
        stopped = true;
        synchronized(this){
            notifyAll();
        }
        instance = null;
    }


    /**
     * Synchronous subscribers match neither branch, since post already called them.
     */
    public void dispatch(final Event event) {
        asyncExecutor.execute(new Runnable() {
            @Override
            public void run() {
                for(WeakReference<Subscriber> reference : subscriptions){
                    Subscriber subscriber = reference.get();
                    if (subscriber == null){
                        subscriptions.remove(reference);
                    } else if (subscriber.threadMode == ThreadMode.main){
                        if (subscriber.getEventType().getName().equals(event.getClass().getName())) {
                            postToMain(subscriber, event);
                        }
                    } else if (subscriber.threadMode == ThreadMode.background){
                        if (subscriber.getEventType().getName().equals(event.getClass().getName())) {
                            postToBackground(subscriber, event);
                        }
                    }
                }
            }
        });
    }
}
