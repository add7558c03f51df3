/*
 * Keeps a list of registered objects and, on each post, calls every public one-argument @Subscribe
 * method whose parameter type accepts the event, directly on the posting thread. The list is
 * copy-on-write, so a handler that registers or unregisters does not disturb the post already
 * looping over its snapshot.
 */
package com.fenvelio.sintom.bus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's event bus. Registered objects get every posted event in their @Subscribe methods
 * whose parameter type the event is of. Handlers run synchronously on the posting thread.
 */
public class Bus {

    private final ThreadEnforcer enforcer;
    private final String identifier;
    /**
     * Membership uses equals, so register ignores an object already present and its handlers run
     * once per post.
     */
    private final List<Object> subscribers = new CopyOnWriteArrayList<>();

    public Bus(ThreadEnforcer enforcer, String identifier) {
        this.enforcer = enforcer;
        this.identifier = identifier;
    }

    public void register(Object object) {
        if (!subscribers.contains(object)) {
            subscribers.add(object);
        }
    }

    public void unregister(Object object) {
        subscribers.remove(object);
    }

    public void post(Object event) {
        for (Object subscriber : subscribers) {
            // getMethods takes public methods only, inherited ones included, and it is looked up
            // again for each subscriber on every post.
            for (Method method : subscriber.getClass().getMethods()) {
                if (method.isAnnotationPresent(Subscribe.class)
                        && method.getParameterTypes().length == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(subscriber, event);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(identifier + ": " + method, e);
                    } catch (InvocationTargetException e) {
                        // The handler's own exception becomes the cause, and throwing here skips
                        // the remaining subscribers for this event.
                        throw new RuntimeException(identifier + ": " + method, e.getCause());
                    }
                }
            }
        }
    }
}
