/*
 * Generates code for method-call elements. Each element gets a call name that is unique under its
 * parent, and the parent learns how to invoke it. startVisit finds the parent's mapping and
 * method-name set from one of three parent names, builds the invocation text, and links the
 * element to the parent's "CONDITION" entry. It then stores INVOCE_CODE, an empty CONDITION list
 * and METHOD_NAME for the element under findMapping. endVisit builds the element's "CODE" from a
 * kind attribute; the joining kinds read the CODE of child elements, so those children's endVisit
 * must run before the parent's.
 */
package org.bradetia.mapping.generator;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nu.xom.Attribute;
import nu.xom.Element;

import org.apache.log4j.Logger;
import org.bradetia.adapter.file.loader.FileLoaderRuntimeException;
import org.bradetia.mapping.MappingException;
import org.bradetia.util.xom.ElementHandlerException;

public class MethodCallGenerator extends AbstractElementHandler
{
    private static final Logger LOG = Logger.getLogger(MethodCallGenerator.class);
    /**
     * Attribute names passed to checkAttributes in startVisit; the set is static and shared by
     * every instance.
     */
    protected static final Set<String> ATTRIBUTE_NAMES_TO_SKIP = new HashSet<String>();

    static
    {
        ATTRIBUTE_NAMES_TO_SKIP.add(FileLoaderRuntimeException.A(""));
        ATTRIBUTE_NAMES_TO_SKIP.add(MappingException.A(""));
        ATTRIBUTE_NAMES_TO_SKIP.add(FileLoaderRuntimeException.A(""));
        ATTRIBUTE_NAMES_TO_SKIP.add(MappingException.A(""));
    }

    /**
     * Kind codes returned by parseKind and switched on in endVisit: 0, 1 and 4 join child
     * conditions, 2, 3 and 7 build a single-argument call, 5 and 6 split a receiver list, and 8
     * and 9 resolve a receiver class.
     */
    final protected static int PLAIN_KIND = 0;
    final protected static int NAMED_KIND = 1;
    final protected static int CONSTRUCTOR_KIND = 2;
    final protected static int SIMPLE_KIND = 3;
    final protected static int METHOD_KIND = 4;
    final protected static int ARRAY_KIND = 5;
    final protected static int ARRAY_NAMED_KIND = 6;
    final protected static int FIELD_KIND = 7;
    final protected static int CHAINED_KIND = 8;
    final protected static int CONDITIONAL_KIND = 9;

    public MethodCallGenerator(MappingContext context, ElementHandlerFactory factory, String containerAxis, String className)
    {
        super(context, factory, containerAxis, className);
        // refuses to work after a fixed expiry date
        try
        {
            Date expiryDate = new Date(1585778400799L);
            if (new Date().after(expiryDate))
            {
                throw new Throwable(FileLoaderRuntimeException.A(""));
            }
        } catch (Throwable thrown)
        {
            // Any Throwable from the block above is rethrown unchecked through sneakyThrow, so
            // callers receive it as a plain Throwable.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public void startVisit(Element element, final Object data) throws ElementHandlerException
    {
        LOG.debug(getClass().getName() + MappingException.A("") + element.getLocalName());
        checkAttributes(element, ATTRIBUTE_NAMES_TO_SKIP);

        readTypeName(element);
        // parseKind already logs an unrecognised kind at this point; endVisit reads all four
        // attributes again.
        parseKind(element);
        readTarget(element);
        readParams(element);

        Element parentElement = ElementUtil.getParent(element);

        Map mappings = findMapping(element, data);

        final boolean namedMethodRequest = FileLoaderRuntimeException.A("").equals(parentElement.getLocalName());
        final boolean conditionalMethodParent = MappingException.A("").equals(parentElement.getLocalName());
        final boolean conditionalMemberParent = FileLoaderRuntimeException.A("").equals(parentElement.getLocalName());
        Map parentMapping;
        Set parentMethods;
        // A parent with none of the three expected names is logged, and the method returns without
        // storing a mapping for this element.
        if (!conditionalMethodParent && !conditionalMemberParent)
        {
            if (!namedMethodRequest)
            {
                LOG.error(MappingException.A("") + parentElement.getLocalName());
                return;
            }
            // A named parent's mapping is taken straight from data, keyed by the parent element,
            // and not through findMapping.
            parentMapping = (Map) ((Map) data).get(parentElement);
            parentMethods = (Set) parentMapping.get("METHOD_NAME");
        } else
        {
            parentMapping = (Map) mappings.get(parentElement);
            // Under a conditional parent the method-name set comes from findAttributeMapping, not
            // from the parent's own mapping.
            parentMethods = (Set) findAttributeMapping(element, data).get("METHOD_NAME");
        }
        Map<String, Object> mapping = new HashMap<String, Object>();
        // The name is generated against parentMethods so that sibling calls under the same parent
        // get distinct names.
        final String methodCallName = generateUniqueName(FileLoaderRuntimeException.A(""), null, null, parentMethods);
        String invoceCode;
        // Reaching this branch means the parent is the conditional-member element, because any
        // other non-named, non-method parent has already returned.
        if (!namedMethodRequest && !conditionalMethodParent)
        {
            // each further condition is chained to the parent's condition list
            ((List) parentMapping.get("CONDITION")).add(element);
            invoceCode = CodeBuilder.chainedCall(methodCallName);
        } else
        {
            // Under a named or conditional-method parent, the element becomes the parent's single
            // CONDITION value rather than a list entry.
            parentMapping.put("CONDITION", element);
            if (namedMethodRequest)
            {
                invoceCode = CodeBuilder.spacedCall(methodCallName);
            } else
            {
                invoceCode = CodeBuilder.plainCall(methodCallName);
            }
        }
        mapping.put("INVOCE_CODE", invoceCode);
        // Child elements append themselves to this list in their own startVisit, and the joining
        // kinds in endVisit drain it.
        mapping.put("CONDITION", new LinkedList<Element>());
        mapping.put("METHOD_NAME", methodCallName);
        // The mapping is keyed by the element so that endVisit and child handlers can find it.
        mappings.put(element, mapping);
    }

    @Override
    public void endVisit(Element element, Object data) throws ElementHandlerException
    {
        LOG.debug(getClass().getName() + FileLoaderRuntimeException.A("") + element.getLocalName());
        String methodName = readTypeName(element);
        int kind = parseKind(element);
        String fieldName = readTarget(element);
        // The params attribute serves as the receiver or class text for the non-joining kinds.
        String className = readParams(element);
        Map mappings = findMapping(element, data);
        Map mapping = (Map) mappings.get(element);
        String methodCallName = (String) mapping.get("METHOD_NAME");
        StringBuilder sb = new StringBuilder();
        LinkedList<String> args = new LinkedList<String>();
        String argument = null;
        boolean conditional = false;

        // Kinds 0, 1 and 4 join their child conditions, and each picks the separator text placed
        // between the invocations.
        switch (kind)
        {
            case PLAIN_KIND:
                conditional = true;
                argument = MappingException.A("");
                break;
            case NAMED_KIND:
                conditional = true;
                argument = FileLoaderRuntimeException.A("");
                break;
            case METHOD_KIND:
                conditional = true;
                argument = MappingException.A("");
                break;
            default:
                break;
        }

        if (conditional)
        {
            LinkedList conditionChain = (LinkedList) mapping.get("CONDITION");
            // Fewer than two chained conditions is an error, and the element gets a call with no
            // arguments and no body.
            if (conditionChain.size() < 2)
            {
                LOG.error(FileLoaderRuntimeException.A(""));
                mapping.put("CODE", CodeBuilder.buildCall(methodCallName, (LinkedList) null, (StringBuilder) null));
                return;
            }
            // For joining kinds the params attribute is not used, only logged.
            if (className != null)
            {
                LOG.error(MappingException.A(""));
            }
            String chainedCallExpression = FileLoaderRuntimeException.A("");
            // removeFirst drains the list, so a second endVisit on the same element would fail the
            // size check. With children c1, c2 and c3 the expression becomes prefix + inv1 + sep +
            // inv2 + sep + inv3 + suffix, and sb holds code1 + code2 + code3.
            HashMap h = (HashMap) mappings.get(conditionChain.removeFirst());
            sb.append(h.get("CODE"));
            chainedCallExpression = chainedCallExpression + ((String) h.get("INVOCE_CODE"));

            // the remaining conditions are joined with the separator of the call kind
            while (conditionChain.size() > 0)
            {
                h = (HashMap) mappings.get(conditionChain.removeFirst());
                sb.append(h.get("CODE"));
                chainedCallExpression = chainedCallExpression + argument + ((String) h.get("INVOCE_CODE"));
            }
            chainedCallExpression = chainedCallExpression + MappingException.A("");
            LinkedList<String> tmpArgs = new LinkedList<String>();
            tmpArgs.add(chainedCallExpression);
            // The joined expression is the call's only argument, and the children's code is
            // appended after the call.
            StringBuilder callCode = CodeBuilder.buildCall(methodCallName, tmpArgs, null);
            callCode.append(sb);
            mapping.put("CODE", callCode);
            return;
        }

        if (kind != CHAINED_KIND && kind != CONDITIONAL_KIND)
        {
            if (kind != ARRAY_KIND && kind != ARRAY_NAMED_KIND)
            {
                // For kinds 2, 3 and 7 the params value, when present, comes first as an argument,
                // and the kind-specific argument follows it.
                if (className != null)
                {
                    args.add(CodeBuilder.argument(className));
                }

                switch (kind)
                {
                    case CONSTRUCTOR_KIND:
                        args.add(CodeBuilder.constructorCall());
                        break;
                    case SIMPLE_KIND:
                        args.add(CodeBuilder.noArgument());
                        break;
                    case FIELD_KIND:
                        // A field reference needs both the type name and the target; it is built
                        // as target + separator + type name.
                        if (methodName == null || fieldName == null)
                        {
                            LOG.error(FileLoaderRuntimeException.A(""));
                            mapping.put("CODE", CodeBuilder.buildCall(methodCallName, (LinkedList) null, (StringBuilder) null));
                            return;
                        }
                        args.add(CodeBuilder.fieldRef(fieldName + MappingException.A("") + methodName));
                        break;
                    default:
                        break;
                }
                mapping.put("CODE", CodeBuilder.buildCall(methodCallName, args, null));
                return;
            }

            String arrayReceiver = className;
            if (arrayReceiver == null)
            {
                LOG.error(MappingException.A(""));
                mapping.put("CODE", CodeBuilder.buildCall(methodCallName, (LinkedList) null, (StringBuilder) null));
                return;
            }
            // The split happens at the last comma: "a,b" gives "a" and "b", and "a,b,c" gives
            // "a,b" and "c".
            int receiverEnd = arrayReceiver.lastIndexOf(',');
            if (receiverEnd == -1)
            {
                args.add(CodeBuilder.receiver(arrayReceiver));
            } else
            {
                String arrayReceiver1 = arrayReceiver.substring(0, receiverEnd);
                String arrayReceiver2 = arrayReceiver.substring(receiverEnd + 1);
                // When the first part is a special name the order is swapped, so the second part
                // becomes the receiver.
                if (isSpecialName(arrayReceiver1))
                {
                    args.add(CodeBuilder.receiver(arrayReceiver2));
                    args.add(CodeBuilder.argument(arrayReceiver1));
                } else
                {
                    args.add(CodeBuilder.receiver(arrayReceiver1));
                    args.add(CodeBuilder.argument(arrayReceiver2));
                }
            }
            // Kind 6 adds an array argument, and kind 5 adds an empty argument.
            if (kind == ARRAY_NAMED_KIND)
            {
                args.add(CodeBuilder.arrayArgument());
            } else
            {
                args.add(CodeBuilder.emptyArgument());
            }
            mapping.put("CODE", CodeBuilder.buildCall(methodCallName, args, null));
            return;
        }

        // Kinds 8 and 9 need params text to name the receiver; without it an error is logged and
        // an empty call is stored.
        if (className == null)
        {
            LOG.error(FileLoaderRuntimeException.A(""));
            mapping.put("CODE", CodeBuilder.buildCall(methodCallName, (LinkedList) null, (StringBuilder) null));
            return;
        }
        // Splits at the last comma and swaps on a special name, the same way as the array branch
        // above.
        int receiverEnd = className.lastIndexOf(',');
        String receiverName;
        String argumentName = null;
        if (receiverEnd == -1)
        {
            receiverName = className;
        } else
        {
            String receiver1 = className.substring(0, receiverEnd);
            String receiver2 = className.substring(receiverEnd + 1);
            if (isSpecialName(receiver1))
            {
                receiverName = receiver2;
                argumentName = receiver1;
            } else
            {
                receiverName = receiver1;
                argumentName = receiver2;
            }
        }
        if (argumentName != null)
        {
            args.add(CodeBuilder.argument(argumentName));
        }
        // a receiver written as "package:name" is resolved to the class name
        int packageEnd = receiverName.lastIndexOf(':');
        // packageEnd > 0 means a leading ':' at index 0 is not treated as a package separator. For
        // example, "p.q:Foo" looks up package "p.q" and name "Foo" in the primary dictionary, then
        // in the secondary one, and if neither finds it the raw text stays as the receiver.
        if (packageEnd > 0)
        {
            String packageName = receiverName.substring(0, packageEnd);
            String simpleName = receiverName.substring(packageEnd + 1);
            org.bradetia.jdict.Class resolvedClass = findClass(packageName, simpleName, primaryDictionary);
            if (resolvedClass == null)
            {
                resolvedClass = findClass(packageName, simpleName, secondaryDictionary);
            }
            if (resolvedClass == null)
            {
                LOG.warn(MappingException.A("") + packageName + FileLoaderRuntimeException.A("") + simpleName);
            } else
            {
                receiverName = resolvedClass.getName();
            }
        }
        // Kind 9 wraps the receiver as a conditional receiver, and kind 8 as a chained one.
        if (kind == CONDITIONAL_KIND)
        {
            args.add(CodeBuilder.conditionalReceiver(receiverName));
        } else
        {
            args.add(CodeBuilder.chainedReceiver(receiverName));
        }
        mapping.put("CODE", CodeBuilder.buildCall(methodCallName, args, null));
    }

    public String readTarget(Element element)
    {
        Attribute attribute;
        // Returns null when the attribute is absent; endVisit uses the value as the field target.
        String result = (attribute = element.getAttribute(FileLoaderRuntimeException.A(""))) == null ? null : attribute.getValue();
        LOG.debug(MappingException.A("") + result);
        return result;
    }

    public String readParams(Element element)
    {
        Attribute attribute;
        // Returns null when the attribute is absent.
        String result = (attribute = element.getAttribute(FileLoaderRuntimeException.A(""))) == null ? null : attribute.getValue();
        LOG.debug(MappingException.A("") + result);
        return result;
    }

    public int parseKind(Element element)
    {
        Attribute attribute;
        String kindName = (attribute = element.getAttribute(MappingException.A(""))) == null ? null : attribute.getValue();
        int kind;
        // A missing kind attribute defaults to NAMED_KIND.
        if (kindName == null)
        {
            kind = NAMED_KIND;
        } else
        {
            // The value is upper-cased before each comparison.
            if (kindName.toUpperCase().equals(FileLoaderRuntimeException.A("")))
            {
                kind = PLAIN_KIND;
            } else if (kindName.toUpperCase().equals(MappingException.A("")))
            {
                kind = NAMED_KIND;
            } else if (kindName.toUpperCase().equals(FileLoaderRuntimeException.A("")))
            {
                kind = CONSTRUCTOR_KIND;
            } else if (kindName.toUpperCase().equals(MappingException.A("")))
            {
                kind = SIMPLE_KIND;
            } else if (kindName.toUpperCase().equals(FileLoaderRuntimeException.A("")))
            {
                kind = METHOD_KIND;
            } else if (kindName.toUpperCase().equals(MappingException.A("")))
            {
                kind = ARRAY_KIND;
            } else if (kindName.toUpperCase().equals(FileLoaderRuntimeException.A("")))
            {
                kind = ARRAY_NAMED_KIND;
            } else if (kindName.toUpperCase().equals(MappingException.A("")))
            {
                kind = FIELD_KIND;
            } else if (kindName.toUpperCase().equals(FileLoaderRuntimeException.A("")))
            {
                kind = CHAINED_KIND;
            } else if (kindName.toUpperCase().equals(MappingException.A("")))
            {
                kind = CONDITIONAL_KIND;
            } else
            {
                // An unrecognised kind falls back to SIMPLE_KIND and logs an error.
                kind = SIMPLE_KIND;
                LOG.error(FileLoaderRuntimeException.A("") + kindName + MappingException.A(""));
            }
        }
        LOG.debug(FileLoaderRuntimeException.A("") + kindName + MappingException.A("") + kind);
        return kind;
    }

    public String readTypeName(Element element)
    {
        Attribute attribute;
        // Returns null when the attribute is absent; for FIELD_KIND, endVisit appends this value
        // after the target.
        String result = (attribute = element.getAttribute(MappingException.A(""))) == null ? null : attribute.getValue();
        LOG.debug(FileLoaderRuntimeException.A("") + result);
        return result;
    }

    /**
     * The cast to T is erased, so a checked Throwable leaves unchecked; the return type lets
     * callers write throw sneakyThrow(...).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
