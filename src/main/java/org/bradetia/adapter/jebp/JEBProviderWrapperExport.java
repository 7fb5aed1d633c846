/*
 * Writes batches of early-bound objects into a destination object set at a target URL. It either
 * runs a pluggable mapper class named by mcn or, with no mapper, replicates each source object set
 * directly. initiateTransactionCustomized opens dstOs through ObjectSetRegistry, putObjects fills
 * it, and terminateTransactionCustomized saves it and drops the reference, so putObjects works
 * only between those two calls. getHandledObjTypes asks the mapper class for its static
 * getSrcFilter list. main reads the InformationObject extent of an ERM file and exports it through
 * one transaction.
 */
package org.bradetia.adapter.jebp;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bradetia.adapter.ExportAdapterBase;
import org.bradetia.adapter.NativeSystemWrapperException;
import org.bradetia.adapter.NativeSystemWrapperExport;
import org.bradetia.adapter.SubscriberBase;
import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.directory.AdapterAccessPointBase;
import org.bradetia.directory.event.Event;
import org.bradetia.jeb.EarlyBoundObject;
import org.bradetia.jeb.ObjectSet;
import org.bradetia.jeb.ObjectSetRegistry;
import org.bradetia.mapping.MappingException;
import org.bradetia.mapping.PlugableMapperI;
import org.bradetia.mapping.PlugableOs2OsMapper;
import org.bradetia.util.TimeStamp;
import org.bradetia.util.logging.LoggingSystem;

/** Parametric wrapper. Does not rely on knowledge over
 * the involved schemas of sources or targets.
 */

public class JEBProviderWrapperExport
  extends NativeSystemWrapperExport {

    private final static
        org.apache.log4j.Logger log
        = org.apache.log4j.Logger.getLogger(JEBProviderWrapperExport.class);
    
    final static String REVISION
        = AdapterAccessPointBase.extractRevision("$Revision: bd63319d20cd $");
    /**
     * Used as the prefix of the registry names created for each object set.
     */
    final static String APPLICATION = "JEBProviderWrapperExport";
    final static String APPLICATIONREVISION = REVISION;
    final static String NAME = "Parametric JEB Provider Wrapper for Export";

    /**
     * Set once in the constructor; getTarget and every destination object set use it.
     */
    private URL targetURL = null;

    /**
     * When null, putObjects replicates without mapping and getHandledObjTypes fails.
     * setMapperClassName can replace it.
     */
    private String mcn = null;

    /**
     * Holds a value only from initiateTransactionCustomized until a successful save in
     * terminateTransactionCustomized.
     */
    private ObjectSet dstOs = null;
    
    public JEBProviderWrapperExport(String targetURL, String mcn)
      throws java.net.MalformedURLException {
	super();
        // A null or malformed string throws MalformedURLException, so no wrapper exists without a
        // parsed URL.
        this.targetURL = new URL(targetURL);
        this.mcn = mcn;
    }

    /**
     * No extra work is needed at startup or shutdown; these hooks are empty.
     */
    @Override
    protected void startupCustomized()
      throws NativeSystemWrapperException {
    }

    @Override
    protected void shutdownCustomized()
      throws NativeSystemWrapperException {
    }

    @Override
    public String getApplication() {
	// Plain string concatenation, so with no mapper configured the result is
	// "JEBProviderWrapperExport_null".
	return "JEBProviderWrapperExport_" + mcn;
    }	

    @Override
    public String getApplicationRevision() {
	return APPLICATIONREVISION;
    }	

    @Override
    public String getTarget() {
	return targetURL.toString();
    }
    
    @Override
    public String getName() {
	return NAME;
    }

    @Override
    public List getHandledObjTypes()
      throws NativeSystemWrapperException {

        // Unlike putObjects, this method has no fallback without a mapper, because the handled
        // types come only from the mapper class.
        if (mcn == null)
            throw new NativeSystemWrapperException("no mapper class name configured");
        Class mc;
        try {
            mc = Class.forName(mcn);
        } catch (ClassNotFoundException cnfe) {
            log.error(cnfe.getMessage());
            throw new NativeSystemWrapperException(cnfe.getMessage(), cnfe);
        }

        Method getSrcFilterMethod;
        try {
            // getMethod finds only a public getSrcFilter that takes no parameters, including an
            // inherited one.
            getSrcFilterMethod = mc.getMethod("getSrcFilter");
        } catch (NoSuchMethodException nsme) {
            log.error(nsme.getMessage());
            throw new NativeSystemWrapperException(nsme.getMessage(), nsme);
        }

        Object obj;
        try {
            // Invoking with a null target works only if getSrcFilter is static. Checked exceptions
            // from the call are logged and rethrown as NativeSystemWrapperException.
            obj = getSrcFilterMethod.invoke(null);
        } catch (IllegalAccessException iae) {
            log.error(iae.getMessage());
            throw new NativeSystemWrapperException(iae.getMessage(), iae);
        } catch (InvocationTargetException ite) {
            log.error(ite.getMessage());
            throw new NativeSystemWrapperException(ite.getMessage(), ite);
        }
        // A null result or any non-List result is rejected. The message names the type actually
        // returned, or "null".
        if (obj instanceof List) {
            return (List) obj;
        } else {
            String msg
              = "no instance of java.util.List "
              + "returned from " + mcn + ".getSrcFilter() " 
              + "(got a " + (obj == null ? "null" : obj.getClass().getName()) + ")";
            throw new NativeSystemWrapperException(msg);
        }
    }

    @Override
    protected void initiateTransactionCustomized()
      throws NativeSystemWrapperException {
        // The binding type can be changed through a system property and is "TGEB" by default.
        String bindingType
            = System.getProperty("org.bradetia.adapter.export.binding", "TGEB");
        try {
            // The registry name joins APPLICATION and the current instant, so each transaction
            // asks for its own registry name. The set is opened in ORIGINAL mode, with no final
            // argument.
            dstOs
              = ObjectSetRegistry.getInstance(APPLICATION + " " + Instant.now())
                .getInstance(bindingType, targetURL,
                             ObjectSet.OpMode.ORIGINAL,
                             ObjectSet.VersioningModel.DEFAULT,
                             null);
        } catch (IOException ioe) {
            String msg = "when creating destination object set: "
                + ioe.getMessage();
            log.error(msg);
            throw new NativeSystemWrapperException(msg, ioe);
        }
    }

    @Override
    protected void terminateTransactionCustomized()
      throws NativeSystemWrapperException {
        try {
            // If save throws, the exception propagates before dstOs is cleared, so the reference
            // stays set.
            dstOs.save();
        } catch (IOException ioe) {
            throw new NativeSystemWrapperException(ioe.getMessage(), ioe);
        }
        // Clearing the reference means putObjects cannot reuse a set that has already been saved.
        dstOs = null;
    }

    /** Putting a single object is not supported by this wrapper.
     *
     * @param obj the object to be put to the storage
     * @exception NativeSystemWrapperException always
     */
    @Override
    public void putObject(BoundObjectInstance obj)
      throws NativeSystemWrapperException {
      throw new NativeSystemWrapperException("not implemented");
    }

    @Override
    public void putObjects(List objList)
      throws NativeSystemWrapperException {

        if (!isInTransactionMode())
            throw new NativeSystemWrapperException("not in transaction mode");

        // Reduces the batch to its distinct source object sets: ten objects taken from two sets
        // give two entries. Every element must be an EarlyBoundObject, or the cast throws
        // ClassCastException. Because HashSet has no fixed order, the order of sets handed to the
        // mapper or replicated is not fixed either.
        Set objSetSet = new HashSet();
        Iterator objIter = objList.iterator();
        while (objIter.hasNext()) {
            EarlyBoundObject obj = (EarlyBoundObject) objIter.next();
            objSetSet.add(obj.getObjectSet());
        }
        List objSetLst = new ArrayList(objSetSet); 

        /* use the mapper or do plain and simple
         * replication from source object sets
         * to the target object set
         */

        if (mcn != null) {
            
            log.debug("   mapper class name is " + mcn + ", loading class ...");

            Class mc = null;
            try {
                // The class is loaded again for every batch, so a changed mcn takes effect on the
                // next call.
                mc = Class.forName(mcn);
            } catch (ClassNotFoundException cnfe) {
                String msg = "could not find class " + mcn + " ... giving up";
                log.error(msg);
                throw new NativeSystemWrapperException(msg);
            }
            // A class of the wrong type is logged and rejected with an exception, so this batch
            // writes nothing to dstOs.
            if (!PlugableOs2OsMapper.class.isAssignableFrom(mc)) {
                String msg = "class " + mcn + " is not subtype of "
                          + PlugableOs2OsMapper.class.getName() + " ... giving up";
                log.error(msg);
                throw new NativeSystemWrapperException(msg);
            }
            // The mapper must declare a constructor with exactly this parameter list.
            // getDeclaredConstructor also finds non-public constructors, which newInstance may
            // then reject with IllegalAccessException.
            Class []argTypes = {
                List.class, String.class, String.class,
                TimeStamp.class, Map.class };
            PlugableMapperI mapper;
            try {
                Constructor ctor = mc.getDeclaredConstructor(argTypes);
                // With no adapter, the mapper gets a null context. Otherwise the map holds the
                // adapter and, for a SubscriberBase, its information directory and project, each
                // keyed by a class name.
                Map context = null;
                if (getAdapter() != null) {
                    context = new HashMap();
                    context.put("org.bradetia.adapter.Adapter",
                                getAdapter());
                    if (getAdapter() instanceof SubscriberBase) {
                        context.put("org.bradetia.directory.InformationDirectory",
                                    ((SubscriberBase)getAdapter()).getInfoDir());
                        context.put("org.bradetia.directory.schema.Project",
                                    ((SubscriberBase)getAdapter()).getProject());
                    }
                }
                // The order must follow argTypes: the distinct source sets, the adapter's RCID (or
                // null without an adapter), the user.name system property, a new TimeStamp, and
                // the context.
                Object []args = {
                    objSetLst,
                    getAdapter() != null ? getAdapter().getRCID() : null,
                    System.getProperty("user.name"),
                    new TimeStamp(),
                    context
                };
                mapper = (PlugableMapperI) ctor.newInstance(args);
            } catch (NoSuchMethodException nsme) {
                // This and the following construction failures are logged and rethrown as
                // NativeSystemWrapperException.
                StringBuilder msg = new StringBuilder();
                msg.append("class ").append(mcn)
                    .append(" has no constructor with signature (");
                // Lists the expected types, separated by commas, for example "(java.util.List,
                // java.lang.String, java.lang.String, org.bradetia.util.TimeStamp,
                // java.util.Map)".
                for (int i = 0; i < argTypes.length; i++) {
                    if (i > 0) msg.append(", ");
                    msg.append(argTypes[i].getName());
                }
                msg.append(") ... giving up");
                log.error(msg.toString());
                throw new NativeSystemWrapperException(msg.toString(), nsme);
            } catch (InstantiationException ie) {
                log.error("class " + mcn + " is abstract and cannot be instantiated ... giving up");
                throw new NativeSystemWrapperException("class " + mcn + " is abstract and cannot be instantiated", ie);
            } catch (IllegalAccessException iae) {
                log.error("class " + mcn + " has no public default constructor ... giving up");
                throw new NativeSystemWrapperException("class " + mcn + " has no accessible constructor", iae);
            } catch (InvocationTargetException ite) {
                log.error("exception thrown from constructor of class " + mcn + " ... giving up");
                throw new NativeSystemWrapperException("exception thrown from constructor of class " + mcn, ite);
            }

            log.debug("   mapping ...");

            try {
                // The mapper already received the source sets through its constructor; here it
                // only gets the destination set to write into.
                mapper.map(dstOs);
            } catch (MappingException me) {
                log.error(me.getMessage(), me);
                throw new NativeSystemWrapperException(me.getMessage(), me);
            }

        } else {

            /* simple replication */

            Iterator objSetIter = objSetLst.iterator();
            while (objSetIter.hasNext()) {
                ObjectSet os = (ObjectSet) objSetIter.next();
                // Each distinct source set copies its contents into dstOs, tagged with
                // "NO_ADAPTER".
                os.replicate(dstOs, "NO_ADAPTER");
            }
        }
    }


    /** Events are not handled by this wrapper;
     * a reported event only causes a warning to be logged.
     */
    @Override
    public void putEvent(Event event) throws NativeSystemWrapperException {
	log.warn("events not handled by this implementation");
    }

    public String getMapperClassName() { return mcn; }

    /**
     * Changes only later calls to putObjects and getHandledObjTypes; it has no effect on a mapper
     * already built.
     */
    public void setMapperClassName(String mcn) {
        log.info("configuring file wrapper to use mapper class " + mcn);
        this.mcn = mcn;
        log.info("done.");
    }

    public static void main(String []args) {

        LoggingSystem.setUp();

        CmdLine cmdLine = new CmdLine(args);
        CmdLine.OptGroup clog = cmdLine.getMatchingOptGroup();
        // ermfileurl is required. targeturl and mcn may be absent and then read as null.
        String ermFileURL = clog.findOptByLongName("ermfileurl").getValue();
        String targetURL = clog.findOptByLongName("targeturl").getValue();
        String mcn = clog.findOptByLongName("mcn").getValue();
        String progress = clog.findOptByLongName("progress").isGiven() ?
          clog.findOptByLongName("progress").getValue()
          : null;

        NativeSystemWrapperExport w = null;
        try {
            // A missing or malformed target URL ends the process with status -1 before startup.
            w = new JEBProviderWrapperExport(targetURL, mcn);
        } catch (java.net.MalformedURLException mue) {
            log.error("invalid URL: " + targetURL);
            System.exit(-1);
        }
        try {
            // startup must come before the transaction calls. The wrapper is started with a Null
            // export adapter built around itself.
            w.startup(new ExportAdapterBase.Null(true, w));
            ObjectSet ermOs = null;
            try {
                // The source set always uses the "TGEB" binding in DEFAULT mode, whatever the
                // binding property says. Its registry name carries the "_main" suffix and the
                // current instant.
                ermOs
                  = ObjectSetRegistry.getInstance(APPLICATION + "_main "
                                                  + Instant.now())
                    .getInstance("TGEB", new URL(ermFileURL),
                                 ObjectSet.OpMode.DEFAULT,
                                 ObjectSet.VersioningModel.DEFAULT,
                                 null);
            } catch (MalformedURLException mfue) {
                log.error("invalid URL: " + ermFileURL);
                throw new NativeSystemWrapperException(mfue.getMessage(), mfue);
            } catch (java.io.IOException ioe) {
                log.error("when creating erm object set: " + ioe.getMessage(), ioe);
                throw new NativeSystemWrapperException(ioe.getMessage(), ioe);
            }
            // The elements of this extent go to putObjects, which needs each of them to be an
            // EarlyBoundObject.
            List infoObjs = ermOs.getExtent(InformationObject.class);
            // The order initiate, put, terminate is required: putObjects rejects calls outside a
            // transaction, and only terminate saves the destination.
            w.initiateTransaction();
            w.putObjects(infoObjs);
            w.terminateTransaction();
        } catch (NativeSystemWrapperException nswe) {
            // Failures are only logged, and shutdown still runs in the finally block.
            log.error(nswe);
        } finally {
            try {
                w.shutdown();
            } catch (NativeSystemWrapperException nswe) {
                log.error(nswe.getMessage(), nswe);
            } 
        }
    }
    
    static class CmdLine
      extends org.bradetia.util.system.CmdLine {
        private static final Opt []opts =
          { new Opt("ermfileurl",  'e', OptType.REQ_OPT, ArgType.REQ_ARG, "URL", "ERM source file URL"),
            new Opt("targeturl",   't', OptType.OPT_OPT, ArgType.REQ_ARG, "URL", "target URL"),
            new Opt("mcn",         'm', OptType.OPT_OPT, ArgType.REQ_ARG, "class", "qualified class name of mapper"),
            new Opt("progress",         OptType.OPT_OPT, ArgType.REQ_ARG, "class,title,prefix", "qualified class name, title and prefix of progress indicator")
          };
        
        private static final OptGroup []groups =
          { new OptGroup("options", opts) };
        
        CmdLine(String []argv) {
            super("java " + Publisher.class.getName(), argv, groups,
                  "Read an ERM XML file and export it through a JEB Provider",
                  null);
        }
    }
}
