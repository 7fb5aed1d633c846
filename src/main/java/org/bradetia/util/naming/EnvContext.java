/*
 * Keeps name-to-object bindings in a map and resolves '/'-separated names one component at a time.
 * lookup and bind split off the first component, fetch the object bound to it, require that object
 * to be a Context and pass the rest of the name to it. createSubcontext binds a new EnvContext, so
 * nested names work once each level exists; intermediate levels are never created implicitly. All
 * Name-typed methods throw OperationNotSupportedException, as do most String forms beyond lookup,
 * bind and createSubcontext.
 */
package org.bradetia.util.naming;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NotContextException;
import javax.naming.OperationNotSupportedException;

/**
 * In-memory hierarchical naming context. Names are '/'-separated; the empty name is the context
 * itself. Only {@link #lookup(String)}, {@link #bind(String, Object)} and
 * {@link #createSubcontext(String)} are supported; the other operations throw
 * {@link OperationNotSupportedException}. Nothing is persisted.
 */
public class EnvContext implements Context {

    /**
     * Holds only the single-component names of this level; deeper names live in the nested
     * EnvContext bound here. A value may be null, which is why lookup tests containsKey rather
     * than the result of get.
     */
    private final Map<String, Object> bindings = new HashMap<>();

    @Override
    public synchronized Object lookup(String name) throws NamingException {
        // The empty name yields this context, so "a/" resolves to the subcontext bound to "a"
        // itself.
        if (name.isEmpty()) {
            return this;
        }
        // Example: for "db/main" the slash is at 2, so "db" is resolved here and "main" is looked
        // up in that context; "a/b/c" recurses twice.
        int slash = name.indexOf('/');
        if (slash >= 0) {
            return subcontext(name.substring(0, slash)).lookup(name.substring(slash + 1));
        }
        // Checking membership first lets a name bound to null return null instead of throwing.
        if (!bindings.containsKey(name)) {
            throw new NameNotFoundException(name);
        }
        return bindings.get(name);
    }

    @Override
    public synchronized void bind(String name, Object obj) throws NamingException {
        // Splitting comes before the empty-name check, so bind("a/", x) ends as bind("", x) in
        // subcontext "a" and throws there. A leading slash, as in "/x", looks up "" here, gets
        // this context and binds "x" at this level.
        int slash = name.indexOf('/');
        if (slash >= 0) {
            subcontext(name.substring(0, slash)).bind(name.substring(slash + 1), obj);
            return;
        }
        if (name.isEmpty()) {
            throw new InvalidNameException("cannot bind the empty name");
        }
        // A duplicate name throws, and rebind and unbind are unsupported, so a binding cannot be
        // replaced or removed once made.
        if (bindings.containsKey(name)) {
            throw new NameAlreadyBoundException(name);
        }
        bindings.put(name, obj);
    }

    @Override
    public Context createSubcontext(String name) throws NamingException {
        // The new context is built before binding; if bind throws (duplicate name, missing or
        // non-context parent, empty last component), it is dropped and nothing is bound.
        // createSubcontext("a/b") therefore needs "a" already bound to a Context.
        EnvContext context = new EnvContext();
        bind(name, context);
        return context;
    }

    /** The context bound to a single-component name. */
    private Context subcontext(String name) throws NamingException {
        // Goes through lookup, so an unbound component throws NameNotFoundException, and a
        // component bound to something else, such as a String, throws NotContextException.
        Object obj = lookup(name);
        if (!(obj instanceof Context)) {
            throw new NotContextException(name);
        }
        return (Context) obj;
    }

    /** Nothing to release. */
    @Override
    public void close() {
    }

    /**
     * Callers must use the String forms; every Name-typed operation here throws.
     */
    @Override
    public Object lookup(Name name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    @Override
    public void bind(Name name, Object obj) throws NamingException {
        throw new OperationNotSupportedException();
    }

    @Override
    public void rebind(Name name, Object obj) throws NamingException {
        throw new OperationNotSupportedException();
    }

    @Override
    public void rebind(String name, Object obj) throws NamingException {
        throw new OperationNotSupportedException();
    }

    @Override
    public void unbind(Name name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    @Override
    public void unbind(String name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    @Override
    public void rename(Name oldName, Name newName) throws NamingException {
        throw new OperationNotSupportedException();
    }

    @Override
    public void rename(String oldName, String newName) throws NamingException {
        throw new OperationNotSupportedException();
    }

    @Override
    public NamingEnumeration<NameClassPair> list(Name name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    @Override
    public NamingEnumeration<NameClassPair> list(String name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    @Override
    public NamingEnumeration<Binding> listBindings(Name name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    @Override
    public NamingEnumeration<Binding> listBindings(String name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    @Override
    public void destroySubcontext(Name name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    @Override
    public void destroySubcontext(String name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    @Override
    public Context createSubcontext(Name name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    @Override
    public Object lookupLink(Name name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    @Override
    public Object lookupLink(String name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    @Override
    public NameParser getNameParser(Name name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    @Override
    public NameParser getNameParser(String name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    @Override
    public Name composeName(Name name, Name prefix) throws NamingException {
        throw new OperationNotSupportedException();
    }

    @Override
    public String composeName(String name, String prefix) throws NamingException {
        throw new OperationNotSupportedException();
    }

    @Override
    public Object addToEnvironment(String propName, Object propVal) throws NamingException {
        throw new OperationNotSupportedException();
    }

    @Override
    public Object removeFromEnvironment(String propName) throws NamingException {
        throw new OperationNotSupportedException();
    }

    /**
     * No environment properties are kept, so addToEnvironment, removeFromEnvironment and this
     * getter all throw.
     */
    @Override
    public Hashtable<?, ?> getEnvironment() throws NamingException {
        throw new OperationNotSupportedException();
    }

    @Override
    public String getNameInNamespace() throws NamingException {
        throw new OperationNotSupportedException();
    }
}
