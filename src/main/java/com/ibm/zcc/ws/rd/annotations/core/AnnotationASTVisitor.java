/*
 * Walks one compilation unit's AST. At each type, method and field, collect parses the Javadoc
 * with AnnotationTagParser and keeps each tag of an enabled tag set, with file offsets, its
 * attributes and the comment prose before the first tag. Each kept tag becomes a TagData in the
 * registry. Every visit returns true, so nested types and their members are reached too. After the
 * walk, callers read the registry and tag sets, then call dispose.
 */
package com.ibm.zcc.ws.rd.annotations.core;

import com.ibm.zcc.ws.rd.resource.javautil.DisabledTagSets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.BodyDeclaration;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.Javadoc;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jst.common.internal.annotations.core.AnnotationTagParser;
import org.eclipse.jst.common.internal.annotations.core.TagParseEventHandler;
import org.eclipse.jst.common.internal.annotations.core.Token;

/**
 * Collects the annotation tags ("@tagset.tag name="value" ...") of the Javadoc comments of the
 * types (nested ones too), methods and fields of one compilation unit into a ResourceTagRegistry.
 * Tags without a tag set (such as @param) are plain Javadoc; tags of a disabled tag set are skipped.
 */
public class AnnotationASTVisitor extends ASTVisitor {

	private IFile source;
	private String text;
	private DisabledTagSets dts;
	private ResourceTagRegistry registry;
	/**
	 * Tag sets of the kept tags over the whole unit, shared by all visits; skipped tags add
	 * nothing.
	 */
	private Set tagsets = new HashSet();

	public AnnotationASTVisitor(IFile source, ICompilationUnit icu, DisabledTagSets dts) {
		this.source = source;
		this.dts = dts;
		this.registry = new ResourceTagRegistry(source);
		// If the source cannot be read, text stays null and collect returns no tags, so the file
		// looks unannotated.
		try {
			this.text = icu.getSource();
		} catch (JavaModelException e) {
			WRDAnnotationCore.log(IStatus.ERROR, e.getMessage(), e);
		}
	}

	public boolean visit(TypeDeclaration node) {
		List tags = collect(node);
		for (int i = 0; i < tags.size(); i++) {
			Tag t = (Tag) tags.get(i);
			registry.addTypeTag((TypeTagData) t.fill(new TypeTagData(t.name, t.attributes, node)));
		}
		return true;
	}

	public boolean visit(MethodDeclaration node) {
		List tags = collect(node);
		for (int i = 0; i < tags.size(); i++) {
			Tag t = (Tag) tags.get(i);
			registry.addMethodTag((MethodTagData) t.fill(new MethodTagData(t.name, t.attributes, node)));
		}
		return true;
	}

	public boolean visit(FieldDeclaration node) {
		List tags = collect(node);
		for (int i = 0; i < tags.size(); i++) {
			Tag t = (Tag) tags.get(i);
			registry.addFieldTag((FieldTagData) t.fill(new FieldTagData(t.name, t.attributes, node)));
		}
		return true;
	}

	public boolean encounteredAnnotations() {
		return !tagsets.isEmpty();
	}

	public Collection tagsetsEncountered() {
		return tagsets;
	}

	public ResourceTagRegistry getTagRegistry() {
		return registry;
	}

	/**
	 * Drops the source text and the registry's references to the AST.
	 */
	public void dispose() {
		registry.freeDeclarations();
		text = null;
	}

	/**
	 * The annotation tags of the declaration's Javadoc, in order, with offsets in the file.
	 */
	private List collect(BodyDeclaration node) {
		final List tags = new ArrayList();
		Javadoc doc = node.getJavadoc();
		if (doc == null || text == null)
			return tags;
		// Javadoc positions are file offsets; adding base turns the parser's comment-relative
		// offsets into file offsets.
		final int base = doc.getStartPosition();
		final String comment = text.substring(base, base + doc.getLength());
		// A one-element array so the anonymous handler can set it. It records the first tag of any
		// kind, @param included, so the prose ends there.
		final int[] firstTag = { -1 };
		AnnotationTagParser parser = new AnnotationTagParser(new TagParseEventHandler() {
			Tag current;

			public void annotationTag(Token tag) {
				if (firstTag[0] == -1)
					firstTag[0] = tag.getBeginning();
				String name = tag.getText();
				if (name.startsWith("@")) //$NON-NLS-1$
					name = name.substring(1);
				String tagset = AnnotationHandlerRegistry.tagSetFromTagName(name);
				// Clearing current makes the attribute callbacks ignore the skipped tag's
				// attributes.
				if (tagset.length() == 0 || (dts != null && dts.isDisabled(tagset))) {
					current = null;
					return;
				}
				current = new Tag(name, base + tag.getBeginning(), base + tag.getEnd());
				tags.add(current);
				tagsets.add(tagset);
			}

			public void attribute(Token name, int equalsPosition, Token value) {
				if (current != null && name != null) {
					// An attribute written without a value is stored as "".
					current.attributes.put(name.getText(), value == null ? "" : value.getText()); //$NON-NLS-1$
					if (value != null)
						current.end = Math.max(current.end, base + value.getEnd());
				}
			}

			public void endOfTag(int pos) {
				current = null;
			}
		});
		// Without the closing "*/", which the parser would take for an attribute.
		parser.setParserInput(comment.substring(0, comment.length() - 2));
		parser.parse();
		String javadoc = firstTag[0] == -1 ? comment : comment.substring(0, firstTag[0]);
		// Up to the last text line: "/**\n * Doc.\n * @a.b" gives "/**\n * Doc.".
		javadoc = javadoc.stripTrailing();
		while (javadoc.endsWith("*") && !javadoc.endsWith("/**")) //$NON-NLS-1$ //$NON-NLS-2$
			javadoc = javadoc.substring(0, javadoc.length() - 1).stripTrailing();
		for (int i = 0; i < tags.size(); i++)
			((Tag) tags.get(i)).javadoc = javadoc;
		return tags;
	}

	/**
	 * An inner class, so fill can read the visitor's source file.
	 */
	private class Tag {
		String name;
		Map attributes = new HashMap();
		int start;
		int end;
		String javadoc;

		Tag(String name, int start, int end) {
			this.name = name;
			this.start = start;
			this.end = end;
		}

		/**
		 * Returns the TagData it was given, so callers can cast it back to the type they created.
		 */
		TagData fill(TagData td) {
			td.setSourceFile(source);
			td.setTagStart(start);
			td.setTagEnd(end);
			td.setJavaDoc(javadoc);
			return td;
		}
	}
}
