package com.ibm.zcc.ws.rd.annotations.example;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;

import com.ibm.zcc.ws.rd.annotations.builder.AnnotationProcessor;
import com.ibm.zcc.ws.rd.annotations.core.AnnotationTagHandler;
import com.ibm.zcc.ws.rd.annotations.core.FieldTagData;
import com.ibm.zcc.ws.rd.annotations.core.IAnnotationProcessor;
import com.ibm.zcc.ws.rd.annotations.core.MethodTagData;
import com.ibm.zcc.ws.rd.annotations.core.TypeTagData;
import com.ibm.zcc.ws.rd.annotations.util.MergingJavaSourceContainer;

/**
 * Example tag handler of the tag sets ex and ex.audit: for each @ex.service type it generates
 * gen/src/<package>/<name>Service.java, a class with one @generated method per @ex.op method and
 * one constant per @ex.value field. Methods a user adds to the generated class are kept.
 */
public class ServiceHandler implements AnnotationTagHandler {

	private IAnnotationProcessor processor;
	private ServiceTagData service;
	private String auditLevel;
	private final List<String> members = new ArrayList<>();

	public void beginBuild(IAnnotationProcessor processor, IProject project) {
		this.processor = processor;
		processor.mapTypeTagToModel(this, "ex.service", ServiceTagData.class);
	}

	public void beginResource(IResource resource) {
		service = null;
		auditLevel = null;
		members.clear();
	}

	public void handleTag(TypeTagData tagData, IResource resource) {
		if (tagData instanceof ServiceTagData)
			service = (ServiceTagData) tagData;
		else if (tagData.getName().equals("ex.audit.log"))
			auditLevel = tagData.get("level", "info");
	}

	public void handleTag(MethodTagData tagData, IResource resource) {
		String method = tagData.getMethodName();
		members.add("  /** @generated */\n  public String " + method + "() { return \"" + tagData.get("id", method) + "\"; }\n");
	}

	public void handleTag(FieldTagData tagData, IResource resource) {
		members.add("  /** @generated */\n  public static final String " + tagData.fieldName().toUpperCase() + " = \"" + tagData.get("key") + "\";\n");
	}

	public void endResource(IResource resource) {
		if (service == null)
			return;
		ServiceArtifact artifact = new ServiceArtifact(service);
		if (!artifact.isValid()) {
			artifact.createProblemMarkers(AnnotationProcessor.ANNOT_PROB_MARKER);
			return;
		}
		String pkg = artifact.getClassPackage();
		String name = service.getServiceName() + "Service";
		StringBuilder code = new StringBuilder();
		if (pkg.length() > 0)
			code.append("package ").append(pkg).append(";\n");
		code.append("/** Generated from ").append(artifact.getClassName()).append(". */\npublic class ").append(name).append(" {\n");
		code.append("  /** @generated */\n  public boolean isRemote() { return ").append(service.isRemote()).append("; }\n");
		if (auditLevel != null)
			code.append("  /** @generated */\n  public String auditLevel() { return \"").append(auditLevel).append("\"; }\n");
		for (String member : members)
			code.append(member);
		code.append("}\n");
		MergingJavaSourceContainer container = new MergingJavaSourceContainer(pkg.length() > 0 ? pkg + '.' + name : name, code.toString());
		container.setDestinationProject(resource.getProject());
		container.setHasAnnotations(false);
		processor.generateResource(container);
	}

	public void endBuild(IProject project) {
	}

	public void clean(IProject project) {
	}

	public void generatedResourceDeleted(IFile file, IResource resource) {
	}

	public List getInterrestedProjects(IProject project) {
		return null;
	}

	public boolean isInterrestedProject(IProject project) {
		return true;
	}
}
