/*
 * Base record for one annotation tag: its name, an attribute map, the JDT body declaration it
 * annotates, its character range, the source file and its javadoc text. It extends an error
 * accumulator, and its helpers required, validEnum and validateYesNo record errors at
 * tagStart..tagEnd. Static helpers turn JDT Type and Name nodes into qualified names, preferring
 * bindings and falling back to the compilation unit's single-type imports. Upward walks from the
 * declaration give the package and the dotted nesting name of the containing type. The kind
 * predicates, scopeString and memberName here return false or "<UNKNOWN>" for subclasses to
 * override.
 */
package com.ibm.zcc.ws.rd.annotations.core;

import com.ibm.zcc.ws.rd.annotations.util.ResourceErrorAccumulator;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ArrayType;
import org.eclipse.jdt.core.dom.BodyDeclaration;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.ImportDeclaration;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.PackageDeclaration;
import org.eclipse.jdt.core.dom.PrimitiveType;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.QualifiedType;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SimpleType;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeDeclaration;

public class TagData extends ResourceErrorAccumulator {

    private String name;
    /**
     * A null map is treated as empty by every accessor. get casts values to String, so a
     * non-String value stored through putObject makes get throw ClassCastException for that key.
     */
    private Map data;
    /**
     * Set to null by freeDeclaration; the methods that walk the tree from it then find nothing.
     */
    protected BodyDeclaration declaration;

    // the start and end index of the tag.
    private int tagStart;
    private int tagEnd;
    private IFile javaSourceFile;
    private String javaDoc;

    boolean beenValidatedOnce = false;

    private static final String[] YN_CHOICES = { "yes", "no" }; //$NON-NLS-1$ //$NON-NLS-2$

    public TagData(String name, Map data, BodyDeclaration declaration) {
        this.name = name;
        this.data = data;
        this.declaration = declaration;
    }

    /**
     * The copy shares the same map reference, so a putObject on either object is visible to both
     * once the map exists. beenValidatedOnce is not copied and starts false.
     */
    public TagData(TagData td) {
        this.name = td.name;
        this.data = td.data;
        this.declaration = td.declaration;
        this.tagStart = td.tagStart;
        this.tagEnd = td.tagEnd;
        this.javaSourceFile = td.javaSourceFile;
        this.javaDoc = td.javaDoc;
    }

    void freeDeclaration() {
        this.declaration = null;
    }

    public String getName() {
        return this.name;
    }

    public String getTagName() {
        return getName();
    }

    protected Map getData() {
        return data;
    }

    public boolean containsKey(String key) {
        if (data == null)
            return false;
        return data.containsKey(key);
    }

    public String get(String key) {
        if (data == null)
            return null;
        return (String) data.get(key);
    }

    /**
     * Only "true" or "false", in any case, override the default: "TRUE" gives true, while "yes" or
     * a missing key gives def.
     */
    public boolean getBool(String key, boolean def) {
        String val = get(key);
        if (val == null)
            return def;
        if (val.equalsIgnoreCase("true"))
            return true;
        if (val.equalsIgnoreCase("false"))
            return false;
        return def;
    }

    /**
     * The map is created lazily on the first put, so a tag built with null data can still store
     * values.
     */
    public void putObject(String key, Object val) {
        if (data == null)
            this.data = new HashMap();
        this.data.put(key, val);
    }

    public Object getObject(String key) {
        if (data == null)
            return null;
        return data.get(key);
    }

    public String get(String key, String defVal) {
        String val = get(key);
        if (val == null)
            return defVal;
        return val;
    }

    public boolean isEmpty() {
        if (data == null)
            return true;
        return data.isEmpty();
    }

    public int size() {
        if (data == null)
            return 0;
        return data.size();
    }

    /**
     * Iterates the attribute keys. With no map, a stub whose hasNext is always false is returned,
     * so loops run zero times.
     */
    public Iterator iterator() {
        if (data == null)
            return new EmptyIterator();
        return data.keySet().iterator();
    }

    public BodyDeclaration getDeclaration() {
        return this.declaration;
    }

    public String toString() {
        return "[" + name + ": " + data + " " + this.declaration + "]"; //$NON-NLS-2$ //$NON-NLS-3$
    }

    private static class EmptyIterator implements Iterator {
        public boolean hasNext() {
            return false;
        }

        public Object next() {
            return null;
        }

        public void remove() {
        }
    }

    public int getTagEnd() {
        return this.tagEnd;
    }

    public int getTagStart() {
        return this.tagStart;
    }

    public void setTagEnd(int i) {
        this.tagEnd = i;
    }

    public void setTagStart(int i) {
        this.tagStart = i;
    }

    public IFile getSourceFile() {
        return this.javaSourceFile;
    }

    public void setSourceFile(IFile f) {
        this.javaSourceFile = f;
    }

    public IFile getErringResource() {
        return this.javaSourceFile;
    }

    public IFile getResource() {
        return this.javaSourceFile;
    }

    /**
     * These overloads place the message at the tag's recorded range. tagStart and tagEnd are 0
     * until the setters run.
     */
    public void addErr(String msg) {
        addErr(msg, tagStart, tagEnd);
    }

    public void addWarning(String msg) {
        addWarning(msg, tagStart, tagEnd);
    }

    /**
     * Adds persistent error for location of tag
     *
     * @param msg
     */
    public void addPersistentErr(String msg) {
        addErr(msg, tagStart, tagEnd, true);
    }

    /**
     * Adds persistent warning for location of tag
     *
     * @param msg
     */
    public void addPersistentWarning(String msg) {
        addWarning(msg, tagStart, tagEnd, true);
    }

    /**
     * Adds marker created in tagData
     *
     * @param markerId - eclipse marker type
     * @param msg - error message
     */
    public void addMarker(String markerId, String msg) {
        addMarker(markerId, msg, tagStart, tagEnd);
    }

    /**
     * Adds warning marker created in tagData
     *
     * @param markerId - eclipse marker type
     * @param msg - error message
     */
    public void addWarningMarker(String markerId, String msg) {
        addWarningMarker(markerId, msg, tagStart, tagEnd);
    }

    /**
     * The base check always passes but records that validation happened, which ResourceTagRegistry
     * reads to validate each tag only once.
     */
    public boolean isValid() {
        this.beenValidatedOnce = true;
        return true;
    }

    public boolean beenValidatedOnce() {
        return beenValidatedOnce;
    }

    protected void setValidated() {
        this.beenValidatedOnce = true;
    }

    /**
     * Pushes from the innermost node outward, so the package ends up on top of the stack. For
     * class Inner inside Outer in package a.b, the pushes are Inner, Outer, then "a.b". Only
     * TypeDeclaration nodes contribute, and the starting node counts if it is one. The default
     * package pushes nothing.
     */
    protected void walkUpTree(ASTNode n, Stack accumulator) {
        while (n != null) {
            switch (n.getNodeType()) {
                /*
                 * Push the package name of the CompilationUnit, if any...
                 */
                case ASTNode.COMPILATION_UNIT:
                    CompilationUnit cu = (CompilationUnit) n;
                    String pck = extractPackageName(cu);
                    if (pck.length() != 0)
                        accumulator.push(pck);
                    break;
                case ASTNode.TYPE_DECLARATION: {
                    TypeDeclaration td = (TypeDeclaration) n;
                    accumulator.push(td.getName().getIdentifier());
                }
                    break;
                default:
                    break;
            }
            n = n.getParent();
        }
    }

    protected String extractPackageName(CompilationUnit cu) {
        PackageDeclaration pack = cu.getPackage();
        if (pack != null) {
            Name n = pack.getName();
            if (n.isQualifiedName()) {
                QualifiedName qn = (QualifiedName) n;
                // Joins the qualifier and the last identifier, e.g. qualifier com.x plus
                // identifier y gives "com.x.y".
                return qn.getQualifier() + "." + qn.getName().getIdentifier(); //$NON-NLS-1$
            }
            SimpleName sn = (SimpleName) n;
            return sn.getIdentifier();
        }
        return ""; //$NON-NLS-1$
    }

    /**
     * Pops the stack so the outermost segment comes first. Continuing the example, the result is
     * "a.b.Outer.Inner". A null node gives "".
     */
    protected String getTypeNameFor(ASTNode n) {
        Stack accum = new Stack();
        walkUpTree(n, accum);
        StringBuffer aName = new StringBuffer(64);
        while (!accum.isEmpty()) {
            String val = (String) accum.pop();
            aName.append(val);
            if (!accum.isEmpty())
                aName.append('.');
        }
        return aName.toString();
    }

    /**
     * Returns the package of the nearest CompilationUnit ancestor. It returns "" when there is
     * none or the declaration has been freed.
     */
    public String getTypePackage() {
        ASTNode an = this.getDeclaration();
        while (an != null) {
            if (ASTNode.COMPILATION_UNIT == an.getNodeType())
                return extractPackageName((CompilationUnit) an);
            an = an.getParent();
        }
        return ""; //$NON-NLS-1$
    }

    /**
     * Returns the nearest TypeDeclaration, including the declaration itself. When none is found,
     * it logs an error and returns null, and getContainingTypeName then yields "" because walking
     * from null pushes nothing.
     */
    public TypeDeclaration getContainingType() {
        ASTNode n = getDeclaration();
        while (n != null) {
            if (n.getNodeType() == ASTNode.TYPE_DECLARATION)
                return (TypeDeclaration) n;
            n = n.getParent();
        }
        WRDAnnotationCore.log(IStatus.ERROR,
                IWRDResources.getString("TagData.No_Enclosing_Type_Found"), //$NON-NLS-1$
                null);
        return null;
    }

    public String getContainingTypeName() {
        return getTypeNameFor(getContainingType());
    }

    /**
     * Returns null for a null name and for any Name that is neither simple nor qualified.
     */
    public static String nameToString(final Name n) {
        if (n != null) {
            if (n.isSimpleName()) {
                SimpleName sn = (SimpleName) n;
                return sn.getIdentifier();
            }
            else if (n.isQualifiedName()) {
                QualifiedName qn = (QualifiedName) n;
                return qn.getQualifier() + "." + qn.getName().getIdentifier(); //$NON-NLS-1$
            }
        }
        return null;
    }

    /**
     * Types flagged MALFORMED by the parser give the literal "MALFORMED" without any resolution
     * attempt. Otherwise the binding's qualified name is used when available, and the fallback
     * rebuilds the name from syntax.
     */
    public static String getQualifiedTypeName(final Type t) {
        if ((t.getFlags() & ASTNode.MALFORMED) == 0) {
            ITypeBinding tb = t.resolveBinding();
            if (tb != null)
                return tb.getQualifiedName();
            return getNameFromType(t);
        }
        return "MALFORMED"; //$NON-NLS-1$
    }

    /**
     * Array dimensions are stripped, the element type is named, and "[]" is added back once per
     * dimension: unresolved Foo[][] with import com.x.Foo gives "com.x.Foo[][]". Qualified types
     * recurse on their qualifier. Any other kind, such as a parameterized type, is logged and
     * named "<UNKNOWN_TYPE>".
     */
    private static String getNameFromType(Type t) {
        int ndims = 0;
        StringBuffer rv = new StringBuffer(40);
        Type workingType;
        if (t.isArrayType()) {
            ArrayType at = (ArrayType) t;
            ndims = at.getDimensions();
            workingType = at.getElementType();
        } else
            workingType = t;
        if (workingType.isPrimitiveType()) {
            PrimitiveType pt = (PrimitiveType) workingType;
            rv.append(pt.getPrimitiveTypeCode().toString());
        } else if (workingType.isQualifiedType()) {
            QualifiedType qt = (QualifiedType) workingType;
            rv.append(getNameFromType(qt.getQualifier()));
            rv.append('.');
            rv.append(qt.getName().getIdentifier());
        } else if (workingType.isSimpleType()) {
            SimpleType st = (SimpleType) workingType;
            rv.append(resolveQN(st, nameToString(st.getName())));
        } else {
            WRDAnnotationCore.log(IStatus.ERROR, "Could not resolve type name: " + t, new Exception()); //$NON-NLS-1$
            rv.append("<UNKNOWN_TYPE>"); //$NON-NLS-1$
        }
        if (ndims > 0)
            for (int i = 0; i < ndims; i++)
                rv.append("[]"); //$NON-NLS-1$
        return rv.toString();
    }

    /**
     * Names that already contain a dot are returned as is. Otherwise only single-type imports are
     * checked, comparing the segment after their last dot exactly. With no match the simple name
     * comes back unchanged, so "String" stays "String". A tree whose root is not a CompilationUnit
     * is logged and also returns the input.
     */
    protected static String resolveQN(ASTNode st, String simpleName) {
        if (simpleName.indexOf('.') != -1)
            return simpleName;
        ASTNode gr = st.getRoot();
        if (gr.getNodeType() != ASTNode.COMPILATION_UNIT) {
            WRDAnnotationCore.log(IStatus.ERROR,
                    "Compilation unit not found at root of AST tree.", new Exception()); //$NON-NLS-1$
            return simpleName;
        }
        CompilationUnit cu = (CompilationUnit) gr;
        List imports = cu.imports();
        Iterator i = imports.iterator();
        while (i.hasNext()) {
            ImportDeclaration id = (ImportDeclaration) i.next();
            if (!id.isOnDemand()) {
                Name n = id.getName();
                if (n.isQualifiedName()) {
                    String qn = n.getFullyQualifiedName();
                    String sn;
                    int ld = qn.lastIndexOf('.');
                    if (ld != -1)
                        sn = qn.substring(ld + 1);
                    else
                        sn = qn;

                    if (simpleName.equals(sn)) {
                        return qn;
                    }
                }
            }
        }
        return simpleName;
    }

    public String getTagSet() {
        return AnnotationHandlerRegistry.tagSetFromTagName(name);
    }

    public boolean isTypeTag() {
        return false;
    }

    public boolean isMethodTag() {
        return false;
    }

    public boolean isFieldTag() {
        return false;
    }

    public String scopeString() {
        return "<UNKNOWN>";
    }

    public String memberName() {
        return "<UNKNOWN>";
    }

    public TagDataList createList() {
        return new TagDataList(this);
    }

    /**
     * Null gives the default. Any non-null value other than "yes" (in any case) gives false, even
     * when the default is true: yesNo("maybe", true) is false.
     */
    protected boolean yesNo(String val, boolean defaultVal) {
        if (val == null)
            return defaultVal;
        return val.equalsIgnoreCase("yes");
    }

    protected boolean validateYesNo(String val, String attrName) {
        return validEnum(val, attrName, YN_CHOICES);
    }

    /**
     * A null value is reported as "<NULL>". The error reads "'value" + text + attribute name +
     * text + the choices joined by ", ", e.g. "yes, no" for validateYesNo.
     */
    protected boolean validEnum(String val, String valName, String[] choices) {
        if (val == null) {
            val = "<NULL>"; //$NON-NLS-1$
        }
        if (pickFromChoices(val, choices) == null) {
            StringBuffer cbuf = new StringBuffer(128);
            for (int i = 0; i < choices.length; i++) {
                cbuf.append(choices[i]);
                if (i != choices.length - 1)
                    cbuf.append(", "); //$NON-NLS-1$
            }
            addErr("'" + val //$NON-NLS-1$
                    + IWRDResources.getString("AnnotationArtifact.Invalid_Enum.1") //$NON-NLS-1$
                    + valName
                    + IWRDResources.getString("AnnotationArtifact.Invalid_Enum.2") //$NON-NLS-1$
                    + cbuf.toString());
            return false;
        }
        return true;
    }

    /**
     * Matching ignores case but returns the spelling from choices, so "YES" gives "yes". The
     * result is null when nothing matches.
     */
    protected String pickFromChoices(String val, String[] choices) {
        for (int i = 0; i < choices.length; i++) {
            String choice = choices[i];
            if (val.equalsIgnoreCase(choice))
                return choice;
        }
        return null;
    }

    /**
     * An empty string counts as missing, just like null.
     */
    protected boolean required(String val, String valName) {
        if (val == null || val.length() == 0) {
            addErr(IWRDResources.getString("AnnotationArtifact.RequiredAttribute.1") + valName //$NON-NLS-1$
                    + IWRDResources.getString("AnnotationArtifact.RequiredAttribute.2"));
            return false;
        }
        return true;
    }

    /**
     * Does nothing in the base class, so a tag type that does not override it is skipped by any
     * handler that dispatches through it.
     */
    public void doubleDispatch(AnnotationTagHandler ath, IResource res) throws TagProcessingException {
    }

    public void setJavaDoc(String jd) {
        this.javaDoc = jd;
    }

    public String getJavaDoc() {
        if (this.javaDoc == null)
            return "/** ";
        return this.javaDoc;
    }

    public String mkJavadoc() {
        return getJavaDoc() + "\n*/"; //$NON-NLS-1$
    }
}
