package com.ibm.zcc.ws.rd.annotations.validation;

import com.ibm.zcc.ws.rd.annotations.core.FieldTagData;
import com.ibm.zcc.ws.rd.annotations.core.IWRDResources;
import com.ibm.zcc.ws.rd.annotations.core.MethodTagData;
import com.ibm.zcc.ws.rd.annotations.core.ResourceTagRegistry;
import com.ibm.zcc.ws.rd.annotations.core.TagData;
import com.ibm.zcc.ws.rd.annotations.core.TypeTagData;
import com.ibm.zcc.ws.rd.annotations.core.WRDAnnotationCore;
import com.ibm.zcc.ws.rd.save.ISaveComponent;
import com.ibm.zcc.ws.rd.save.WRDSaveParticipant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ISaveContext;
import org.eclipse.core.resources.ISavedState;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaConventions;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.search.ITypeNameRequestor;
import org.eclipse.jst.common.internal.annotations.registry.AnnotationTagRegistry;
import org.eclipse.jst.common.internal.annotations.registry.TagAttribSpec;
import org.eclipse.jst.common.internal.annotations.registry.TagSpec;

/**
 * This class hazards a few guesses on how we want to be called, and as such is of limited reusability to the
 * annotation editor.
 */
public class TagValidator implements ISaveComponent, ITypeNameRequestor {

    /*************************************************************************
     * Constants and Instance Data
     *************************************************************************/
    /** Singleton instance */
    private static TagValidator INSTANCE;
    /** The project we are validating a tag for (dependent upon call sequence, rather clunky) */
    protected IProject          project;

    private static final String id = "tagvalidator";

    private boolean             m_typeNameMatchFound;

    public String getID() {
        return id;
    }

    /** Track the number of times a tag occurs at a specific location. */
    private Map                 m_occurs                           = new HashMap();

    /*
     * The uniqueness checking algorithm is rather brutish in its approach, implemented as a "best effort".
     * 
     * Uniqueness key layout:
     * 
     * tagName #attrName #scope context (project, file, type, method or field) #scope code
     * 
     * Note that the distinction between project and file scope is fairly useless here because of how we get event data. Live with it.
     */

    /** Track attribute values that occur in a uniqueness context (value is a list of UniqueVal objects). */
    private Map m_unique      = new HashMap();
    /** Keep a reverse index back into m_unique */
    private Map m_fileToUKey  = new HashMap();

    private class UniqueVal {
        public String  val;
        public String  tagName;
        public String  attribName;
        public IFile   srcFile;
        public int     scope;
        public int     tagStart;
        /** String for use in reporting occurrence (i.e., "At Method: foo") */
        public String  location;
    }

    private class IntRef {
        public int val;

        public IntRef(int x) {
            this.val = x;
        }
    }

    /*************************************************************************
     * Methods
     *************************************************************************/
    /** It is an error to instantiate this mo-fo more than once. See e.g. getInstance() */
    public TagValidator() {
        // Only the first construction sets INSTANCE. Any later one throws, so callers go through
        // getInstance.
        if (INSTANCE == null)
            INSTANCE = this;
        else
            throw new IllegalStateException(IWRDResources.getString("TagValidator.Singleton_Err"));
    }

    /** Singleton access. */
    public static TagValidator getInstance() {
        if (INSTANCE == null) {
            WRDSaveParticipant saveParticipant = WRDAnnotationCore.getDefault().getSaveParticipant();
            saveParticipant.registerSaveComponent("TagValidator");
            saveParticipant.loadSaveComponentState("TagValidator");
            
            // The save participant is called before any instance exists. INSTANCE is tested again
            // so that, if one exists by now, a second construction does not throw in the
            // constructor.
            if (INSTANCE == null) { //Double check
                INSTANCE = new TagValidator();
            }
        }
        return INSTANCE;
    }

    /** Clean up after some operations, e.g., workspace building. */
    public void clean() {
        // This resets all tracked state. Later uniqueness checks only see values recorded after
        // this call.
        m_fileToUKey.clear();
        m_unique.clear();
        m_occurs.clear();
    }

    /**
     * The View is getting ready to validate a set of annotations from a file. Clean any existing uniqueness material
     * associated with this file. See validate( ResourceTagRegistry ).
     */
    public void validationBegin(IFile javaSource) {
        // This drops values recorded from this file's previous pass before its tags are recorded
        // again.
        removeUniqueInfoFor(javaSource);
    }

    /**
     * The View has finished validating a set of annotations. Reset the tag occurrence counts. See also validate( ResourceTagRegistry ).
     */
    public void validationEnd(IFile javaSource) {
        // Only occurrence counts are reset. Uniqueness data outlives the pass, so values from
        // other files in the same scope can still be compared.
        m_occurs.clear();
    }

    /** The file is being renamed. */
    public void fileRenamed(IFile origJavaSource) {
        // Entries are keyed by the old file, so they are dropped here. The renamed file starts
        // with no recorded values.
        removeUniqueInfoFor(origJavaSource);
    }

    /**
     * Run the scope-based attribute uniqueness checks for the given tag.
     * 
     * @return false if a conflicting value was found.
     */
    public boolean checkForUniquenessProblems(TagData td) {
        List ukeylist = (List) m_fileToUKey.get(td.getSourceFile());
        boolean rv = true;

        if (ukeylist == null || ukeylist.isEmpty()) {
            return true;
        }

        Iterator keyiter = ukeylist.iterator();
        while (keyiter.hasNext()) {
            String mukey = (String) keyiter.next();
            List uvals = (List) m_unique.get(mukey);
            // A key with one or no entries cannot hold a conflict.
            if (uvals != null && uvals.size()  > 1) {
                UniqueVal tdval = findFor(td, uvals);

                if (tdval != null) {
                    String valmatch = tdval.val;
                    Iterator uviter = uvals.iterator();
                    List conflict = null;
                    while (uviter.hasNext()) {
                        UniqueVal uv = (UniqueVal) uviter.next();
                        
                        // The tag's own entry is skipped, so a value never conflicts with itself.
                        if (uv != tdval) { // It's really fucked up if it is == !
                            if (uv.val.equals(valmatch)) {
                                if (conflict == null) {
                                    conflict = new ArrayList();
                                }
                                conflict.add(uv);
                            }
                        }
                    }
                    // An error is logged once per conflicting key, and the method returns false if
                    // any key conflicts.
                    if (conflict != null) {
                        logUProb(td, conflict);
                        rv = false;
                    }
                }
            }
        }
        return rv;
    }

    private UniqueVal findFor(TagData td, List uvals) {
        Iterator i = uvals.iterator();
        int ts = td.getTagStart();
        IFile sf = td.getSourceFile();
        while (i.hasNext()) {
            UniqueVal uv = (UniqueVal) i.next();
            // A recorded value is tied to its tag by tag start offset and source file together.
            if (uv.tagStart == ts && sf.equals(uv.srcFile))
                    return uv;
        }
        return null;
    }

    /**
     * Attempt to validate everything from the supplied ResourceTagRegistry
     * 
     * @param rtr
     * @return true if the annotations were OK. The received ResourceTagRegistry may be altered to include new error messages.
     */
    public boolean validate(ResourceTagRegistry rtr) {
        boolean retval = true;

        IFile srcFile = rtr.getSourceFile();

        // project must be set before any tag is validated. validateJavaType reads it, and a null
        // project skips type resolution.
        if (srcFile == null)
            project = null;
        else
            project = srcFile.getProject();

        Iterator i = rtr.getFields().iterator();
        while (i.hasNext()) {
            FieldTagData ftd = (FieldTagData) i.next();
            // "&=" keeps validating the remaining tags after a failure, so every tag collects its
            // own errors.
            retval &= this.validate(ftd);
        }
        i = rtr.getMethods().iterator();
        while (i.hasNext()) {
            MethodTagData mtd = (MethodTagData) i.next();
            retval &= this.validate(mtd);
        }
        i = rtr.getTypes().iterator();
        while (i.hasNext()) {
            TypeTagData ttd = (TypeTagData) i.next();
            retval &= this.validate(ttd);
        }

        return retval;
    }

    private boolean validate(TypeTagData tag) {
        return validate(tag, AnnotationTagRegistry.getTypeTag(tag.getName()));
    }

    private boolean validate(MethodTagData tag) {
        return validate(tag, AnnotationTagRegistry.getMethodTag(tag.getName()));
    }

    private boolean validate(FieldTagData tag) {
        return validate(tag, AnnotationTagRegistry.getFieldTag(tag.getName()));
    }

    private boolean validate(TagData td, TagSpec ts) {
        // Tags with no registry spec always pass and get no occurrence or attribute checks.
        if (ts == null) {
            // Assume it's a valid custom tag outside the registry.
            return true;
        }

        Iterator i = ts.getAttributes().iterator();
        boolean rv = true;

        // Check to see that the tag doesn't occur too often.
        rv = updateAndValidateOccurs(td, ts) && rv;

        while (i.hasNext()) {
            TagAttribSpec tas = (TagAttribSpec) i.next();
            String val = td.get(tas.getAttribName());
            if (val != null) {
                if (tas.valueIsJavaType()) {
                    // Java type problems only add warnings and never make the result false.
                    validateJavaType(td, tas, val);
                }
                else if (tas.valueIsBool()) {
                    rv = validateBoolType(td, tas, val) && rv;
                }
                else {
                    // See if there's an enum.
                    String validValues[] = tas.getValidValues();
                    if (validValues != null && validValues.length > 0) {
                        rv = validateEnum(validValues, td, tas, val) && rv;
                    }
                }
                TagAttribSpec.Unique un = tas.getUnique();
                if (un != null) {
                    // The value is only recorded here. Conflicts are reported later, by
                    // checkForUniquenessProblems, once other tags have been recorded too.
                    updateUniqueness(td, tas, val, un);
                }
            }
            else {
                // A required attribute with no value fails the tag. A present value that is empty
                // still counts as supplied.
                if (tas.isRequired()) {
                    rv = false;
                    requiredError(td, tas);
                }
            }
        }

        rv = checkForUnknownAttr(td, ts) && rv;

        return rv;
    }

    private boolean validateEnum(String valid[], TagData td, TagAttribSpec tas, String val) {
        boolean matchFound = false;

        for (int i = 0; i < valid.length; i++) {
            // Enum matching ignores case, as the boolean check and TagData.validEnum do.
            if (valid[i].equalsIgnoreCase(val)) {
                matchFound = true;
                break;
            }
        }

        if (!matchFound) {
            td.addErr(IWRDResources.getResourceString("TagValidator.Bad_Enum", new Object[] {
                val,
                tas.getAttribName(),
                commaSeparate(valid)
            }));
        }

        return matchFound;
    }

    private String commaSeparate(String s[]) {
        // The capacity is only a size estimate, about 20 characters per value.
        StringBuffer sb = new StringBuffer(s.length * 20);

        for (int i = 0; i < s.length; i++) {
            sb.append(s[i]);
            if (i < s.length - 1)
                sb.append(", ");
        }

        return sb.toString();
    }

    private boolean checkForUnknownAttr(TagData td, TagSpec ts) {
        Set unks = null;
        Iterator i = td.iterator();

        while (i.hasNext()) {
            String attrName = (String) i.next();
            // Names are collected in a set, so an unknown attribute is reported once.
            if (ts.attributeNamed(attrName) == null) {
                if (unks == null)
                    unks = new HashSet();
                unks.add(attrName);
            }
        }

        if (unks != null) {
            this.unknownAttributesErr(td, unks);
            return false;
        }
        else
            return true;
    }

    private void unknownAttributesErr(TagData td, Set unks) {
        StringBuffer sb = new StringBuffer(60 + unks.size() * 32);
        Iterator i = unks.iterator();

        sb.append(IWRDResources.getString("TagValidator.Unk_Attrib_Msg"));
        while (i.hasNext()) {
            sb.append((String) i.next());
            if (i.hasNext())
                sb.append(", ");
        }

        td.addErr(sb.toString());
    }

    /**
     * Scope codes:
     * project = 0,
     * file = 1,
     * type = 2,
     * method = 3,
     * field = 4
     */
    private String mkUniquenessKey(TagData td, TagAttribSpec tas, TagAttribSpec.Unique un) {
        // Keys join tag name, attribute name, scope context and scope code with '#'. For example,
        // project scope gives "tagName#attrName#ProjectName#0". Method scope adds the signature
        // and field scope adds the field name after the type name.
        int scope = un.getScope();

        switch (scope) {
        case TagAttribSpec.Unique.MODULE: //project
            return td.getName() + '#' + tas.getAttribName() + '#' + td.getSourceFile().getProject().getName() + '#' + scope;
        case TagAttribSpec.Unique.FILE:
            return td.getName() + '#' + tas.getAttribName() + '#' + td.getSourceFile().getFullPath() + '#' + scope;
        case TagAttribSpec.Unique.TYPE:
            return td.getName() + '#' + tas.getAttribName() + '#' + td.getContainingTypeName() + '#' + scope;
        case TagAttribSpec.Unique.METHOD:
            // Method scope casts to MethodTagData and field scope casts to FieldTagData. A tag of
            // another kind with those scopes throws ClassCastException.
            MethodTagData mtd = (MethodTagData) td;
            return td.getName() + '#' + tas.getAttribName() + '#' + td.getContainingTypeName() + '#' + mtd.getSignature(false) + '#' + scope;
        case TagAttribSpec.Unique.FIELD:
            FieldTagData ftd = (FieldTagData) td;
            return td.getName() + '#' + tas.getAttribName() + '#' + td.getContainingTypeName() + '#' + ftd.fieldName() + '#' + scope;
        default:
            // Every unknown scope code maps to the same key, so all such values are compared with
            // each other.
            return "(?)";
        }
    }

    /**
     * TODO: Return true if there is a conflict. We'll likely need to persist this data.
     */
    private void updateUniqueness(TagData td, TagAttribSpec tas, String val, TagAttribSpec.Unique un) {
        // Every call appends a new entry, even if the same tag was recorded before.
        // validationBegin must drop a file's old entries first, or a re-validated tag would
        // conflict with its own earlier value.
        String ukey = mkUniquenessKey(td, tas, un);
        List uval = (List) m_unique.get(ukey);

        if (uval == null) {
            uval = new ArrayList();
            m_unique.put(ukey, uval);
        }

        UniqueVal v = new UniqueVal();
        v.attribName = tas.getAttribName();
        v.srcFile = td.getSourceFile();
        v.tagName = td.getName();
        v.val = val;
        v.scope = un.getScope();
        v.tagStart = td.getTagStart();
        v.location = this.locationString(td, v.scope);

        uval.add(v);

        // Now register for fast unhooking.
        List keylist = (List) m_fileToUKey.get(v.srcFile);
        if (keylist == null) {
            keylist = new ArrayList();
            m_fileToUKey.put(v.srcFile, keylist);
        }

        // Each key is listed once per file, however many values it records.
        if (!keylist.contains(ukey)) {
            keylist.add(ukey);
        }
    }

    private String stringForScope(int sc) {
        switch (sc) {
        case TagAttribSpec.Unique.MODULE:
            return IWRDResources.getString("TagValidator.Project_Scope");
        case TagAttribSpec.Unique.FILE:
            return IWRDResources.getString("TagValidator.File_Scope");
        case TagAttribSpec.Unique.TYPE:
            return IWRDResources.getString("TagValidator.Type_Scope");
        case TagAttribSpec.Unique.METHOD:
            return IWRDResources.getString("TagValidator.Method_Scope");
        case TagAttribSpec.Unique.FIELD:
            return IWRDResources.getString("TagValidator.Field_Scope");
        default:
            return "(?)";
        }
    }

    private String locationString(TagData td, int scope) {
        switch (scope) {
        case TagAttribSpec.Unique.MODULE: //project
            // Project, file and type scopes all report the containing type as the location.
            return IWRDResources.getString("TagValidator.Type_Location") + td.getContainingTypeName();
        case TagAttribSpec.Unique.FILE:
            return IWRDResources.getString("TagValidator.Type_Location") + td.getContainingTypeName();
        case TagAttribSpec.Unique.TYPE:
            return IWRDResources.getString("TagValidator.Type_Location") + td.getContainingTypeName();
        case TagAttribSpec.Unique.METHOD:
            return IWRDResources.getResourceString("TagValidator.Method_Location", new Object[] {
                ((MethodTagData) td).getMethodName(),
                td.getContainingTypeName()
            });
        case TagAttribSpec.Unique.FIELD:
            return IWRDResources.getResourceString("TagValidator.Field_Location", new Object[] {
                ((FieldTagData) td).fieldName(),
                td.getContainingTypeName()
            });
        default:
            return "(?)";
        }
    }

    /**
     * Log a uniqueness related problem as an error on the tag.
     */
    private void logUProb(TagData td, List uvals) {
        StringBuffer sb = new StringBuffer(128);
        // All entries under one key share tag, attribute and scope, so the first entry supplies
        // the header for all of them.
        UniqueVal fs = (UniqueVal) uvals.get(0);
        sb.append(IWRDResources.getResourceString("TagValidator.Uniqueness_Err", new Object[] {
            fs.attribName,
            this.stringForScope(fs.scope)
        }));

        Iterator i = uvals.iterator();
        while (i.hasNext()) {
            UniqueVal uv = (UniqueVal) i.next();
            sb.append(uv.location);
            if (i.hasNext()) {
                sb.append(", ");
            }
        }

        td.addErr(sb.toString());
    }

    /**
     * This method is important for cleaning up after ourselves.
     */
    private void removeUniqueInfoFor(IFile javaSource) {
        List keylist = (List) m_fileToUKey.get(javaSource);
        if (keylist == null || keylist.isEmpty()) {
            return;
        }

        Iterator i = keylist.iterator();

        while (i.hasNext()) {
            // Lists in m_unique are shared by every file whose tags map to the same key. Only this
            // file's entries are removed, so values from other files stay for later comparison.
            List uvlist = (List) m_unique.get(i.next());
            if (uvlist != null && !uvlist.isEmpty()) {
                Iterator uvi = uvlist.iterator();
                while (uvi.hasNext()) {
                    UniqueVal uv = (UniqueVal) uvi.next();
                    if (uv.srcFile.equals(javaSource))
                            uvi.remove();
                }
            }
            // The key is removed from this file's reverse index whether or not any entries
            // matched. An empty list can remain in m_unique.
            i.remove();
        }
    }

    private String mkOccursKey(TagData td) {
        // The count is per tag name and member, for example "tagName#memberName". Counts reset at
        // validationEnd, so they hold for one file's validation pass.
        return td.getName() + '#' + td.memberName();
    }

    private boolean updateAndValidateOccurs(TagData td, TagSpec ts) {
        String okey = mkOccursKey(td);
        IntRef ival = (IntRef) m_occurs.get(okey);
        if (ival == null) {
            ival = new IntRef(0);
            m_occurs.put(okey, ival);
        }

        ++ival.val;

        int mult = ts.getMultiplicity();
        // Only multiplicity ONE is enforced. For a second occurrence, ival.val becomes 2 and an
        // error is added. Any other multiplicity always passes.
        if (mult == TagSpec.Multiplicity.ONE) {
            if (ival.val > 1) {
                td.addErr(IWRDResources.getResourceString("TagValidator.Multiplicity_Err", new Object[] {
                    td.getName(),
                    td.scopeString(),
                    new Integer(ival.val)
                }));
                return false;
            }
            else
                return true;
        }
        else
            return true;
    }

    private void requiredError(TagData td, TagAttribSpec tas) {
        td.addErr(IWRDResources.getResourceString("TagValidator.Required_Err", new Object[] {
            tas.getAttribName(),
            td.getName()
        }));
    }

    private boolean validateBoolType(TagData td, TagAttribSpec tas, String val) {
        if (val == null) {
            return true; // This should not be the case!
        }

        // Any letter case is accepted, for example "TRUE" or "False".
        if (val.equalsIgnoreCase("true") || val.equalsIgnoreCase("false"))
                return true;
        td.addErr(IWRDResources.getResourceString("TagValidator.Bool_Msg", new Object[] {
            tas.getAttribName()
        }));
        return false;
    }

    private void validateJavaType(TagData td, TagAttribSpec tas, String typeName) {
        // The name is checked for syntax first. A malformed name gets a warning and no lookup.
        IStatus s = JavaConventions.validateJavaTypeName(typeName);

        if (s.getSeverity() == IStatus.ERROR) {
            td.addPersistentWarning(IWRDResources.getResourceString("TagValidator.Java_Valid", new Object[] {
                tas.getAttribName(),
                s.getMessage()
            }));
            return;
        }
        
        if (this.project == null)
            return;

        IJavaProject javaProject = JavaCore.create(this.project);
        if (javaProject == null)
            return; // TODO Is this an NPE case?

        try {
            // The flag holds the result of the latest lookup only.
            this.m_typeNameMatchFound = javaProject.findType(typeName) != null;
            if (!this.m_typeNameMatchFound)
                td.addPersistentWarning(IWRDResources.getResourceString("TagValidator.Java_Resolve", new Object[] {
                    typeName,
                    tas.getAttribName()
                }));
        }
        catch (JavaModelException jmex) {
            // A lookup failure adds no warning and leaves the flag unchanged.
            ; // Cannot happen
        }
    }

    /**
     * No state is written or restored. Uniqueness and occurrence data live only in memory.
     */
    public void doneSaving(ISaveContext context) {
    }

    public void prepareToSave(ISaveContext context) throws CoreException {
    }

    public void rollback(ISaveContext context) {
    }

    public void saving(ISaveContext context) throws CoreException {
    }

    public void load(ISavedState state) {
    }

    /*************************************************************************
     * ITypeNameRequestor methods
     *************************************************************************/

    public void acceptClass(char[] packageName, char[] simpleTypeName, char[][] enclosingTypeNames, String path) {
        // Any accepted class or interface marks a type-name match.
        this.m_typeNameMatchFound = true;
    }

    public void acceptInterface(char[] packageName, char[] simpleTypeName, char[][] enclosingTypeNames, String path) {
        this.m_typeNameMatchFound = true;
    }

}
