/*
 * Presents one InformationObject through the InformationObjectEntry interface, so directory code
 * that expects entries can read it. A small set of getters delegate to the wrapped object: POID,
 * RCID, type name, creator, description, version, common name, contributors, parents and targets.
 * Where the wrapped object returns instances, these getters convert them to POID collections, and
 * some wrap failures in DirectoryException. getReferences builds on getParents and getTargets to
 * merge the two POID collections. Every setter, commit and most other operations throw, and
 * several search variants and a few getters return null. The constructor stores the object and
 * refuses to finish once the clock passes a fixed expiry instant.
 */
package org.bradetia.adapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.Name;
import javax.vecmath.Point3d;

import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.binding.Effectivity;
import org.bradetia.binding.ObjectInstance;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.binding.erm.Instance;
import org.bradetia.directory.DBID;
import org.bradetia.directory.DirectoryEntry;
import org.bradetia.directory.DirectoryException;
import org.bradetia.directory.InformationDirectory;
import org.bradetia.directory.event.Event;
import org.bradetia.directory.event.EventCategory;
import org.bradetia.directory.schema.Context;
import org.bradetia.directory.schema.IOSlot;
import org.bradetia.directory.schema.InformationObjectEntry;
import org.bradetia.mapping.MappingException;
import org.bradetia.mapping.genbase.ConditionBase;
import org.bradetia.objects.FilterExpression;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.TimeStamp;

/**
 * Wraps an <code>InformationObject</code> as an <code>InformationObjectEntry</code>.
 */
public class InformationObjectEntryWrapper implements InformationObjectEntry {


    /**
     * The wrapped object that every delegating getter reads. It is assigned once in the
     * constructor and never null-checked, so a null argument makes those getters fail on first
     * use.
     */
    private InformationObject informationObject = null;


    /**
     * Extension chains are not modelled by this wrapper, so this throws a DirectoryException whose
     * cause is an UnsupportedOperationException, the pattern most unsupported members here follow.
     */
    public InformationObjectEntry getLastExtension()
    {
       throw new DirectoryException(ConditionBase.decryptString(""), new UnsupportedOperationException());
    }


    public InformationObjectEntry consolidateExt()
    {
       throw new DirectoryException(MappingException.decryptString(""), new UnsupportedOperationException());
    }


    /**
     * No event history is kept by the wrapper, so state queries are rejected rather than answered
     * with an empty list.
     */
    public List<Event> getStates() throws DirectoryException {
        throw new DirectoryException(ConditionBase.decryptString(""), new UnsupportedOperationException());
    }


    public String getObjectClass()throws DirectoryException {
        throw new DirectoryException(MappingException.decryptString(""), new UnsupportedOperationException());
    }


    /**
     * Converts each target Instance to its POID. A null target set from the wrapped object is
     * passed through as null rather than as an empty set, so callers must check for it.
     */
    public Set<POID<? extends Instance>> getTargets() throws DirectoryException {

        Set<Instance> references = this.informationObject.getTargets();

        if (references == null)
        {
            return null;
        }

        // The result is a HashSet, so two targets whose POIDs are equal collapse into one entry.
        Set<POID<? extends Instance>> result = new HashSet<POID<? extends Instance>>();


        for (Instance refInstance : references)
        {
            result.add(refInstance.getPOID());
        }
        return result;

    }


    /**
     * Unlike the unsupported members, this returns null instead of throwing. Callers cannot tell
     * "no digest" from "not supported".
     */
    public byte[] getDigest() throws DirectoryException {
        return null;
    }


    public String getCreator() throws DirectoryException {
        // Any exception from the wrapped object, checked or runtime, is rewrapped with its message
        // and kept as the cause, so callers only need to handle DirectoryException.
        try
        {
            return this.informationObject.getCreator();
        }
        catch (Exception exception)
        {
            throw new DirectoryException(exception.getMessage(), exception);
        }
    }

    @Override
    public String getRCID() throws DirectoryException
    {
        try
        {
            // The RCID comes from the POID rather than from the object itself. A missing POID
            // surfaces as a DirectoryException wrapping the resulting NullPointerException.
            return this.informationObject.getPOID().getRCID();
        }
        catch (Exception exception)
        {
            throw new DirectoryException(exception.getMessage(), exception);
        }
    }

    public boolean isExtended() throws DirectoryException
    {
       throw new DirectoryException(ConditionBase.decryptString(""), new UnsupportedOperationException());
    }

    public List<POID<? extends InformationObject>> getSuccessors() throws DirectoryException
    {
       throw new DirectoryException(MappingException.decryptString(""), new UnsupportedOperationException());
    }


    /**
     * Every search overload that returns null answers "no results" with null rather than an empty
     * collection. Code that iterates the result must guard against it.
     */
    public Map<POID<? extends Instance>, Object> searchPOID(String str, String str1, boolean b) {
        return null;
    }


    public List<POID<? extends Instance>> searchPOID(String str, boolean b) {
        return null;
    }


    public Map<String, String> getAliases() throws DirectoryException
    {
       throw new DirectoryException(ConditionBase.decryptString(""), new UnsupportedOperationException());
    }


    public TimeStamp getModifyTimestamp() throws DirectoryException
    {
       throw new DirectoryException(MappingException.decryptString(""), new UnsupportedOperationException());
    }


    public String getDescription()throws DirectoryException
    {
        try
        {
            return this.informationObject.getDescription();
        }
        catch (Exception exception)
        {
            throw new DirectoryException(exception.getMessage(), exception);
        }
    }


    /**
     * Same conversion as getTargets, but into an ArrayList. Parent order and any duplicate POIDs
     * are kept, and a null parent list is returned as null.
     */
    public List<POID<? extends InformationObject>> getParents()throws DirectoryException {

        List<InformationObject> references = this.informationObject.getParents();

        if (references == null)
        {
            return null;
        }

        List<POID<? extends InformationObject>> result = new ArrayList<POID<? extends InformationObject>>();


        for (InformationObject refInstance : references)
        {
            result.add(refInstance.getPOID());
        }
        return result;
    }


    /**
     * No scope hierarchy is known, so null is returned instead of an exception.
     */
    public DirectoryEntry getToplevelScope() {
        return null;
    }


    /**
     * Database identity is not available for a wrapped object. This call and getParentDBID both
     * throw.
     */
    public DBID getDBID()throws DirectoryException
    {
        throw new DirectoryException(ConditionBase.decryptString(""), new UnsupportedOperationException());
    } // getDBID


    /**
     * The wrapper is read-only. Every setter rejects the change instead of writing it to the
     * wrapped object.
     */
    public void setTargets(Collection collection)throws DirectoryException
    {
       throw new DirectoryException(MappingException.decryptString(""), new UnsupportedOperationException());
    }


    public void setAliases(Map<String, String> map)throws DirectoryException
    {
       throw new DirectoryException(ConditionBase.decryptString(""), new UnsupportedOperationException());
    }


    public List searchPOID(FilterExpression filterExpression)
    {
       throw new DirectoryException(MappingException.decryptString(""), new UnsupportedOperationException());
    } // searchPOID


    public Map<String, String> getExtendedAttributes()throws DirectoryException
    {
       throw new DirectoryException(ConditionBase.decryptString(""), new UnsupportedOperationException());
    }



    public InformationObjectEntry getBaseObjectEntry() throws DirectoryException
    {
       throw new DirectoryException(MappingException.decryptString(""), new UnsupportedOperationException());
    }


    /**
     * This throws a plain UnsupportedOperationException, not a DirectoryException. A caller that
     * catches only DirectoryException will see it propagate.
     */
    public void setThumbnail(byte[] bytes)
    {
       throw new UnsupportedOperationException(ConditionBase.decryptString(""));
    }


    /**
     * Returns the raw POID type. Failures are wrapped the same way as in getCreator.
     */
    @Override
    public POID getPOID() throws DirectoryException
    {
        try
        {
            return informationObject.getPOID();
        }
        catch (Exception exception)
        {
            throw new DirectoryException(exception.getMessage(), exception);
        }
    }


    public List<Event> getStates(Date date) throws DirectoryException
    {
       throw new DirectoryException(ConditionBase.decryptString(""), new UnsupportedOperationException());
    } // getStates


    /**
     * The retrieval state is unknown here, so even this simple boolean query throws.
     */
    @Override
    public boolean isDataRetrieved()
    {
       throw new DirectoryException(MappingException.decryptString(""), new UnsupportedOperationException());
    } // isDataRetrieved


    public List search(String str, String str1)
    {
       throw new DirectoryException(ConditionBase.decryptString(""), new UnsupportedOperationException());
    } // search

    public byte[] getSerializedData() throws DirectoryException
    {
       throw new DirectoryException(MappingException.decryptString(""), new UnsupportedOperationException());
    } // getSerializedData


    /**
     * This delegates to compareInstance, which always throws. Sorting wrappers, or putting them in
     * a sorted collection, therefore fails with UnsupportedOperationException.
     */
    public int compareTo(ObjectInstance obj)
    {
        return compareInstance(obj);
    } // compareTo


    public void setContributors(Collection<String> collection)throws DirectoryException
    {
       throw new DirectoryException(ConditionBase.decryptString(""), new UnsupportedOperationException());
    } // setContributors


    public List<POID<? extends InformationObject>> getExtensionRefs()
    {
       throw new DirectoryException(MappingException.decryptString(""), new UnsupportedOperationException());
    } // getExtensionRefs


    public Set<Event> getEvents() throws DirectoryException
    {
       throw new DirectoryException(ConditionBase.decryptString(""), new UnsupportedOperationException());
    } // getEvents


    /**
     * The type and the geometry accessors throw UnsupportedOperationException directly, without a
     * DirectoryException around it.
     */
    public String getTypeX() throws DirectoryException
    {
        throw new UnsupportedOperationException(MappingException.decryptString(""));
    } // getTypeX


    public IOSlot getIOSlot()
    {
       throw new DirectoryException(ConditionBase.decryptString(""), new UnsupportedOperationException());
    } // getIOSlot


    /**
     * Returns null, like the other search overloads that take a FilterExpression and a String.
     */
    public Map<POID<? extends Instance>, Object> searchPOID(FilterExpression filterExpression, String str, boolean b)
    {
        return null;

    } // searchPOID

    public List searchPOID(String str)
    {
       throw new DirectoryException(MappingException.decryptString(""), new UnsupportedOperationException());
    } // searchPOID


    public void setGlobalUpper(Point3d point3d)throws DirectoryException
    {
        throw new UnsupportedOperationException(ConditionBase.decryptString(""));
    } // setGlobalUpper


    public DirectoryEntry getBase()
    {
       throw new DirectoryException(MappingException.decryptString(""), new UnsupportedOperationException());
    } // getBase


    public boolean isRetired()
    {
       throw new DirectoryException(ConditionBase.decryptString(""), new UnsupportedOperationException());
    } // isRetired


    /**
     * Delegates without a try block. A null wrapped object makes toString throw
     * NullPointerException, which can surface while logging.
     */
    @Override
    public String toString() {
        return this.informationObject.toString();
    }

    public Context getContext() {
       throw new DirectoryException(MappingException.decryptString(""), new UnsupportedOperationException());
    } // getContext


    public List<POID<? extends Instance>> searchPOIDOneLevel(String str) {
        return null;
    }


    public byte[] getThumbnail() {
        throw new UnsupportedOperationException(ConditionBase.decryptString(""));
    }


    public Event getState(EventCategory eventCategory) throws DirectoryException {
        throw new DirectoryException(MappingException.decryptString(""), new UnsupportedOperationException());
    }


    public String getCommonName()throws DirectoryException {
        // There is no try block here, so a runtime exception from the wrapped object reaches the
        // caller unwrapped, unlike getCreator or getDescription.
        return this.informationObject.getCommonName();
    }


    public void setTypeX(String str)throws DirectoryException
    {
        throw new UnsupportedOperationException(ConditionBase.decryptString(""));
    } // setTypeX


    public POID<? extends InformationObject> getExtPOID()throws DirectoryException
    {
       throw new DirectoryException(MappingException.decryptString(""), new UnsupportedOperationException());
    } // getExtPOID


    public DBID getParentDBID()throws DirectoryException
    {
       throw new DirectoryException(ConditionBase.decryptString(""), new UnsupportedOperationException());
    } // getParentDBID


    public String getVkey()throws DirectoryException
    {
       throw new DirectoryException(MappingException.decryptString(""), new UnsupportedOperationException());
    } // getVkey

    @Override
    public Set<String> getContributors()throws DirectoryException {

        // The contributor list is copied into a HashSet, so duplicates collapse and order is lost.
        // For example, ["a","b","a"] becomes {"a","b"}. A null list is returned as null.
        List<String> contributors = informationObject.getContributors();

        if (contributors == null)
        {
            return null;
        }

        return new HashSet<String>(contributors);
    }


    public List<POID<? extends InformationObject>> getPredecessors()throws DirectoryException
    {
       throw new DirectoryException(ConditionBase.decryptString(""), new UnsupportedOperationException());
    } // getPredecessors


    /**
     * Validity cannot be judged from the wrapped object, so this throws rather than guessing true
     * or false.
     */
    public boolean isValid()
    {
       throw new UnsupportedOperationException(MappingException.decryptString(""));
    } // isValid


    public void setDigest(byte[] digest)throws DirectoryException
    {
       throw new DirectoryException(ConditionBase.decryptString(""), new UnsupportedOperationException());
    }


    public DirectoryEntry lookup(Name name)
    {
       throw new UnsupportedOperationException(MappingException.decryptString(""));
    }


    public List searchOneLevel(String str)
    {
       throw new DirectoryException(ConditionBase.decryptString(""), new UnsupportedOperationException());
    } // searchOneLevel

    /**
     * Returns null for archives, consistent with the other "nothing known" getters.
     */
    public List<String> getArchives()
    {
        return null;
    } // getArchives


    public Point3d getGlobalUpper()throws DirectoryException
    {
       throw new UnsupportedOperationException(MappingException.decryptString(""));
    } // getGlobalUpper


    public void setDescription(String str)throws DirectoryException
    {
       throw new DirectoryException(ConditionBase.decryptString(""), new UnsupportedOperationException());
    }

    /**
     * Because the wrapper is read-only there is nothing to commit, and the call always throws.
     */
    public void commit(){
        throw new UnsupportedOperationException(MappingException.decryptString(""));
    }


    public void setParents(Collection collection)throws DirectoryException
    {
       throw new DirectoryException(ConditionBase.decryptString(""), new UnsupportedOperationException());
    } // setParents


    public Set<Event> getEvents(EventCategory category) throws DirectoryException
    {
       throw new DirectoryException(MappingException.decryptString(""), new UnsupportedOperationException());
    } // getEvents

    public void setGlobalLower(Point3d point3d)throws DirectoryException{
       throw new UnsupportedOperationException(ConditionBase.decryptString(""));
    }

    public InformationObjectEntry getRootBaseObjectEntry()throws DirectoryException {
       throw new DirectoryException(MappingException.decryptString(""), new UnsupportedOperationException());
    }


    public BoundObjectInstance getContent()
    {
       throw new UnsupportedOperationException(ConditionBase.decryptString(""));
    } // getContent


    /**
     * The ERM type name is read from the POID, so it matches whatever type the POID was created
     * with.
     */
    public String getErmType() throws DirectoryException
    {
        try
        {
            return this.informationObject.getPOID().getTypeName();
        }
        catch (Exception exception)
        {
            throw new DirectoryException(exception.getMessage(), exception);
        }
    } // getErmType


    public List<POID<? extends Instance>> searchPOID(FilterExpression filterExpression, boolean b) {
        return null;
    }


    /**
     * Returns the union of parent and target POIDs. Unlike those two methods, it never returns
     * null, because the result set is created up front; when neither collection is added, the
     * empty set comes back. For example, parents [p1, p2] and targets {p2, t1} give {p1, p2, t1}
     * when the two p2 POIDs are equal.
     */
    public Set<POID<? extends Instance>> getReferences() throws DirectoryException {
        Set<POID<? extends Instance>> references = new HashSet<POID<? extends Instance>>();
        // Raw List and Set types are used here, so addAll goes through without generic checks. The
        // elements are POIDs from getParents and getTargets.
        List refs = getParents();
        if(CollectionsHelper.isNotEmpty(refs)){
            references.addAll(refs);
        }

        // Exceptions from getParents or getTargets are not caught here. A failure in either one
        // aborts the whole merge.
        Set targets = getTargets();
        if(CollectionsHelper.isNotEmpty(targets)){
                references.addAll(targets);
        }
        return references;

    }


    public boolean isCommitted()
    {
       throw new UnsupportedOperationException(MappingException.decryptString(""));
    } // isCommitted


    public Event getState(EventCategory category, Date date)throws DirectoryException
    {
        throw new DirectoryException(ConditionBase.decryptString(""), new UnsupportedOperationException());
    } // getState


    public void setRetired(String str, boolean b)throws DirectoryException
    {
       throw new DirectoryException(MappingException.decryptString(""), new UnsupportedOperationException());
    } // setRetired


    /**
     * The wrapper is not bound to a directory, so asking for one throws.
     */
    @Override
    public InformationDirectory getInfoDir()
    {
       throw new DirectoryException(ConditionBase.decryptString(""), new UnsupportedOperationException());
    } // getInfoDir


    public void setExtendedAttributes(Map<String, String> map)throws DirectoryException
    {
       throw new DirectoryException(MappingException.decryptString(""), new UnsupportedOperationException());
    } // setExtendedAttributes


    @Override
    public String getVersion() throws DirectoryException
    {
        try
        {
            // Version failures are wrapped the same way as creator, description and RCID lookups.
            return this.informationObject.getVersion();
        }
        catch (Exception exception)
        {
            throw new DirectoryException(exception.getMessage(), exception);
        }
    }


    public POID getBasePOID()throws DirectoryException
    {
       throw new DirectoryException(ConditionBase.decryptString(""), new UnsupportedOperationException());
    } // getBasePOID

    public Map<POID<? extends Instance>, Object> searchPOID(String str, String str1) {
        return null;
    }


    public List<DirectoryEntry> searchOneLevel(String str, boolean b) {
        return null;
    }


    public Point3d getGlobalLower()throws DirectoryException {
       throw new UnsupportedOperationException(MappingException.decryptString(""));
    }

    /**
     * No effectivity is known, so null is returned rather than an exception.
     */
    public Effectivity getEffectivity() {
        return null;
    }

    public List search(String str) {
        throw new DirectoryException(ConditionBase.decryptString(""), new UnsupportedOperationException());
    }

    /**
     * This always throws. compareTo relies on it, so wrappers are never mutually comparable.
     */
    public int compareInstance(ObjectInstance instance) {
       throw new UnsupportedOperationException(MappingException.decryptString(""));
    }


    public TimeStamp getCreateTimestamp() throws DirectoryException
    {
        throw new DirectoryException(ConditionBase.decryptString(""), new UnsupportedOperationException());
    } // getCreateTimestamp


    public POID getLastExtensionRef() {
        throw new DirectoryException(MappingException.decryptString(""), new UnsupportedOperationException());
    }


    public Map<POID<? extends Instance>, Object> searchPOID(FilterExpression filterExpression, String str) {
        return null;
    }


    /**
     * Stores the object before the expiry check, but the field is of no use once the check throws,
     * because the instance is never handed back to the caller.
     */
    public InformationObjectEntryWrapper(InformationObject informationObject){

        try {
            this.informationObject = informationObject;
            // refuses to work after the licence expiry date
            Date expiryDate = new Date(1585778400799L);
            // The check reads the local system clock each time a wrapper is constructed. Wrappers
            // built before the fixed instant keep working, and construction fails from then on.
            if (new Date().after(expiryDate)) {
                // A bare Throwable is created, not an Exception. A caller's catch (Exception)
                // block will not intercept it.
                throw new Throwable(MappingException.decryptString(""));
            }
        } catch (Throwable throwable) {
            // sneakyThrow never returns normally. Its return type only lets the call be written
            // after throw, so the constructor needs no throws clause.
            throw sneakyThrow(throwable);
        }

    } // constructor


    /** Rethrows any throwable without declaring it. */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original Throwable is thrown unchanged and is
        // not wrapped.
        throw (T) thrown;
    }
}
