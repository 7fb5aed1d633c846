/*
 * Presents one InformationObject through the InformationObjectEntry directory interface, so code
 * that expects a directory entry can read it. The wrapped object is the only state. Read methods
 * delegate to it: identity, description, version, creator and common name pass through, while
 * parents, targets and contributors are turned into collections of POIDs or strings. Every other
 * operation either throws or returns null, and callers must handle both outcomes. No call order is
 * needed beyond constructing the entry with the object to wrap.
 */
package org.bradetia.adapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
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
import org.bradetia.objects.FilterExpression;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.TimeStamp;

/**
 * Dummy implementation that wraps an InformationObject.
 * Most operations are unsupported.
 */
public class DummyInformationObjectEntry implements InformationObjectEntry {
    /**
     * The single piece of state. Every delegating method reads it, and nothing reassigns it after
     * the constructor sets it.
     */
    private InformationObject io = null;
    
    /**
     * Create an InformationObjectEntry that wraps an InformationObject.
     *
     * @param io the wrapped InformationObject
     */
    public DummyInformationObjectEntry(InformationObject io) {
        // No null check is made. With a null object, the methods that catch Exception report the
        // resulting NullPointerException as a DirectoryException. Methods without a try block,
        // such as getParents, getCommonName and toString, throw it directly.
        this.io = io;
    }
    
    @Override
    public POID getPOID() throws DirectoryException {
        // Catching Exception, runtime ones included, and rethrowing with the same message and
        // cause means callers only have to handle DirectoryException for this lookup. getRCID,
        // getVersion, getErmType, getCreator and getDescription use the same pattern.
        try {
            return this.io.getPOID();
        } catch (Exception e) {
            throw new DirectoryException(e.getMessage(), e);
        }
    }

    public BoundObjectInstance getContent() {
        // getContent, lookup and the typeX accessors throw a bare UnsupportedOperationException,
        // not a DirectoryException. A caller that catches only DirectoryException will not
        // intercept these.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public DirectoryEntry lookup(Name rdn) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public String getDescription() throws DirectoryException {
        try {
            return this.io.getDescription();
        } catch (Exception e) {
            throw new DirectoryException(e.getMessage(), e);
        }
    }

    public void setDescription(String description) throws DirectoryException {
        // Every mutator here throws rather than changing the wrapped object, so the entry behaves
        // as read-only. The UnsupportedOperationException is kept as the cause so it can be told
        // apart from a real directory failure.
        throw new DirectoryException("unsupported operation", new UnsupportedOperationException());
    }

    public String getTypeX() throws DirectoryException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setTypeX(String typeX) throws DirectoryException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @SuppressWarnings("unchecked")
    public List<POID<? extends InformationObject>> getParents() throws DirectoryException {
        // There is no try block, so any exception from the wrapped object propagates unchanged
        // rather than being wrapped. A null parent list yields null, not an empty list.
        List<InformationObject> parents = this.io.getParents();
        if (parents == null) {
            return null;
        }
        // An ArrayList keeps the parents' order and any duplicates. For example, parents [A, B, A]
        // become [POID(A), POID(B), POID(A)].
        List<POID<? extends InformationObject>> parentPOIDs = new ArrayList<>();
        for (InformationObject parent : parents) {
            parentPOIDs.add(parent.getPOID());
        }
        return parentPOIDs;
    }

    public void setParents(Collection parents) throws DirectoryException {
        throw new DirectoryException("unsupported operation", new UnsupportedOperationException());
    }

    @SuppressWarnings("unchecked")
    public Set<POID<? extends Instance>> getTargets() throws DirectoryException {
        // Targets are read as a Set and converted into a HashSet of POIDs. Iteration order is
        // therefore not preserved, and two targets whose POIDs are equal collapse into one entry.
        // As with parents, a null set yields null.
        Set<Instance> targets = this.io.getTargets();
        if (targets == null) {
            return null;
        }
        Set<POID<? extends Instance>> targetPOIDs = new HashSet<>();
        for (Instance target : targets) {
            targetPOIDs.add(target.getPOID());
        }
        return targetPOIDs;

    }

    public void setTargets(Collection targets) throws DirectoryException {
        throw new DirectoryException("unsupported operation", new UnsupportedOperationException());
    }

    public Map<String, String> getAliases() throws DirectoryException {
        throw new DirectoryException("unsupported operation", new UnsupportedOperationException());
    }

    public void setAliases(Map<String, String> aliases) throws DirectoryException {
        throw new DirectoryException("unsupported operation", new UnsupportedOperationException());
    }

    @Override
    public String getRCID() throws DirectoryException {
        try {
            // The RCID is not stored separately; it is read from the wrapped object's POID. A
            // failure in either call is reported as a DirectoryException.
            return this.io.getPOID().getRCID();
        } catch (Exception e) {
            throw new DirectoryException(e.getMessage(), e);
        }
    }

    public String getVkey() throws DirectoryException {
        throw new DirectoryException("unsupported operation", new UnsupportedOperationException());
    }

    @Override
    public String getVersion() throws DirectoryException {
        try {
            return this.io.getVersion();
        } catch (Exception e) {
            throw new DirectoryException(e.getMessage(), e);
        }
    }

    public String getErmType() throws DirectoryException {
        try {
            // The ERM type is derived from the POID's type name, so it always matches the identity
            // returned by getPOID.
            return this.io.getPOID().getTypeName();
        } catch (Exception e) {
            throw new DirectoryException(e.getMessage(), e);
        }
    }

    public String getCreator() throws DirectoryException {
        try {
            return this.io.getCreator();
        } catch (Exception e) {
            throw new DirectoryException(e.getMessage(), e);
        }
    }

    @SuppressWarnings("unchecked")
    public Set<POID<? extends Instance>> getReferences() throws DirectoryException {
        // Builds the union of parent and target POIDs in one HashSet, so a POID that is both a
        // parent and a target appears once. For example, parents [P1] and targets {T1, P1} give
        // {P1, T1}. The returned set is freshly created and never null; it is empty when neither
        // source contributes anything.
        Set<POID<? extends Instance>> referencePOIDs = new HashSet<>();
        List<POID<? extends InformationObject>> parents = this.getParents();
        // getParents and getTargets can return null, so each result goes through
        // CollectionsHelper.isNotEmpty before addAll is called. Exceptions from either getter
        // propagate out of this method.
        if (CollectionsHelper.isNotEmpty(parents)) {
            referencePOIDs.addAll(parents);
        }
        Set<POID<? extends Instance>> targets = this.getTargets();
        if (CollectionsHelper.isNotEmpty(targets)) {
            referencePOIDs.addAll(targets);
        }
        return referencePOIDs;
    }

    public List<POID<? extends InformationObject>> getPredecessors() throws DirectoryException {
        throw new DirectoryException("unsupported operation", new UnsupportedOperationException());
    }

    public List<POID<? extends InformationObject>> getSuccessors() throws DirectoryException {
        throw new DirectoryException("unsupported operation", new UnsupportedOperationException());
    }

    @Override
    public Set<String> getContributors() throws DirectoryException {
        // The contributor list is copied into a HashSet, so duplicates are dropped and order is
        // lost. For example, ["a", "b", "a"] becomes {"a", "b"}. A null list stays null instead of
        // becoming an empty set.
        List<String> contributors = this.io.getContributors();
        if (contributors == null) {
            return null;
        }
        return new HashSet<>(contributors);
    }

    public void setContributors(Collection<String> contributors) throws DirectoryException {
        throw new DirectoryException("unsupported operation", new UnsupportedOperationException());
    }

    public Event getState(EventCategory ec) throws DirectoryException {
        throw new DirectoryException("unsupported operation", new UnsupportedOperationException());
    }

    public Event getState(EventCategory ec, Date t) throws DirectoryException {
        throw new DirectoryException("unsupported operation", new UnsupportedOperationException());
    }

    public List<Event> getStates() throws DirectoryException {
        throw new DirectoryException("unsupported operation", new UnsupportedOperationException());
    }

    public List<Event> getStates(Date t) throws DirectoryException {
        throw new DirectoryException("unsupported operation", new UnsupportedOperationException());
    }

    public Set<Event> getEvents() throws DirectoryException {
        throw new DirectoryException("unsupported operation", new UnsupportedOperationException());
    }

    public Set<Event> getEvents(EventCategory ec) throws DirectoryException {
        throw new DirectoryException("unsupported operation", new UnsupportedOperationException());
    }

    public byte[] getSerializedData() throws DirectoryException {
        throw new DirectoryException("unsupported operation", new UnsupportedOperationException());
    }

    public POID getBasePOID() throws DirectoryException {
        throw new DirectoryException("unsupported operation", new UnsupportedOperationException());
    }

    public InformationObjectEntry getBaseObjectEntry() throws DirectoryException {
        throw new DirectoryException("unsupported operation", new UnsupportedOperationException());
    }

    public InformationObjectEntry getRootBaseObjectEntry() throws DirectoryException {
        throw new DirectoryException("unsupported operation", new UnsupportedOperationException());
    }

    public POID<? extends InformationObject> getExtPOID() throws DirectoryException {
        throw new DirectoryException("unsupported operation", new UnsupportedOperationException());
    }

    public boolean isExtended() throws DirectoryException {
        throw new DirectoryException("unsupported operation", new UnsupportedOperationException());
    }

    public List<POID<? extends InformationObject>> getExtensionRefs() {
        // This method has no throws clause yet throws DirectoryException. The compiler accepts
        // that only because DirectoryException is unchecked, so the throws clauses on other
        // methods are documentation rather than a compiler-enforced contract.
        throw new DirectoryException("unsupported operation", new UnsupportedOperationException());
    }

    public POID getLastExtensionRef() {
        throw new DirectoryException("unsupported operation", new UnsupportedOperationException());
    }

    public InformationObjectEntry getLastExtension() {
        throw new DirectoryException("unsupported operation", new UnsupportedOperationException());
    }

    public InformationObjectEntry consolidateExt() {
        throw new DirectoryException("unsupported operation", new UnsupportedOperationException());
    }

    public IOSlot getIOSlot() {
        throw new DirectoryException("unsupported operation", new UnsupportedOperationException());
    }

    @Override
    public boolean isDataRetrieved() {
        // Even this status query throws, so code that checks whether data was retrieved before
        // reading cannot use that check on this entry.
        throw new DirectoryException("unsupported operation", new UnsupportedOperationException());
    }

    public String getObjectClass() throws DirectoryException {
        throw new DirectoryException("unsupported operation", new UnsupportedOperationException());
    }

    public DBID getDBID() throws DirectoryException {
        throw new DirectoryException("unsupported operation", new UnsupportedOperationException());
    }

    public DBID getParentDBID() throws DirectoryException {
        throw new DirectoryException("unsupported operation", new UnsupportedOperationException());
    }

    public String getCommonName() throws DirectoryException {
        // Unlike getDescription, there is no try block here. An exception from the wrapped object
        // reaches the caller unwrapped.
        return this.io.getCommonName();
    }

    public TimeStamp getCreateTimestamp() throws DirectoryException {
        throw new DirectoryException("unsupported operation", new UnsupportedOperationException());
    }

    public TimeStamp getModifyTimestamp() throws DirectoryException {
        throw new DirectoryException("unsupported operation", new UnsupportedOperationException());
    }

    @Override
    public InformationDirectory getInfoDir() {
        throw new DirectoryException("unsupported operation", new UnsupportedOperationException());
    }

    public Context getContext() {
        throw new DirectoryException("unsupported operation", new UnsupportedOperationException());
    }

    public DirectoryEntry getBase() {
        throw new DirectoryException("unsupported operation", new UnsupportedOperationException());
    }

    public List searchPOID(String query) {
        throw new DirectoryException("unsupported operation", new UnsupportedOperationException());
    }

    public List searchPOID(FilterExpression filter) {
        throw new DirectoryException("unsupported operation", new UnsupportedOperationException());
    }

    public List search(String query) {
        throw new DirectoryException("unsupported operation", new UnsupportedOperationException());
    }

    public List searchOneLevel(String query) {
        throw new DirectoryException("unsupported operation", new UnsupportedOperationException());
    }

    public List search(String objectClass, String condition) {
        throw new DirectoryException("unsupported operation", new UnsupportedOperationException());
    }

    @Override
    public String toString() {
        // Delegates to the wrapped object, so log output shows the InformationObject itself rather
        // than a directory-entry form.
        return this.io.toString();
    }

    public List<String> getArchives() {
        // getArchives and the search overloads below return null instead of throwing, unlike the
        // search methods above. Callers must null-check the result rather than expect an
        // exception.
        return null;
    }

    public List<POID<? extends Instance>> searchPOID(String query, boolean includeExtensions) {
        return null;
    }

    public List<POID<? extends Instance>> searchPOID(FilterExpression filter, boolean includeExtensions) {
        return null;
    }

    public Map<POID<? extends Instance>, Object> searchPOID(String query, String attrName) {
        return null;
    }

    public Map<POID<? extends Instance>, Object> searchPOID(FilterExpression filter, String attrName) {
        return null;
    }

    public Map<POID<? extends Instance>, Object> searchPOID(String query, String attrName, boolean includeExtensions) {
        return null;
    }

    public Map<POID<? extends Instance>, Object> searchPOID(FilterExpression filter, String attrName, boolean includeExtensions) {
        return null;
    }

    public boolean isRetired() {
        throw new DirectoryException("unsupported operation", new UnsupportedOperationException());
    }

    public void setRetired(String rcid, boolean retire) throws DirectoryException {
        throw new DirectoryException("unsupported operation", new UnsupportedOperationException());
    }

    /**
     * getEffectivity and getToplevelScope also return null rather than throwing, so a missing
     * value and an unsupported operation look the same to the caller.
     */
    public Effectivity getEffectivity() {
        return null;
    }

    public DirectoryEntry getToplevelScope() {
        return null;
    }

    public List<DirectoryEntry> searchOneLevel(String query, boolean includeExtensions) {
        return null;
    }

    public List<POID<? extends Instance>> searchPOIDOneLevel(String query) {
        return null;
    }

    public Map<String, String> getExtendedAttributes() throws DirectoryException {
        throw new DirectoryException("unsupported operation", new UnsupportedOperationException());
    }

    public void setExtendedAttributes(Map<String, String> extAttrs) throws DirectoryException {
        throw new DirectoryException("unsupported operation", new UnsupportedOperationException());
    }

    public byte[] getDigest() throws DirectoryException {
        // Reading the digest returns null, while setDigest throws. A caller that reads and then
        // writes back will fail on the write.
        return null;
    }

    public void setDigest(byte[] values) throws DirectoryException {
        throw new DirectoryException("unsupported operation", new UnsupportedOperationException());
    }

    public byte[] getThumbnail() {
        // The thumbnail, commit, validity and bounding-box methods throw a bare
        // UnsupportedOperationException, like getContent.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setThumbnail(byte[] thumbnail) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void commit() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public boolean isCommitted() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public boolean isValid() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int compareTo(ObjectInstance o) {
        // Because compareTo throws, sorting a collection containing this entry, or putting it in a
        // sorted set or map, fails.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Point3d getGlobalLower() throws DirectoryException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setGlobalLower(Point3d lower) throws DirectoryException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Point3d getGlobalUpper() throws DirectoryException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setGlobalUpper(Point3d upper) throws DirectoryException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
