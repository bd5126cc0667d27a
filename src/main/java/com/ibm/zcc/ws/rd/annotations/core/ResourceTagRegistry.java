/*
 * Holds the tags found in one source file in three lists, split by whether they annotate a method,
 * a field or a type. Lookups by tag name scan a list in insertion order and return the first
 * exact, case-sensitive match, so a later tag with a duplicate name is never returned.
 * validateAndReportErrors walks fields, then methods, then types, running the uniqueness check and
 * then the marker step on each tag. freeDeclarations nulls every tag's syntax-tree reference,
 * after which tag methods that read the declaration no longer work. The list getters return the
 * live lists, so changes made through them change the registry.
 */
package com.ibm.zcc.ws.rd.annotations.core;

import com.ibm.zcc.ws.rd.annotations.validation.TagValidator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IFile;

public class ResourceTagRegistry {

    IFile srcFile;
    List methods;
    List fields;
    List types;

    public ResourceTagRegistry(IFile src) {
        // A null file is rejected at once, with a message from the resource bundle, so
        // getSourceFile never returns null.
        if (src == null) {
            throw new IllegalArgumentException(IWRDResources.getString("ResourceTagRegistry.Null_Src")); //$NON-NLS-1$
        }
        this.methods = new ArrayList();
        this.fields = new ArrayList();
        this.types = new ArrayList();
        this.srcFile = src;
    }

    /**
     * Clears the declaration in every method, field and type tag so that none of them still
     * reference the syntax tree.
     */
    public void freeDeclarations() {
        this.freeDeclarations(methods);
        this.freeDeclarations(fields);
        this.freeDeclarations(types);
    }

    private void freeDeclarations(List list) {
        Iterator it = list.iterator();
        while (it.hasNext()) {
            TagData td = (TagData) it.next();
            td.freeDeclaration();
        }
    }

    public List getFields() {
        return this.fields;
    }

    public List getMethods() {
        return this.methods;
    }

    public List getTypes() {
        return this.types;
    }

    public void addMethodTag(MethodTagData mtd) {
        this.methods.add(mtd);
    }

    public void addFieldTag(FieldTagData ftd) {
        this.fields.add(ftd);
    }

    public void addTypeTag(TypeTagData ttd) {
        this.types.add(ttd);
    }

    /**
     * Uses String.equals, so "Foo" and "foo" are different tag names.
     */
    public boolean containsTypeTag(String tagName) {
        Iterator i = types.iterator();
        while (i.hasNext()) {
            TypeTagData ttd = (TypeTagData) i.next();
            if (ttd.getName().equals(tagName))
                return true;
        }
        return false;
    }

    public boolean containsFieldTag(String tagName) {
        Iterator i = fields.iterator();
        while (i.hasNext()) {
            FieldTagData ftd = (FieldTagData) i.next();
            if (ftd.getName().equals(tagName))
                return true;
        }
        return false;
    }

    public boolean containsMethodTag(String tagName) {
        Iterator i = methods.iterator();
        while (i.hasNext()) {
            MethodTagData mtd = (MethodTagData) i.next();
            if (mtd.getName().equals(tagName))
                return true;
        }
        return false;
    }

    public TypeTagData getTypeTagData(String tagName) {
        Iterator i = types.iterator();
        while (i.hasNext()) {
            TypeTagData ttd = (TypeTagData) i.next();
            if (ttd.getName().equals(tagName))
                return ttd;
        }
        return null;
    }

    public FieldTagData getFieldTagData(String tagName) {
        Iterator i = fields.iterator();
        while (i.hasNext()) {
            FieldTagData ftd = (FieldTagData) i.next();
            if (ftd.getName().equals(tagName))
                return ftd;
        }
        return null;
    }

    public MethodTagData getMethodTagData(String tagName) {
        Iterator i = methods.iterator();
        while (i.hasNext()) {
            MethodTagData mtd = (MethodTagData) i.next();
            if (mtd.getName().equals(tagName))
                return mtd;
        }
        return null;
    }

    public IFile getSourceFile() {
        return this.srcFile;
    }

    /**
     * Tags that already carry messages get markers under markerId, and then clearErrors is called,
     * without isValid being run. Otherwise a tag is validated only if it has never been validated.
     * The base isValid records that flag and returns true, so such a tag gets markers only when an
     * override returns false. A tag validated earlier with no messages produces nothing.
     */
    private void maybeValidateAndReport(String markerId, TagData td) {
        if (td.hasMessages()) {
            td.createProblemMarkers(markerId);
            td.clearErrors();
        } else if (!td.beenValidatedOnce() && !td.isValid()) {
            td.createProblemMarkers(markerId);
            td.clearErrors();
        }
    }

    /**
     * For each tag, the uniqueness check runs before its report step, so messages it records on
     * the tag reach the hasMessages branch in the same pass.
     */
    public void validateAndReportErrors(String markerId) {
        Iterator i = fields.iterator();
        while (i.hasNext()) {
            TagData td = (TagData) i.next();
            TagValidator.getInstance().checkForUniquenessProblems(td);
            maybeValidateAndReport(markerId, td);
        }
        i = methods.iterator();
        while (i.hasNext()) {
            TagData td = (TagData) i.next();
            TagValidator.getInstance().checkForUniquenessProblems(td);
            maybeValidateAndReport(markerId, td);
        }
        i = types.iterator();
        while (i.hasNext()) {
            TagData td = (TagData) i.next();
            TagValidator.getInstance().checkForUniquenessProblems(td);
            maybeValidateAndReport(markerId, td);
        }
    }
}
