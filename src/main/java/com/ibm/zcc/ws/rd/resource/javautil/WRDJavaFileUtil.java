package com.ibm.zcc.ws.rd.resource.javautil;

import com.ibm.zcc.ws.rd.annotations.core.WRDAnnotationCore;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IBuffer;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.ISourceRange;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;

/**
 * Disabled annotations of a Java file. They are kept in the source itself, as one Javadoc tag on
 * the file's primary type: "@disabledAnnotations" alone disables every tag set,
 * "@disabledAnnotations a, b" the tag sets a and b. The tag has no tag set, so the annotation
 * visitor reads it as plain Javadoc.
 */
public class WRDJavaFileUtil {

	public static final WRDJavaFileUtil INST = new WRDJavaFileUtil();

	public static final String DISABLED_TAG = "@disabledAnnotations"; //$NON-NLS-1$

	private static final Pattern DISABLED = Pattern.compile(DISABLED_TAG + "([^\\n@*]*)"); //$NON-NLS-1$

	private static final DisabledTagSets NONE = new DisabledTagSets(false, null);

	public DisabledTagSets disabledFor(ICompilationUnit icu) {
		try {
			IType type = icu.findPrimaryType();
			ISourceRange doc = type == null ? null : type.getJavadocRange();
			if (doc == null)
				return NONE;
			String javadoc = icu.getSource().substring(doc.getOffset(), doc.getOffset() + doc.getLength());
			Matcher m = DISABLED.matcher(javadoc);
			if (!m.find())
				return NONE;
			Set names = new LinkedHashSet();
			String[] pieces = m.group(1).split("[\\s,]+"); //$NON-NLS-1$
			for (int i = 0; i < pieces.length; i++) {
				if (pieces[i].length() > 0)
					names.add(pieces[i]);
			}
			return new DisabledTagSets(names.isEmpty(), names);
		} catch (JavaModelException e) {
			return NONE;
		}
	}

	public IStatus disableAnnotations(ICompilationUnit icu) {
		return writeDisabled(icu, null);
	}

	/**
	 * Disables the tag set and the ones given with it (the tag set and its dependents), next to
	 * those that are disabled already.
	 */
	public IStatus disableAnnotations(ICompilationUnit icu, String tagSet, String[] tagSetAndDependents) {
		DisabledTagSets current = disabledFor(icu);
		if (current.allTagsAreDisabled())
			return Status.OK_STATUS;
		Set names = new LinkedHashSet(current.getTagSets());
		names.add(tagSet);
		names.addAll(Arrays.asList(tagSetAndDependents));
		return writeDisabled(icu, names);
	}

	/**
	 * "*" asks whether any annotations of the file are enabled.
	 */
	public boolean isAnnotationEnabled(ICompilationUnit icu, String tagSet) {
		DisabledTagSets dts = disabledFor(icu);
		return "*".equals(tagSet) ? !dts.allTagsAreDisabled() : !dts.isDisabled(tagSet); //$NON-NLS-1$
	}

	/**
	 * Writes the tag (every tag set for null names) into the working copy and commits it.
	 */
	private IStatus writeDisabled(ICompilationUnit icu, Set names) {
		try {
			IType type = icu.findPrimaryType();
			if (type == null)
				return new Status(IStatus.ERROR, WRDAnnotationCore.PLUGIN_ID, "No primary type in " + icu.getElementName()); //$NON-NLS-1$
			String tag = names == null ? DISABLED_TAG : DISABLED_TAG + ' ' + String.join(", ", names); //$NON-NLS-1$
			IBuffer buffer = icu.getBuffer();
			ISourceRange doc = type.getJavadocRange();
			if (doc == null) {
				buffer.replace(type.getSourceRange().getOffset(), 0, "/**\n * " + tag + "\n */\n"); //$NON-NLS-1$ //$NON-NLS-2$
			} else {
				String javadoc = buffer.getText(doc.getOffset(), doc.getLength());
				Matcher m = DISABLED.matcher(javadoc);
				if (m.find()) {
					buffer.replace(doc.getOffset() + m.start(), m.end() - m.start(), tag);
				} else {
					int end = javadoc.lastIndexOf("*/"); //$NON-NLS-1$
					buffer.replace(doc.getOffset() + end, 0, "* " + tag + "\n "); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
			icu.commitWorkingCopy(true, null);
			return Status.OK_STATUS;
		} catch (JavaModelException e) {
			return e.getStatus();
		}
	}
}
