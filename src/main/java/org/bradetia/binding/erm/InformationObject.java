package org.bradetia.binding.erm;

import java.util.List;
import java.util.Set;

/**
 * An ERM information object. Implementations are also early-bound objects.
 */
public interface InformationObject extends Instance {

    /** The information objects this one is derived from. */
    List<InformationObject> getParents();

    /** The instances this object refers to. */
    Set<Instance> getTargets();

    /** The data sources that contributed to this object. */
    List<String> getContributors();

    void setContributors(List<String> contributors);

    /** True if this object extends a base object. */
    boolean isExtended();

    String getDescription();

    String getVersion();

    String getCreator();

    String getCommonName();
}
