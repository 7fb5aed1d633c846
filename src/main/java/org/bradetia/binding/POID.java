package org.bradetia.binding;

import java.util.Objects;

import org.bradetia.util.TimeStamp;

/**
 * The persistent object id of a bound object: the RCID of the data source, the type name, the
 * object name and the version. The full id joins the four parts with '/', in which '%' and '/'
 * of a part are written as "%25" and "%2F"; a fifth part "EOL" marks an end-of-life POID.
 * A null part is taken as "".
 *
 * @param <T> the type of the identified object
 */
public final class POID<T> {

    private static final String EOL = "EOL";

    private final String rcid;
    private final String typeName;
    private final String name;
    private final String version;
    private final boolean eol;

    public POID(String rcid, String typeName, String name, String version) {
        this.rcid = rcid == null ? "" : rcid;
        this.typeName = typeName == null ? "" : typeName;
        this.name = name == null ? "" : name;
        this.version = version == null ? "" : version;
        this.eol = false;
    }

    /**
     * Parses a full id as returned by {@link #getFullID()}.
     *
     * @throws InvalidOIDException if the string is not a full id
     */
    public POID(String fullId) throws InvalidOIDException {
        if (fullId == null) {
            throw new InvalidOIDException("null is no POID");
        }
        String[] parts = fullId.split("/", -1);
        if (parts.length != 4 && !(parts.length == 5 && EOL.equals(parts[4]))) {
            throw new InvalidOIDException("not a POID: " + fullId);
        }
        for (int i = 0; i < 4; i++) {
            parts[i] = unescape(parts[i], fullId);
        }
        this.rcid = parts[0];
        this.typeName = parts[1];
        this.name = parts[2];
        this.version = parts[3];
        this.eol = parts.length == 5;
    }

    public String getRCID() {
        return rcid;
    }

    /** The qualified name of the object's type. */
    public String getTypeName() {
        return typeName;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    /** The time stamp of the version. */
    public TimeStamp getVTS() {
        return new TimeStamp(version);
    }

    /** True if the POID marks the end of life of the object. */
    public boolean isEOL() {
        return eol;
    }

    /** The full id, parseable by {@link #POID(String)}. */
    public String getFullID() {
        String id = escape(rcid) + '/' + escape(typeName) + '/' + escape(name) + '/' + escape(version);
        return eol ? id + '/' + EOL : id;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof POID)) {
            return false;
        }
        POID<?> p = (POID<?>) o;
        return rcid.equals(p.rcid) && typeName.equals(p.typeName) && name.equals(p.name)
                && version.equals(p.version) && eol == p.eol;
    }

    @Override
    public int hashCode() {
        return Objects.hash(rcid, typeName, name, version, eol);
    }

    @Override
    public String toString() {
        return getFullID();
    }

    private static String escape(String part) {
        return part.replace("%", "%25").replace("/", "%2F");
    }

    private static String unescape(String part, String fullId) throws InvalidOIDException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < part.length(); i++) {
            char c = part.charAt(i);
            if (c == '%') {
                String code = part.startsWith("%25", i) ? "%" : part.startsWith("%2F", i) ? "/" : null;
                if (code == null) {
                    throw new InvalidOIDException("bad escape in POID: " + fullId);
                }
                sb.append(code);
                i += 2;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
