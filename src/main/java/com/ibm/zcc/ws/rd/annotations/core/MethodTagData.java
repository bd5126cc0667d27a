/*
 * Wraps a tag attached to a method declaration in a JDT syntax tree and derives names and type
 * strings from that declaration. Return, parameter and thrown types are resolved through compiler
 * bindings when they exist. Otherwise they are rebuilt from the written type names, using
 * TagData's lookup of single-type imports. getSignature joins these strings, and memberName
 * prefixes the signature with the containing type's dotted name to form a member key. getFieldInfo
 * reads the method name as a get/is/set accessor to recover a property name and type. Nearly every
 * method here dereferences the declaration, so they fail after freeDeclaration has nulled it.
 */
package com.ibm.zcc.ws.rd.annotations.core;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.SimpleType;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.Type;

public class MethodTagData extends TagData {

    protected static final String GET = "get";
    protected static final String SET = "set";
    protected static final String IS = "is";

    public MethodTagData(String name, Map data, MethodDeclaration md) {
        super(name, data, md);
        initFrom(this);
    }

    public MethodTagData(TagData td) {
        super(td);
        initFrom(this);
    }

    public MethodDeclaration getMethodDeclaration() {
        return (MethodDeclaration) declaration;
    }

    public boolean isMethodTag() {
        return true;
    }

    public String memberName() {
        // The signature excludes exceptions. For method int size(String) in class com.x.Foo, the
        // key is "com.x.Foo.M.int size(java.lang.String)".
        return getContainingTypeName() + ".M." + getSignature(false);
    }

    public String scopeString() {
        return "method";
    }

    public MethodDeclaration getMethodDecl() {
        return getMethodDeclaration();
    }

    public String getMethodName() {
        return getMethodDeclaration().getName().getIdentifier();
    }

    public void initFrom(MethodTagData mtd) {
    }

    public String getReturnType() {
        return TagData.getQualifiedTypeName(this.getMethodDecl().getReturnType2());
    }

    public boolean returnsVoid() {
        // A resolved binding and the unresolved fallback both name the primitive void type "void",
        // so this plain string comparison covers both paths.
        return this.getReturnType().equals("void");
    }

    /**
     * Only the first character is lowered: "Name" becomes "name" and "URL" becomes "uRL". A null
     * or empty input gives "".
     */
    public static String camelCase(String n) {
        char[] dat;
        if (n == null || n.length() == 0)
            return "";
        if (Character.isUpperCase(n.charAt(0))) {
            dat = n.toCharArray();
            dat[0] = Character.toLowerCase(dat[0]);
            return new String(dat);
        }
        return n;
    }

    /**
     * Mirrors camelCase by raising only the first character: "name" becomes "Name". A null or
     * empty input gives "".
     */
    public static String unCamelCase(String n) {
        char[] dat;
        if (n == null || n.length() == 0)
            return "";
        if (Character.isLowerCase(n.charAt(0))) {
            dat = n.toCharArray();
            dat[0] = Character.toUpperCase(dat[0]);
            return new String(dat);
        }
        return n;
    }

    /**
     * Any field stays null when its case does not apply. For example, prefixMatched and fieldName
     * are null when no accessor prefix matches.
     */
    protected class FieldInf {
        public String prefixMatched;
        public String fieldName;
        public String fieldType;
    }

    public FieldInf getFieldInfo() {
        String methodName = this.getMethodName();
        FieldInf rv = new FieldInf();
        // Prefixes are tried in the order get, is, set, by plain startsWith. So "isolate" yields
        // fieldName "olate", and a method named just "get" yields fieldName "".
        if (methodName.startsWith(GET))
            rv.prefixMatched = GET;
        else if (methodName.startsWith(IS))
            rv.prefixMatched = IS;
        else if (methodName.startsWith(SET))
            rv.prefixMatched = SET;
        if (rv.prefixMatched != null)
            rv.fieldName = camelCase(methodName.substring(rv.prefixMatched.length()));
        // prefixMatched holds one of the constants themselves, so identity comparison is enough.
        // When no prefix matched, control also reaches the else branch: a one-parameter method
        // such as compute(int x) gets fieldType "int" with a null fieldName.
        if (rv.prefixMatched == GET || rv.prefixMatched == IS)
            rv.fieldType = this.getReturnType();
        else {
            List params = this.getMethodDecl().parameters();
            if (params.size() == 1) {
                SingleVariableDeclaration svd = (SingleVariableDeclaration) params.get(0);
                rv.fieldType = TagData.getQualifiedTypeName(svd.getType());
            }
        }
        return rv;
    }

    public String getSignature(boolean includeExceptions) {
        StringBuffer buf = new StringBuffer(128);
        // The format is "returnType name(p1,p2)" with no space after commas, e.g. "void
        // setAge(int)".
        buf.append(this.getReturnType()).append(' ').append(this.getMethodName()).append('(');
        String[] ptypes = this.getMethodParameterTypes();
        for (int i = 0; i < ptypes.length; i++) {
            buf.append(ptypes[i]);
            if (i != ptypes.length - 1)
                buf.append(',');
        }
        buf.append(')');
        // Exceptions are sorted so that throws-clause order does not change the string. A space is
        // appended even when there are none, giving "void f() ".
        if (includeExceptions) {
            String[] exceps = this.getThrownExceptionTypes();
            Arrays.sort(exceps);
            buf.append(' ');
            for (int i = 0; i < exceps.length; i++) {
                buf.append(exceps[i]);
                if (i != exceps.length - 1)
                    buf.append(',');
            }
        }
        return buf.toString();
    }

    public static String[] getThrownExceptionTypesFor(final MethodDeclaration md) {
        List exs = md.thrownExceptionTypes();
        int nex = 0;
        String[] rv = new String[exs.size()];
        Iterator i = exs.iterator();
        while (i.hasNext()) {
            // Each thrown type is read as a SimpleType. With a type binding, its qualified name is
            // used. Otherwise the written name is matched against single-type imports, so
            // "IOException" with import java.io.IOException gives "java.io.IOException".
            Name n = ((SimpleType) i.next()).getName();
            IBinding nb = n.resolveBinding();
            if (nb != null && nb.getKind() == IBinding.TYPE) {
                ITypeBinding tb = (ITypeBinding) nb;
                rv[nex] = tb.getQualifiedName();
            } else {
                rv[nex] = resolveQN(md, n.getFullyQualifiedName());
            }
            nex++;
        }
        return rv;
    }

    public String[] getThrownExceptionTypes() {
        return MethodTagData.getThrownExceptionTypesFor(this.getMethodDecl());
    }

    public static String[] getMethodParameterTypesFor(final MethodDeclaration md) {
        // The method binding gives every parameter's qualified name in one step. Without it, each
        // parameter type is resolved on its own, falling back to the written name.
        IMethodBinding mb = md.resolveBinding();
        if (mb != null) {
            ITypeBinding[] ptypes = mb.getParameterTypes();
            if (ptypes != null) {
                String[] rv = new String[ptypes.length];
                for (int i = 0; i < ptypes.length; i++) {
                    rv[i] = ptypes[i].getQualifiedName();
                }
                return rv;
            }
        }
        List params = md.parameters();
        String[] rv = new String[params.size()];
        int idx = 0;
        Iterator i = params.iterator();
        while (i.hasNext()) {
            SingleVariableDeclaration pvd = (SingleVariableDeclaration) i.next();
            Type ty = pvd.getType();
            ITypeBinding tb = ty.resolveBinding();
            if (tb != null)
                rv[idx] = tb.getQualifiedName();
            else
                rv[idx] = TagData.getQualifiedTypeName(ty);
            idx++;
        }
        return rv;
    }

    public String[] getMethodParameterTypes() {
        return MethodTagData.getMethodParameterTypesFor(this.getMethodDecl());
    }

    public boolean isAbstract() {
        // Tests only the ABSTRACT bit of the declared modifiers, so the result reflects what the
        // source writes on this declaration.
        int modifiers = this.getMethodDecl().getModifiers();
        if ((modifiers & Modifier.ABSTRACT) != 0)
            return true;
        return false;
    }

}
