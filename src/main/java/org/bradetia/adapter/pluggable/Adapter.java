/*
 * Keeps a class-wide description of how to build and configure a pluggable adapter: at most one
 * constructor and an ordered list of configuration methods, each paired with descriptive texts.
 * The static state lives in PluginInfo, so subclasses of PluginInfo add to the same list, and its
 * static block puts the setDefaultUserId entry first.
 */
package org.bradetia.adapter.pluggable;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.bradetia.util.reflect.DescribedConstructor;
import org.bradetia.util.reflect.DescribedMethod;

public abstract class Adapter
    extends org.bradetia.adapter.Adapter
{

    private static Logger log = Logger.getLogger("org.bradetia.adapter.pluggable.Adapter");

// =============================================================================

    protected static class PluginInfo
    {

        /**
         * This stays null until setConstructor is called, and a later call replaces the previous
         * constructor.
         */
        private static DescribedConstructor descCtor = null;
        /**
         * A static field is not copied per subclass, so every PluginInfo subclass appends to this
         * one list.
         */
        private static List                 descMthds = new Vector();

        static {
            // getDeclaredMethod sees only methods declared on org.bradetia.adapter.Adapter itself.
            // If the lookup fails, the error is logged and the list lacks this entry.
            try {
                Class cls = org.bradetia.adapter.Adapter.class;
                addCfgMethod(cls.getDeclaredMethod("setDefaultUserId", new Class[]{String.class}),
                                    "set default user id",
                                    new String[]{"default user id"});
            } catch(NoSuchMethodException nsme) {
                log.error(nsme.getMessage(),nsme);
            }
        }

        protected static void setConstructor(Constructor   ctor,
                                             String[]      paramDescr)
        {
            descCtor = new DescribedConstructor(ctor, paramDescr);
        }

        public static DescribedConstructor getConstructor()
        {
            return descCtor;
        }

        protected static void addCfgMethod(Method       mthd,
                                           String       descr,
                                           String[]     paramDescr)
        {
            descMthds.add(new DescribedMethod(mthd, descr, paramDescr));
        }

        public static DescribedMethod[] getCfgMethods()
        {
            // The entries come back in the order they were added, in a new array; an empty list
            // gives an empty array.
            return (DescribedMethod[])(DescribedMethod[])descMthds.toArray(new DescribedMethod[0]);
        }
    }

// =============================================================================

}
