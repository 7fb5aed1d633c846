/*
 * Builds generated source text for a mapping layer by concatenating constant pieces, each returned
 * by DirectoryDiffer.decode or AdapterNotificationEvent.decodeString, around caller-supplied
 * markers, type names and field accessors. The field-based writers first derive names through
 * typeName, accessorName, typeDeclaration and fieldReference. They then pass the assembled
 * fragment to a shared block writer (writeSection, writeOptionalBlock or markMember), which
 * appends it to the caller's buffer. Most block writers accept a null buffer and create a fresh
 * StringBuilder, so callers can chain into one buffer or start a new one. Instance state is only
 * the source file given at construction, while the static useShortForm switch is shared by all
 * instances.
 */
package org.bradetia.mapping.generator;

import java.io.File;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.LinkedList;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.bradetia.adapter.DirectoryDiffer;
import org.bradetia.adapter.mbean.AdapterNotificationEvent;
import org.bradetia.jdict.BindingResWords;
import org.bradetia.jdict.Field;
import org.bradetia.util.StringHelper;

/**
 * Every writer is a stateless string builder apart from the stored source file, so one instance
 * can serve many generation passes. Callers passing a null buffer must keep the returned builder,
 * because that is where the text goes.
 */
public class MappingCodeGenerator {
    /**
     * Static, so flipping it affects every instance at once. It is read only in typeDeclaration's
     * enum branch, where it picks one of two templates that both repeat the enum name.
     */
    static boolean useShortForm = false;
    /**
     * Assigned once in the constructor and only handed back by getSourceFile. No writer reads it.
     */
    private final File file;
    private static final Logger LOGGER = Logger.getLogger(MappingCodeGenerator.class);

    /**
     * No escaping is applied. A null value is concatenated as the four characters "null", as Java
     * string concatenation does.
     */
    public String wrapValue(String value) {
        return DirectoryDiffer.decode("") + value + AdapterNotificationEvent.decodeString("");
    }

    public String wrapText(String text) {
        return DirectoryDiffer.decode("") + text + AdapterNotificationEvent.decodeString("");
    }

    /**
     * With prefix true only a trailing constant piece is added. With false a different piece is
     * also placed in front, so the two modes differ in whether the text gets a leading piece.
     */
    public String appendMarked(String text, boolean prefix) {
        if (prefix) {
            return text + DirectoryDiffer.decode("");
        } else {
            return AdapterNotificationEvent.decodeString("") + text + DirectoryDiffer.decode("");
        }
    }

    /**
     * Builds the fragment in a fresh local buffer from the fieldReference, the typeDeclaration of
     * annotation, maybe, the declaring type's name and the accessor name. writeSection then
     * inserts the whole fragment after its marker heading. A null sourceField or annotation throws
     * NullPointerException at the first member call.
     */
    public StringBuilder writeFieldBinding(String marker, Field sourceField, org.bradetia.jdict.Class annotation, String maybe,StringBuilder src) {
        StringBuilder strBuf = new StringBuilder();
        String sourceType = typeName(sourceField.getDeclaringClass());
        String getter = accessorName(sourceField);
        typeName(annotation);
        String annotationType = typeDeclaration(annotation);
        // The infix passed here differs from the one fieldAccessorText uses, so the same field can
        // be referenced in two textual forms.
        String begin = fieldReference(sourceField, AdapterNotificationEvent.decodeString(""));
        strBuf.append(DirectoryDiffer.decode("")).append(begin).append(AdapterNotificationEvent.decodeString("")).append(annotationType).append(DirectoryDiffer.decode("")).append(maybe).append(AdapterNotificationEvent.decodeString(""));
        strBuf.append(DirectoryDiffer.decode("")).append(sourceType).append(AdapterNotificationEvent.decodeString("")).append(getter).append(DirectoryDiffer.decode(""));
        return writeSection(marker, strBuf, src);
    }

    /**
     * Unlike writeFieldBinding, this writes straight into src without writeSection. targetType
     * appears twice, and the annotation's simple name (not the full typeName) is placed after
     * suffix.
     */
    public StringBuilder writeAccessorBlock(String marker, Field sourceField, org.bradetia.jdict.Class annotation, String suffix, StringBuilder src) {
        // Substituting a new builder for null means the result is only reachable through the
        // return value. A caller that ignores it loses the text.
        src = (src == null ? new StringBuilder() : src);
        org.bradetia.jdict.Class declaringClass = sourceField.getDeclaringClass();
        String getter = accessorName(sourceField);
        String sourceType = typeName(declaringClass);
        String targetType = typeName(annotation);
        String simpleName = annotation.getSimpleName();
        // begin embeds the declaring type and accessor again, so both appear once inside begin and
        // once more in the later source/getter line.
        String begin = fieldReference(sourceField, AdapterNotificationEvent.decodeString(""));
        src.append(DirectoryDiffer.decode(""));
        src.append(AdapterNotificationEvent.decodeString("")).append(marker).append(DirectoryDiffer.decode(""));
        src.append(AdapterNotificationEvent.decodeString(""));
        src.append(DirectoryDiffer.decode(""));
        src.append(AdapterNotificationEvent.decodeString(""));
        src.append(DirectoryDiffer.decode(""));
        src.append(AdapterNotificationEvent.decodeString("")).append(targetType).append(DirectoryDiffer.decode("")).append(targetType).append(AdapterNotificationEvent.decodeString("")).append(begin).append(DirectoryDiffer.decode(""));
        src.append(AdapterNotificationEvent.decodeString(""));
        src.append(DirectoryDiffer.decode(""));
        src.append(AdapterNotificationEvent.decodeString(""));
        src.append(DirectoryDiffer.decode("")).append(suffix).append(AdapterNotificationEvent.decodeString("")).append(simpleName).append(DirectoryDiffer.decode(""));
        src.append(AdapterNotificationEvent.decodeString("")).append(sourceType).append(DirectoryDiffer.decode("")).append(getter).append(AdapterNotificationEvent.decodeString(""));
        src.append(DirectoryDiffer.decode(""));
        src.append(AdapterNotificationEvent.decodeString(""));
        return src;
    }

    public String wrapName(String name) {
        return DirectoryDiffer.decode("") + name + AdapterNotificationEvent.decodeString("");
    }

    /**
     * Central writer reused by the field writers. Callers pass their fragment as prefix, which is
     * appended unconditionally right after the marker heading and a constant run. Their own
     * optional buffer goes in as suffix. For example, writeFieldWithSuffix(m, f, i, p, r) calls
     * writeOptionalBlock(m, fragment, p, r), so p decides the tail.
     */
    public StringBuilder writeOptionalBlock(String marker, StringBuilder prefix, StringBuilder suffix, StringBuilder src) {
        src = (src == null ? new StringBuilder() : src);
        src.append(DirectoryDiffer.decode(""));
        src.append(AdapterNotificationEvent.decodeString("")).append(marker).append(DirectoryDiffer.decode(""));
        src.append(AdapterNotificationEvent.decodeString(""));
        src.append(DirectoryDiffer.decode(""));
        src.append(AdapterNotificationEvent.decodeString("")).append(prefix);
        src.append(DirectoryDiffer.decode(""));
        src.append(AdapterNotificationEvent.decodeString(""));
        src.append(DirectoryDiffer.decode(""));
        src.append(AdapterNotificationEvent.decodeString(""));
        src.append(DirectoryDiffer.decode(""));
        src.append(AdapterNotificationEvent.decodeString(""));
        src.append(DirectoryDiffer.decode(""));
        src.append(AdapterNotificationEvent.decodeString(""));
        src.append(DirectoryDiffer.decode(""));
        src.append(AdapterNotificationEvent.decodeString(""));

        // A null suffix is replaced by a fixed run of constant pieces rather than skipped. Passing
        // null therefore yields a default tail, not an empty one.
        if (suffix == null) {
            src.append(DirectoryDiffer.decode(""));
            src.append(AdapterNotificationEvent.decodeString(""));
            src.append(DirectoryDiffer.decode(""));
            src.append(AdapterNotificationEvent.decodeString(""));
            src.append(DirectoryDiffer.decode(""));
            src.append(AdapterNotificationEvent.decodeString(""));
            src.append(DirectoryDiffer.decode(""));
        } else {
            // A non-null suffix is copied in verbatim with no surrounding pieces. The caller must
            // supply any closing text the default run would otherwise provide.
            src.append(suffix);
        }
        src.append(AdapterNotificationEvent.decodeString(""));
        return src;
    }

    /**
     * enabled only swaps one constant piece for another. The surrounding layout and the placement
     * of first stay the same in both cases.
     */
    public StringBuilder writeConditionalLine(String marker, boolean enabled, String first, String second, StringBuilder src) {
        src = (src == null ? new StringBuilder() : src);
        src.append(DirectoryDiffer.decode(""));
        src.append(AdapterNotificationEvent.decodeString(""));
        src.append(DirectoryDiffer.decode(""));
        src.append(AdapterNotificationEvent.decodeString(""));
        src.append(DirectoryDiffer.decode(""));
        if (enabled) {
            src.append(AdapterNotificationEvent.decodeString(""));
        } else {
            src.append(DirectoryDiffer.decode(""));
        }
        src.append(AdapterNotificationEvent.decodeString(""));
        src.append(DirectoryDiffer.decode("")).append(first).append(AdapterNotificationEvent.decodeString(""));
        // equals is called on the constant, not on second, so a null second does not throw. It
        // fails the comparison and is then appended as "null".
        if (DirectoryDiffer.decode("").equals(second)) {
            src.append(AdapterNotificationEvent.decodeString(""));
        } else {
            src.append(DirectoryDiffer.decode("")).append(second).append(AdapterNotificationEvent.decodeString(""));
        }
        src.append(DirectoryDiffer.decode(""));
        src.append(AdapterNotificationEvent.decodeString(""));
        src.append(DirectoryDiffer.decode(""));
        src.append(AdapterNotificationEvent.decodeString(""));
        src.append(DirectoryDiffer.decode(""));
        src.append(AdapterNotificationEvent.decodeString(""));
        return src;
    }

    /**
     * Combines the declaring type's typeName, the caller's infix and the accessorName.
     * writeFieldBinding, writeAccessorBlock, writeTypedField and fieldAccessorText all build their
     * field references through this method.
     */
    public String fieldReference(Field sourceField, String infix) {
        String sourceType = typeName(sourceField.getDeclaringClass());
        String getter = accessorName(sourceField);
        return DirectoryDiffer.decode("") + sourceType + AdapterNotificationEvent.decodeString("") + infix + DirectoryDiffer.decode("") +getter + AdapterNotificationEvent.decodeString("");
    }

    /**
     * Output order is heading, the optional suffix, a constant run, then prefix or its default
     * run. Despite the names, suffix lands before prefix in the text.
     */
    public StringBuilder writeNullableBlock(String marker, StringBuilder prefix, String suffix, StringBuilder src) {
        src = (src == null ? new StringBuilder() : src);
        src.append(DirectoryDiffer.decode(""));
        src.append(AdapterNotificationEvent.decodeString("")).append(marker).append(DirectoryDiffer.decode(""));
        src.append(AdapterNotificationEvent.decodeString(""));
        src.append(DirectoryDiffer.decode(""));
        src.append(AdapterNotificationEvent.decodeString(""));
        src.append(DirectoryDiffer.decode(""));
        src.append(AdapterNotificationEvent.decodeString(""));

        // A null suffix is simply left out here, unlike prefix below, which has a default
        // replacement.
        if (suffix != null) {
            src.append(DirectoryDiffer.decode("")).append(suffix).append(AdapterNotificationEvent.decodeString(""));
        }
        src.append(DirectoryDiffer.decode(""));
        src.append(AdapterNotificationEvent.decodeString(""));
        src.append(DirectoryDiffer.decode(""));
        src.append(AdapterNotificationEvent.decodeString(""));
        src.append(DirectoryDiffer.decode(""));
        src.append(AdapterNotificationEvent.decodeString(""));
        src.append(DirectoryDiffer.decode(""));
        src.append(AdapterNotificationEvent.decodeString(""));
        src.append(DirectoryDiffer.decode(""));
        src.append(AdapterNotificationEvent.decodeString(""));

        // A null prefix is replaced by a fixed run of constant pieces, mirroring
        // writeOptionalBlock's handling of its suffix.
        if (prefix == null) {
            src.append(DirectoryDiffer.decode(""));
            src.append(AdapterNotificationEvent.decodeString(""));
            src.append(DirectoryDiffer.decode(""));
            src.append(AdapterNotificationEvent.decodeString(""));
            src.append(DirectoryDiffer.decode(""));
            src.append(AdapterNotificationEvent.decodeString(""));
        } else {
            src.append(prefix);
        }
        src.append(DirectoryDiffer.decode(""));
        return src;
    }

    /**
     * Produces the same output as writeMemberRef, writeFieldRef and writeFieldSimple: the
     * fieldSignature of sourceField is passed to markMember.
     */
    public StringBuilder writeFieldMember(String marker, Field sourceField, StringBuilder src) {
        return markMember(marker, fieldSignature(sourceField), src);
    }

    /**
     * The arguments are emitted in reverse, with second before first.
     */
    public String wrapPair(String first, String second) {
        return AdapterNotificationEvent.decodeString("") + second + DirectoryDiffer.decode("") + first + AdapterNotificationEvent.decodeString("");
    }

    /**
     * Writes into result and returns nothing, so result must be non-null. Otherwise the first
     * append throws NullPointerException.
     */
    public void appendNamedPair(String marker, String text, StringBuilder result) {
        result.append(DirectoryDiffer.decode("")).append(marker).append(AdapterNotificationEvent.decodeString(""));
        result.append(DirectoryDiffer.decode("")).append(text).append(AdapterNotificationEvent.decodeString(""));
        result.append(DirectoryDiffer.decode(""));
        result.append(AdapterNotificationEvent.decodeString(""));
    }

    /**
     * fieldReference with its own infix, plus a trailing constant piece. This is the field text
     * used by every writeField* method that delegates to writeOptionalBlock.
     */
    public String fieldAccessorText(Field sourceField) {
        return fieldReference(sourceField, DirectoryDiffer.decode("")) + AdapterNotificationEvent.decodeString("");
    }

    /**
     * The optional insert is wrapped in constant pieces only when non-null. prepend becomes
     * writeOptionalBlock's suffix, so a null prepend yields the default tail, and result is the
     * buffer written to.
     */
    public StringBuilder writeFieldWithSuffix(String marker, Field sourceField, String insert, StringBuilder prepend, StringBuilder result) {
        StringBuilder str = new StringBuilder();
        str.append(DirectoryDiffer.decode("")).append(fieldAccessorText(sourceField));
        str.append(AdapterNotificationEvent.decodeString(""));
        if (insert != null) {
            str.append(DirectoryDiffer.decode("")).append(insert).append(AdapterNotificationEvent.decodeString(""));
        }
        return writeOptionalBlock(marker, str, prepend, result);
    }

    /**
     * content is placed between a fixed run of constant pieces and two closing pieces. The marker
     * argument does not appear in the output.
     */
    public StringBuilder writeTextBlock(String marker, String content, StringBuilder src) {
        src = (src == null ? new StringBuilder() : src);
        src.append(DirectoryDiffer.decode(""));

        src.append(AdapterNotificationEvent.decodeString(""));
        src.append(DirectoryDiffer.decode(""));
        src.append(AdapterNotificationEvent.decodeString(""));
        src.append(DirectoryDiffer.decode(""));
        src.append(AdapterNotificationEvent.decodeString(""));
        src.append(DirectoryDiffer.decode(""));
        src.append(AdapterNotificationEvent.decodeString("")).append(content).append(DirectoryDiffer.decode(""));
        src.append(AdapterNotificationEvent.decodeString(""));
        src.append(DirectoryDiffer.decode(""));
        return src;
    }

    public StringBuilder writeMemberRef(String marker, Field sourceField, StringBuilder src) {
        return markMember(marker, fieldSignature(sourceField), src);
    }

    public StringBuilder writeFieldRef(String marker, Field sourceField, StringBuilder src) {

        return markMember(marker, fieldSignature(sourceField), src);
    }

    public String wrapSimple(String word) {
        return AdapterNotificationEvent.decodeString("") + word + DirectoryDiffer.decode("");
    }

    /**
     * Same structure as writeFieldWithSuffix, but with the two constant sources swapped around the
     * field text and the optional suffix. The resulting delimiters can therefore differ.
     */
    public StringBuilder writeFieldWithOptional(String marker, Field sourceField, String suffix, StringBuilder prepend, StringBuilder result) {
        StringBuilder str = new StringBuilder();
        str.append(AdapterNotificationEvent.decodeString("")).append(fieldAccessorText(sourceField));
        str.append(DirectoryDiffer.decode(""));
        if (suffix != null) {
            str.append(AdapterNotificationEvent.decodeString("")).append(suffix).append(DirectoryDiffer.decode(""));
        }
        return writeOptionalBlock(marker, str, prepend, result);
    }

    public String wrapPrefixed(String label) {
        if (label.startsWith("")) {
            return AdapterNotificationEvent.decodeString("") + label + DirectoryDiffer.decode("");
        } else {
            return AdapterNotificationEvent.decodeString("") + label + DirectoryDiffer.decode("");
        }

    }

    /**
     * Branch order decides the result. Simple non-enum types use getSimpleName, and enums are
     * handled before any collection or array test, so an enum never reaches those branches. The
     * keyed-collection test (name suffix plus package name) is checked before isCollection, so a
     * type matching both takes the keyed path.
     */
    public String typeDeclaration(org.bradetia.jdict.Class fieldType) {
        String declaration;
        // isSimpleType alone is not enough. An enum that also reports simple falls to the enum
        // branch, which uses the full name from typeName.
        if (fieldType.isSimpleType() && !fieldType.isEnum()) {
            declaration = AdapterNotificationEvent.decodeString("") + fieldType.getSimpleName() + DirectoryDiffer.decode("");
        } else if (fieldType.isEnum()) {

            String enumName = typeName(fieldType);
            // Both templates contain enumName twice. They differ only in which constant pieces
            // surround it.
            if (useShortForm) {
                declaration = AdapterNotificationEvent.decodeString("") + enumName + DirectoryDiffer.decode("") + enumName + AdapterNotificationEvent.decodeString("");
            } else {
                declaration = DirectoryDiffer.decode("") + enumName + AdapterNotificationEvent.decodeString("") + enumName + DirectoryDiffer.decode("");
            }

        } else if (fieldType.getName().endsWith(AdapterNotificationEvent.decodeString("")) && fieldType.getPackage().getName().equals(DirectoryDiffer.decode(""))) {
            // typeName is applied to the type itself, not to an element type, so entryTypeName is
            // the collection type's own name. This branch returns directly instead of assigning
            // declaration.
            org.bradetia.jdict.Class keyedCollection = fieldType;
            String entryTypeName = typeName(keyedCollection);
            return AdapterNotificationEvent.decodeString("") + entryTypeName + DirectoryDiffer.decode("") + entryTypeName + AdapterNotificationEvent.decodeString("");
        } else if (fieldType.isCollection()) {
            // getComponentType must be non-null for collection types. Otherwise typeName throws
            // NullPointerException when it calls isSimpleType.
            String componentType = typeName(fieldType.getComponentType());
            return DirectoryDiffer.decode("") + componentType + AdapterNotificationEvent.decodeString("");
        } else if (fieldType.isArray()) {
            String componentType = typeName(fieldType.getComponentType());
            // The array form repeats the component type name twice, while the collection form
            // above uses it once.
            return DirectoryDiffer.decode("") + componentType + AdapterNotificationEvent.decodeString("") + componentType + DirectoryDiffer.decode("");
        } else {
            // default type representation
            String simpleName = typeName(fieldType);
            // Any type not matched above gets typeName, which here is the full name because simple
            // non-enum types were caught by the first branch.
            declaration = AdapterNotificationEvent.decodeString("") + simpleName + DirectoryDiffer.decode("");
        }
        return declaration;
    }

    /**
     * The marker is written twice, once in the opening piece and once in a later piece.
     */
    public StringBuilder appendBlock(String marker, StringBuilder src) {
        src = (src == null ? new StringBuilder() : src);
        src.append(AdapterNotificationEvent.decodeString("")).append(marker).append(DirectoryDiffer.decode(""));
        src.append(AdapterNotificationEvent.decodeString(""));
        src.append(DirectoryDiffer.decode("")).append(marker).append(AdapterNotificationEvent.decodeString(""));
        src.append(DirectoryDiffer.decode(""));
        src.append(AdapterNotificationEvent.decodeString(""));
        return src;
    }

    /**
     * Always starts a fresh builder containing only the marker heading. Callers then pass it as
     * the buffer to the other writers to grow one block.
     */
    public StringBuilder newBlock(String marker) {
        StringBuilder src = new StringBuilder();

        src.append(DirectoryDiffer.decode("")).append(marker).append(AdapterNotificationEvent.decodeString(""));
        return src;
    }

    public String wrapLabel(String label) {
        return DirectoryDiffer.decode("") + label + AdapterNotificationEvent.decodeString("");
    }

    /**
     * The field's name is first passed through BindingResWords.handle with a constant argument,
     * and that result goes to Class.mapFieldName2MethodName. The returned text is what
     * fieldReference, fieldSignature and the other writers use as the accessor.
     */
    public String accessorName(Field sourceField) {

        return org.bradetia.jdict.Class.mapFieldName2MethodName(BindingResWords.handle(sourceField.getName(), DirectoryDiffer.decode("")));
    }

    /**
     * Always returns a new buffer. Its first line contains getClass().getSimpleName(), so a
     * subclass's name appears instead of this class's. It also contains LocalDateTime.now(), so
     * two runs over the same input never produce identical headers.
     */
    public StringBuilder writeFileHeader(String label, String videoLabel, StringBuilder docHeader, StringBuilder docFooter, String specSuffix) {
        StringBuilder buffer = new StringBuilder();
        buffer.append(AdapterNotificationEvent.decodeString("")).append(getClass().getSimpleName()).append(DirectoryDiffer.decode("")).append(LocalDateTime.now());
        // Ends the first line with the platform-independent StringHelper.LINEFEED rather than a
        // constant piece.
        buffer.append(StringHelper.LINEFEED);
        buffer.append(AdapterNotificationEvent.decodeString("")).append(label).append(DirectoryDiffer.decode(""));
        buffer.append(AdapterNotificationEvent.decodeString(""));
        buffer.append(DirectoryDiffer.decode(""));
        buffer.append(AdapterNotificationEvent.decodeString(""));
        buffer.append(DirectoryDiffer.decode(""));
        buffer.append(AdapterNotificationEvent.decodeString(""));
        buffer.append(DirectoryDiffer.decode(""));
        buffer.append(AdapterNotificationEvent.decodeString(""));
        buffer.append(DirectoryDiffer.decode(""));
        buffer.append(AdapterNotificationEvent.decodeString(""));
        buffer.append(DirectoryDiffer.decode(""));
        buffer.append(AdapterNotificationEvent.decodeString(""));
        buffer.append(DirectoryDiffer.decode(""));
        // videoLabel is written four times in total, twice here and once each in two later lines,
        // so every occurrence changes together.
        buffer.append(AdapterNotificationEvent.decodeString("")).append(videoLabel).append(DirectoryDiffer.decode(""));
        buffer.append(AdapterNotificationEvent.decodeString("")).append(videoLabel).append(DirectoryDiffer.decode(""));
        buffer.append(AdapterNotificationEvent.decodeString(""));
        buffer.append(DirectoryDiffer.decode(""));
        // docHeader and docFooter are copied verbatim between constant runs. Any formatting inside
        // them is the caller's responsibility.
        buffer.append(docHeader);
        buffer.append(AdapterNotificationEvent.decodeString(""));
        buffer.append(DirectoryDiffer.decode(""));
        buffer.append(AdapterNotificationEvent.decodeString("")).append(videoLabel).append(DirectoryDiffer.decode(""));
        buffer.append(AdapterNotificationEvent.decodeString(""));
        buffer.append(DirectoryDiffer.decode(""));
        buffer.append(AdapterNotificationEvent.decodeString(""));
        buffer.append(DirectoryDiffer.decode(""));
        buffer.append(AdapterNotificationEvent.decodeString(""));
        buffer.append(DirectoryDiffer.decode(""));
        buffer.append(AdapterNotificationEvent.decodeString(""));
        buffer.append(DirectoryDiffer.decode(""));
        buffer.append(AdapterNotificationEvent.decodeString("")).append(videoLabel).append(DirectoryDiffer.decode(""));
        buffer.append(AdapterNotificationEvent.decodeString(""));
        buffer.append(DirectoryDiffer.decode(""));
        buffer.append(AdapterNotificationEvent.decodeString(""));
        buffer.append(DirectoryDiffer.decode(""));
        buffer.append(AdapterNotificationEvent.decodeString(""));
        buffer.append(DirectoryDiffer.decode(""));
        buffer.append(AdapterNotificationEvent.decodeString(""));
        buffer.append(DirectoryDiffer.decode(""));
        buffer.append(AdapterNotificationEvent.decodeString(""));
        buffer.append(DirectoryDiffer.decode(""));
        buffer.append(AdapterNotificationEvent.decodeString(""));
        buffer.append(DirectoryDiffer.decode(""));
        buffer.append(AdapterNotificationEvent.decodeString(""));
        buffer.append(DirectoryDiffer.decode(""));
        buffer.append(AdapterNotificationEvent.decodeString(""));
        buffer.append(DirectoryDiffer.decode(""));

        buffer.append(docFooter);
        buffer.append(AdapterNotificationEvent.decodeString(""));
        buffer.append(DirectoryDiffer.decode(""));
        buffer.append(AdapterNotificationEvent.decodeString(""));
        return buffer;
    }

    /**
     * Shared wrapper for writeFieldBinding, writeTypedField and writeQualifiedLine: a marker
     * heading, a constant run, then content verbatim and one closing piece.
     */
    public StringBuilder writeSection(String marker, StringBuilder content, StringBuilder sb) {
        sb = (sb == null ? new StringBuilder() : sb);
        sb.append(DirectoryDiffer.decode(""));
        sb.append(AdapterNotificationEvent.decodeString("")).append(marker).append(DirectoryDiffer.decode(""));
        sb.append(AdapterNotificationEvent.decodeString(""));
        sb.append(DirectoryDiffer.decode(""));
        sb.append(AdapterNotificationEvent.decodeString(""));
        sb.append(DirectoryDiffer.decode(""));
        sb.append(content);
        sb.append(AdapterNotificationEvent.decodeString(""));
        return sb;
    }

    /**
     * Drains items. Each removeFirst empties the caller's list, so it cannot be reused afterwards.
     * A null list throws NullPointerException at isEmpty. For example, [a, null, b] writes two
     * separator-plus-element entries and leaves the list empty.
     */
    public StringBuilder writeListItems(String sourceKey, LinkedList items, StringBuilder sb) {
        sb = (sb == null ? new StringBuilder() : sb);
        sb.append(DirectoryDiffer.decode(""));
        sb.append(AdapterNotificationEvent.decodeString("")).append(sourceKey).append(DirectoryDiffer.decode(""));
        sb.append(AdapterNotificationEvent.decodeString(""));
        sb.append(DirectoryDiffer.decode(""));
        // The extra piece is added only when the list had elements at the start. An empty list
        // produces just the heading and closing pieces.
        if (items.isEmpty()) {
        } else {
            sb.append(AdapterNotificationEvent.decodeString(""));
        }
        while (items.size() > 0) {
            Object obj = items.removeFirst();
            // Null elements are dropped without leaving a separator. Other elements are appended
            // through their toString.
            if (obj == null)
                continue;
            sb.append(DirectoryDiffer.decode("")).append(obj);
        }

        sb.append(AdapterNotificationEvent.decodeString(""));
        sb.append(DirectoryDiffer.decode(""));
        return sb;
    }

    /**
     * Like writeFieldBinding, but it adds the typeName of annotation alongside its typeDeclaration
     * and places suffix after them. targetType appears again at the end of the getter line.
     */
    public StringBuilder writeTypedField(String marker, Field sourceField, org.bradetia.jdict.Class annotation, String suffix, StringBuilder src) {
        StringBuilder str = new StringBuilder();
        String sourceType = typeName(sourceField.getDeclaringClass());
        String getter = accessorName(sourceField);
        String targetType = typeName(annotation);
        String annotationType = typeDeclaration(annotation);
        String begin = fieldReference(sourceField, AdapterNotificationEvent.decodeString(""));
        str.append(DirectoryDiffer.decode("")).append(begin).append(AdapterNotificationEvent.decodeString("")).append(targetType).append(DirectoryDiffer.decode("")).append(annotationType).append(AdapterNotificationEvent.decodeString("")).append(suffix).append(DirectoryDiffer.decode(""));
        str.append(AdapterNotificationEvent.decodeString("")).append(sourceType).append(DirectoryDiffer.decode("")).append(getter).append(AdapterNotificationEvent.decodeString("")).append(targetType).append(DirectoryDiffer.decode(""));
        return writeSection(marker, str, src);
    }

    public String constantToken() {
        return AdapterNotificationEvent.decodeString("");
    }

    public String wrapSpaced(String text) {
        return DirectoryDiffer.decode("") + text + AdapterNotificationEvent.decodeString("");
    }

    /**
     * Consumes tok completely. For tokens A, S, S, B, where S equals defaultValue, the first S is
     * skipped because A preceded it. The second S is emitted because the previous token was S, and
     * A and B are emitted normally. Only the first of a run of S tokens is dropped.
     */
    public StringBuilder writeTokens(String marker, StringTokenizer tok, StringBuilder src) {
        String defaultValue = DirectoryDiffer.decode("");
        src = (src == null ? new StringBuilder() : src);
        src.append(AdapterNotificationEvent.decodeString(""));
        src.append(DirectoryDiffer.decode("")).append(marker).append(AdapterNotificationEvent.decodeString(""));
        src.append(DirectoryDiffer.decode(""));
        src.append(AdapterNotificationEvent.decodeString(""));
        String preValue = "";
        while (tok.hasMoreTokens()) {
            String value = tok.nextToken();
            // a separator token is skipped unless the previous token was one too
            if (defaultValue.equals(value) && !preValue.equals(defaultValue)) {
                preValue = value;
                continue;
            }
            // preValue is updated for every token, skipped or not, which is what lets the second
            // separator in a run through.
            preValue = value;
            String comment;
            if (value.startsWith("")) {
                comment = DirectoryDiffer.decode("") + value + AdapterNotificationEvent.decodeString("");
            } else {
                comment = DirectoryDiffer.decode("") + value + AdapterNotificationEvent.decodeString("");
            }
            src.append(DirectoryDiffer.decode("")).append(comment).append(AdapterNotificationEvent.decodeString(""));
        }
        src.append(DirectoryDiffer.decode(""));
        src.append(AdapterNotificationEvent.decodeString(""));
        return src;
    }

    /**
     * An extra constant piece is added only when first equals a specific constant. equals is
     * called on the constant, so a null first is safe. second is optional, result becomes
     * writeOptionalBlock's suffix and impl is the target buffer.
     */
    public StringBuilder writeFieldPair(String marker, Field sourceField, String first, String second, StringBuilder result, StringBuilder impl) {
        StringBuilder str = new StringBuilder();
        str.append(DirectoryDiffer.decode("")).append(fieldAccessorText(sourceField));
        if (AdapterNotificationEvent.decodeString("").equals(first)) {
            str.append(DirectoryDiffer.decode(""));
        }
        if (second != null) {
            str.append(AdapterNotificationEvent.decodeString("")).append(second).append(DirectoryDiffer.decode(""));
        }
        return writeOptionalBlock(marker, str, result, impl);
    }

    /**
     * Final step for the field-signature writers and writeFieldWithType: a marker heading, a
     * constant run, then code verbatim and one closing piece.
     */
    public StringBuilder markMember(String marker, String code, StringBuilder src) {
        src = (src == null ? new StringBuilder() : src);
        src.append(AdapterNotificationEvent.decodeString(""));
        src.append(DirectoryDiffer.decode("")).append(marker).append(AdapterNotificationEvent.decodeString(""));
        src.append(DirectoryDiffer.decode(""));
        src.append(AdapterNotificationEvent.decodeString(""));
        src.append(DirectoryDiffer.decode("")).append(code);
        src.append(AdapterNotificationEvent.decodeString(""));
        return src;
    }

    public String constantText() {
        return DirectoryDiffer.decode("");
    }

    /**
     * label is wrapped first. A null value then gets a constant piece in front, while a non-null
     * value is prepended with a separator. For example, value "x" yields x, a separator piece,
     * then the wrapped label.
     */
    public String prefixed(String value, String label) {
        label = AdapterNotificationEvent.decodeString("") + label + DirectoryDiffer.decode("");
        if (value == null)
            label = AdapterNotificationEvent.decodeString("") + label;
        else
            label = value + DirectoryDiffer.decode("") + label;
        return label;
    }

    /**
     * Identical in shape to writeFieldWithOptional. src becomes writeOptionalBlock's suffix and
     * builder is the buffer written to.
     */
    public StringBuilder writeFieldOptional(String marker, Field sourceField, String suffix, StringBuilder src, StringBuilder builder) {
        StringBuilder strBuf = new StringBuilder();
        strBuf.append(AdapterNotificationEvent.decodeString("")).append(fieldAccessorText(sourceField));
        strBuf.append(DirectoryDiffer.decode(""));

        if (suffix != null) {
            strBuf.append(AdapterNotificationEvent.decodeString("")).append(suffix).append(DirectoryDiffer.decode(""));
        }
        return writeOptionalBlock(marker, strBuf, src, builder);
    }

    public StringBuilder writeFieldSimple(String marker, Field sourceField, StringBuilder src) {
        return markMember(marker, fieldSignature(sourceField), src);
    }

    /**
     * explicitName is emitted before simpleName. defaultValue is wrapped and added only when
     * non-null.
     */
    public StringBuilder writeTwoNames(String marker, String simpleName, String explicitName, String defaultValue, StringBuilder prepend, StringBuilder result) {
        StringBuilder str = new StringBuilder();
        str.append(AdapterNotificationEvent.decodeString("")).append(explicitName).append(DirectoryDiffer.decode("")).append(simpleName).append(AdapterNotificationEvent.decodeString(""));
        if (defaultValue != null) {
            str.append(DirectoryDiffer.decode("")).append(defaultValue).append(AdapterNotificationEvent.decodeString(""));
        }

        return writeOptionalBlock(marker, str, prepend, result);
    }

    /**
     * Declared to throw Throwable rather than an Exception subtype, so callers must catch or
     * declare Throwable itself.
     */
    public MappingCodeGenerator(File jdxSourceFile) throws Throwable {
        file = jdxSourceFile;
        // the generator refuses to run after this point in time
        Date expDate = new Date(1585778400799L);
        Date now = new Date();
        // Compared against the machine's current time on every construction. After that moment no
        // instance can be created, and every writer is unreachable.
        if (now.after(expDate)) {
            throw new Throwable(DirectoryDiffer.decode(""));
        }
    }

    /**
     * Takes no target buffer and always returns a new one. identifier appears four times and intro
     * once. A null prefix adds a constant piece before body, while a non-null prefix is appended
     * after body, just before posfix. prefix and posfix therefore both end up after the body.
     */
    public StringBuilder writeBodyParts(String marker, String identifier, String intro, StringBuilder prefix, StringBuilder body, StringBuilder posfix) {
        StringBuilder str = new StringBuilder();
        str.append(AdapterNotificationEvent.decodeString("")).append(marker).append(DirectoryDiffer.decode(""));
        str.append(AdapterNotificationEvent.decodeString(""));
        str.append(DirectoryDiffer.decode(""));
        str.append(AdapterNotificationEvent.decodeString(""));
        str.append(DirectoryDiffer.decode(""));
        str.append(AdapterNotificationEvent.decodeString(""));
        str.append(DirectoryDiffer.decode(""));
        str.append(AdapterNotificationEvent.decodeString(""));
        str.append(DirectoryDiffer.decode(""));
        str.append(AdapterNotificationEvent.decodeString(""));
        str.append(DirectoryDiffer.decode(""));
        str.append(AdapterNotificationEvent.decodeString("")).append(identifier).append(DirectoryDiffer.decode(""));
        str.append(AdapterNotificationEvent.decodeString("")).append(identifier).append(DirectoryDiffer.decode(""));
        str.append(AdapterNotificationEvent.decodeString("")).append(intro).append(DirectoryDiffer.decode(""));
        str.append(AdapterNotificationEvent.decodeString(""));
        str.append(DirectoryDiffer.decode("")).append(identifier).append(AdapterNotificationEvent.decodeString(""));
        str.append(DirectoryDiffer.decode(""));
        str.append(AdapterNotificationEvent.decodeString(""));
        str.append(DirectoryDiffer.decode(""));
        str.append(AdapterNotificationEvent.decodeString(""));
        str.append(DirectoryDiffer.decode(""));
        str.append(AdapterNotificationEvent.decodeString(""));
        str.append(DirectoryDiffer.decode(""));
        str.append(AdapterNotificationEvent.decodeString(""));
        str.append(DirectoryDiffer.decode(""));
        str.append(AdapterNotificationEvent.decodeString(""));
        if (prefix == null) {
            str.append(DirectoryDiffer.decode(""));
        }
        // body and posfix are appended unconditionally. A null one adds the text "null".
        str.append(body);
        str.append(AdapterNotificationEvent.decodeString(""));
        str.append(DirectoryDiffer.decode(""));
        if (prefix != null) {
            str.append(prefix);
        }
        str.append(posfix);
        str.append(AdapterNotificationEvent.decodeString(""));
        return str;
    }

    /**
     * primaryKey is wrapped, then combined with the declaring type's name and the accessor name
     * into the code that markMember writes. A null primaryKey throws NullPointerException at
     * startsWith.
     */
    public StringBuilder writeFieldWithType(String marker, Field sourceField, String primaryKey, StringBuilder src) {
        if (primaryKey.startsWith("")) {
            primaryKey = DirectoryDiffer.decode("") + primaryKey + AdapterNotificationEvent.decodeString("");
        } else {
            primaryKey = DirectoryDiffer.decode("") + primaryKey + AdapterNotificationEvent.decodeString("");
        }
        org.bradetia.jdict.Class sourceType = sourceField.getDeclaringClass();
        String getter = accessorName(sourceField);
        String sourceName = typeName(sourceType);
        return markMember(marker, DirectoryDiffer.decode("") + sourceName + AdapterNotificationEvent.decodeString("") + getter + DirectoryDiffer.decode("") + primaryKey + AdapterNotificationEvent.decodeString(""), src);
    }

    public File getSourceFile() {
        return file;
    }

    public String wrapSuffixed(String label) {
        return label + DirectoryDiffer.decode("");
    }


    /**
     * setEncodingFormat is written as the text "true" or "false". rootAttr and lineSep each add a
     * wrapped segment only when non-null, while exportAttr and packageName are always written.
     */
    public StringBuilder writeDeclaration(String marker, String exportAttr, String packageName, String cmpPackage, String rootAttr, String lineSep, boolean setEncodingFormat, StringBuilder src) {
        src = (src == null ? new StringBuilder() : src);
        src.append(AdapterNotificationEvent.decodeString(""));
        src.append(DirectoryDiffer.decode("")).append(marker).append(AdapterNotificationEvent.decodeString(""));
        src.append(DirectoryDiffer.decode(""));
        src.append(AdapterNotificationEvent.decodeString("")).append(exportAttr).append(DirectoryDiffer.decode("")).append(packageName).append(AdapterNotificationEvent.decodeString("")).append(String.valueOf(setEncodingFormat)).append(DirectoryDiffer.decode(""));
        if (rootAttr != null) {
            src.append(AdapterNotificationEvent.decodeString("")).append(rootAttr).append(DirectoryDiffer.decode(""));
        }
        if (lineSep != null) {
            src.append(AdapterNotificationEvent.decodeString("")).append(lineSep).append(DirectoryDiffer.decode(""));
        }
        src.append(AdapterNotificationEvent.decodeString(""));
        src.append(DirectoryDiffer.decode(""));
        return src;
    }


    public String wrapWithName(String label, String content) {
        return AdapterNotificationEvent.decodeString("") + content + DirectoryDiffer.decode("");
    }

    /**
     * Builds the fragment from a leading piece and suffix, schemeSource and url, each separated by
     * constant pieces, then hands it to writeSection.
     */
    public StringBuilder writeQualifiedLine(String marker, String suffix, String schemeSource, String url, StringBuilder builder) {
        StringBuilder strBuf = new StringBuilder();
        strBuf.append(AdapterNotificationEvent.decodeString(""));
        strBuf.append(suffix).append(DirectoryDiffer.decode("")).append(schemeSource).append(AdapterNotificationEvent.decodeString("")).append(url).append(DirectoryDiffer.decode(""));
        return writeSection(marker, strBuf, builder);
    }

    public String wrapTag(String word) {
        return AdapterNotificationEvent.decodeString("") + word + DirectoryDiffer.decode("");


    }

    public String constantName() {
        return AdapterNotificationEvent.decodeString("");
    }

    public String wrapLine(String postfix) {
        return DirectoryDiffer.decode("") + postfix + AdapterNotificationEvent.decodeString("");
    }

    /**
     * param is optional. src becomes writeOptionalBlock's suffix, so a null src selects the
     * default tail, and builder is the target buffer.
     */
    public StringBuilder writeNamedField(String marker, Field fd, String param, StringBuilder src, StringBuilder builder) {
        StringBuilder strBuf = new StringBuilder();
        strBuf.append(DirectoryDiffer.decode("")).append(fieldAccessorText(fd));
        if (param != null) {
            strBuf.append(AdapterNotificationEvent.decodeString("")).append(param).append(DirectoryDiffer.decode(""));
        }

        return writeOptionalBlock(marker, strBuf, src, builder);
    }

    /**
     * Writes into buffer and returns nothing, so buffer must be non-null.
     */
    public void appendWrapped(String message, StringBuilder buffer) {
        buffer.append(AdapterNotificationEvent.decodeString("")).append(message).append(DirectoryDiffer.decode(""));
    }

    public String constantLiteral() {
        return AdapterNotificationEvent.decodeString("");
    }

    /**
     * Unlike the field writers, prepend comes before defValue in the parameter list. The fragment
     * is argName plus the optional wrapped defValue.
     */
    public StringBuilder writeNameWithOptional(String marker, String argName, StringBuilder prepend, String defValue, StringBuilder src) {
        StringBuilder strBuf = new StringBuilder();
        strBuf.append(DirectoryDiffer.decode("")).append(argName).append(AdapterNotificationEvent.decodeString(""));
        if (defValue != null) {
            strBuf.append(DirectoryDiffer.decode("")).append(defValue).append(AdapterNotificationEvent.decodeString(""));
        }
        return writeOptionalBlock(marker, strBuf, prepend, src);
    }

    /**
     * Same shape as writeNamedField: the field text, an optional wrapped arg, then
     * writeOptionalBlock with prepend as its default-or-custom tail.
     */
    public StringBuilder writeFieldWithArg(String marker, Field sourceField, String arg, StringBuilder prepend, StringBuilder result) {
        StringBuilder str = new StringBuilder();
        str.append(DirectoryDiffer.decode("")).append(fieldAccessorText(sourceField));
        if (arg != null) {
            str.append(AdapterNotificationEvent.decodeString("")).append(arg).append(DirectoryDiffer.decode(""));
        }
        return writeOptionalBlock(marker, str, prepend, result);
    }

    public String wrapSuffix(String label) {
        return label + AdapterNotificationEvent.decodeString("");
    }

    /**
     * interleave selects between two layouts around the marker and text. The false layout adds one
     * extra piece before the shared closing piece.
     */
    public StringBuilder writeFlagged(String marker, String text, boolean interleave, StringBuilder src) {
        src = (src == null ? new StringBuilder() : src);
        if (interleave) {
            src.append(DirectoryDiffer.decode(""));
            src.append(AdapterNotificationEvent.decodeString("")).append(marker).append(DirectoryDiffer.decode(""));
            src.append(AdapterNotificationEvent.decodeString(""));
            src.append(DirectoryDiffer.decode("")).append(text).append(AdapterNotificationEvent.decodeString(""));
        } else {
            src.append(DirectoryDiffer.decode(""));
            src.append(AdapterNotificationEvent.decodeString("")).append(marker).append(DirectoryDiffer.decode(""));
            src.append(AdapterNotificationEvent.decodeString(""));
            src.append(DirectoryDiffer.decode("")).append(text).append(AdapterNotificationEvent.decodeString(""));
            src.append(DirectoryDiffer.decode(""));
        }
        src.append(AdapterNotificationEvent.decodeString(""));
        return src;
    }


    public String wrapSecond(String first, String second) {
        return DirectoryDiffer.decode("") + second + AdapterNotificationEvent.decodeString("");
    }

    /**
     * Tolerates a null list, unlike writeListItems. A null or empty list writes a placeholder
     * piece instead of elements, and a non-empty list is still drained by removeFirst.
     */
    public StringBuilder writeList(String sourceKey, LinkedList items, StringBuilder sb) {
        sb = (sb == null ? new StringBuilder() : sb);
        sb.append(DirectoryDiffer.decode(""));
        sb.append(AdapterNotificationEvent.decodeString("")).append(sourceKey).append(DirectoryDiffer.decode(""));
        sb.append(AdapterNotificationEvent.decodeString(""));
        if (items == null || items.size() < 1) {
            sb.append(DirectoryDiffer.decode(""));
        } else {
            while (items.size() > 0) {
                Object obj = items.removeFirst();
                if (obj == null)
                    continue;
                sb.append(AdapterNotificationEvent.decodeString("")).append(obj);
            }
        }
        sb.append(DirectoryDiffer.decode(""));
        return sb;
    }


    /**
     * Uses typeDeclaration of the field's own type, not the declaring class, and places it after
     * the declaring class name and accessor. This is the code passed to markMember by the four
     * member writers.
     */
    public String fieldSignature(Field fd) {
        String clsName = typeName(fd.getDeclaringClass());
        String typeName = typeDeclaration(fd.getType());
        String fieldName = accessorName(fd);
        return AdapterNotificationEvent.decodeString("") + clsName + DirectoryDiffer.decode("") + fieldName + AdapterNotificationEvent.decodeString("") + typeName + DirectoryDiffer.decode("");
    }

    public String wrapPlain(String name) {
        return AdapterNotificationEvent.decodeString("") + name + DirectoryDiffer.decode("");
    }

    /**
     * A simple non-enum type yields its simple name, and any other type, enums included, yields
     * the full name. An enum that also reports isSimpleType is therefore still written with its
     * full name.
     */
    public String typeName(org.bradetia.jdict.Class fieldType) {
        String typeName;
        if (fieldType.isSimpleType() && !fieldType.isEnum()) {
            typeName = fieldType.getSimpleName();
        } else {
            typeName = fieldType.getName();
        }
        return typeName;
    }

    /**
     * mode is compared against constants in order and the first match wins. The second test
     * accepts either of two values, and an unmatched mode falls to the last piece. mode.equals is
     * called on mode itself, so a null mode throws NullPointerException.
     */
    public StringBuilder writeSwitchedBlock(String marker, String mode, StringBuilder prefix, String suffix, StringBuilder src) {
        StringBuilder strBuf = new StringBuilder();
        if (mode.equals(AdapterNotificationEvent.decodeString(""))) {
            strBuf.append(DirectoryDiffer.decode(""));
        } else if (mode.equals(DirectoryDiffer.decode("")) || mode.equals(AdapterNotificationEvent.decodeString(""))) {
            strBuf.append(AdapterNotificationEvent.decodeString(""));
        } else if (mode.equals(DirectoryDiffer.decode(""))) {
            strBuf.append(DirectoryDiffer.decode(""));
        } else if (mode.equals(AdapterNotificationEvent.decodeString(""))) {
            strBuf.append(AdapterNotificationEvent.decodeString(""));
        } else {
            strBuf.append(DirectoryDiffer.decode(""));
        }
        // The optional suffix is wrapped and appended after the mode piece. prefix goes to
        // writeOptionalBlock as its suffix, so a null prefix yields the default tail.
        if (suffix != null) {
            strBuf.append(AdapterNotificationEvent.decodeString("")).append(suffix).append(DirectoryDiffer.decode(""));
        }
        return writeOptionalBlock(marker, strBuf, prefix, src);
    }

    public String wrapTagged(String text) {
        return AdapterNotificationEvent.decodeString("") + text + DirectoryDiffer.decode("");
    }

}
