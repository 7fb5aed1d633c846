package org.bradetia.mapping;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

/**
 * class to model mapping events.
 */
public class MappingEvent extends EventObject {
    /**
     * enum to model different types of event.
     */
    public enum Type {MappingJobStarted, MappingStarted, MappingCompleted,
        MappingJobFinished}

    /**
     * type is fixed at construction. targets can be replaced later through setTargets.
     */
    private final Type type;
    private Object[] targets;

    /**
     * create a new MappingEvent to indicate the start of a mapping phase.
     *
     * @param source the source of the event as an <tt>Object</tt>
     * @param type   the type of the event
     * @param t      the event target(s)
     */
    public MappingEvent(Object source, Type type, Object... t) {
        super(source);
        this.type = type;
        // The varargs array is stored without copying. With no targets given it is empty; only an
        // explicit null array leaves it null.
        targets = t;
    }

    /**
     * gets this MappingEvent's type.
     *
     * @return a <tt>MappingEvent.Type</tt> object
     */
    public Type getType() {
        return type;
    }

    /**
     * gets a list of targets of this event from this MappingEvent.
     *
     * @return this MappingEvent's targets or an empty <tt>List</tt>
     */
    public List getTargets() {
        // Arrays.asList gives a fixed-size view backed by targets, so set() writes through and
        // add() throws.
        return targets == null ? new ArrayList<>() : Arrays.asList(targets);
    }

    public void setTargets(Object[] t) {
        this.targets = t;
    }

    public void setTargets(List t) {
        // toArray takes a snapshot, so later changes to the list are not seen here.
        this.targets = t.toArray();
    }

    /**
     * gets a string representation for this MappingEvent.
     *
     * @return a string representation for this MappingEvent
     */
    @Override
    public String toString() {
        return "MappingEvent{" + "type=" + type + ", targets=" + Arrays.toString(targets) + '}';
    }

    public static String decipher(Object s) {
        return (String) s;
    }

    public static String decodeString(Object s) {
        return (String) s;
    }

    public static String decryptString(Object s) {
        return (String) s;
    }
}
