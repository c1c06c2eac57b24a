/*
 * Forwards register, unregister and post to an Otto Bus after writing a debug log line, tagged
 * "Bus", that describes the object by reflection. Events are described by their field names and
 * values, and subscribers by their @Subscribe methods and parameter types. The description is
 * built before delegating, so the log line appears even if the bus call then throws.
 */
package no.bridadex.gobi.bus;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import timber.log.Timber;

class BusWrapper implements BusProvider.EventBus {
    final private Bus delegate;

    public BusWrapper(Bus delegate) {
        this.delegate = delegate;
    }

    @Override
    public void post(Object event) {
        String description = describeFields(event);
        // Timber.tag applies only to the next log call, so it is set again right before each debug
        // line.
        Timber.tag("Bus");
        Timber.d("Posting %s: %s", event.getClass().getSimpleName(), description);
        delegate.post(event);
    }

    @Override
    public void register(Object subscriber) {
        String description = describeSubscribers(subscriber);
        Timber.tag("Bus");
        Timber.d("Registering %s: %s", subscriber.getClass().getSimpleName(), description);
        delegate.register(subscriber);
    }

    @Override
    public void unregister(Object subscriber) {
        String description = describeSubscribers(subscriber);
        Timber.tag("Bus");
        Timber.d("Unregistering %s: %s", subscriber.getClass().getSimpleName(), description);
        delegate.unregister(subscriber);
    }

    private String describeFields(Object event) {
        Class<?> eventClass = event.getClass();
        // Only fields declared by the event's own class are listed, not inherited ones; a
        // Flag(true) event is described as "[value: true] ".
        Field[] fields = eventClass.getDeclaredFields();
        String s = "";
        for (Field field : fields) {
            try {
                boolean oldAccessible = field.isAccessible();
                // Making the field accessible lets private fields be read; a field that still
                // cannot be read is logged as an error and left out of the description.
                field.setAccessible(true);
                s += String.format("[%s: %s] ", field.getName(), field.get(event));
                field.setAccessible(oldAccessible);
            } catch (IllegalAccessException e) {
                Timber.e(e, "Failed to get data for %s in class %s", field.getName(), eventClass);
            }
        }
        return s;
    }

    private static String describeSubscribers(Object subscriber) {
        Class<?> subscriberClass = subscriber.getClass();
        Method[] methods = subscriberClass.getDeclaredMethods();
        String s = "";
        for (Method method : methods) {
            if (method.isAnnotationPresent(Subscribe.class)) {
                // Each annotated method is shown with its first parameter type, e.g. "[onFlag:
                // Flag] "; only methods declared by the subscriber's own class are examined.
                s += String.format("[%s: %s] ", method.getName(), method.getParameterTypes()[0].getSimpleName());
            }
        }
        return s;
    }
}
