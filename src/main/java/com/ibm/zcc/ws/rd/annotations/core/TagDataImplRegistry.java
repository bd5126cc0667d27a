/*
 * Maps a tag name and an AnnotationTagHandler to a replacement TagData class, kept separately for
 * type, method and field tags, and rebuilds a TagData as an instance of that class on request.
 * Each register method wraps the class in a construct holder, which finds and caches the class's
 * public three-argument constructor (name, data map, declaration) on first use. Each specialize
 * method looks up the holder, calls that constructor with the original's name, data and
 * declaration, then copies the source file, tag positions, error list and Javadoc across. All
 * public methods synchronize on the registry, which also guards the shared argument array.
 */
package com.ibm.zcc.ws.rd.annotations.core;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.TypeDeclaration;

/**
 * A registry for specializing implementations of TagData. This class provides a
 * registration mechanism to specialize the implementation of a TagData object for a
 * given tag name and AnnotationTagHandler.
 * 
 * There can be one specialized implementation per tag name and handler.
 *
 */
public class TagDataImplRegistry {
	
	/**
	 * The single shared registry; the field is public and not final.
	 */
	public static TagDataImplRegistry INSTANCE = new TagDataImplRegistry();
	
	// This is a Map from tag names to a Map from handlers to TagDataConstruct(s)
	private Map m_types = new HashMap();
	/**
	 * Same two-level layout as m_types, keyed by lower-cased tag name, but for method tags;
	 * m_fields holds the field tags.
	 */
	private Map m_methods = new HashMap();
	private Map m_fields = new HashMap();
	
	// Reusable arg array (synchronized access)
	private Object[] m_args = new Object[3];
	
	/**
	 * Registering again for the same tag name (in any letter case) and handler replaces the
	 * earlier class. The class's constructor is not looked up until the first specializeType call
	 * that needs it.
	 */
	public synchronized void registerType(String tagName, AnnotationTagHandler th, Class cl) {
		store(m_types, tagName, th, new TypeConstruct(cl));
	}

	public synchronized void registerMethod(String tagName, AnnotationTagHandler th, Class cl) {
		store(m_methods, tagName, th, new MethodConstruct(cl));
	}
	
	public synchronized void registerField(String tagName, AnnotationTagHandler th, Class cl) {
		store(m_fields, tagName, th, new FieldConstruct(cl));
	}
		
	/**
	 * Tag names are lower-cased, so "Foo" and "foo" share one entry. The inner map is created on
	 * the first registration for a name, and a null tagName throws NullPointerException.
	 */
	private void store(Map base, String tagName, AnnotationTagHandler th, TDConstruct con) {
		String key = tagName.toLowerCase();
		Map thmap = (Map)base.get(key);
		if (thmap == null) {
			thmap = new HashMap();
			base.put(key, thmap);
		}
		thmap.put(th, con);
	}
	
	/**
	 * Returns null when nothing is registered for the tag's lower-cased name, or for this handler
	 * under that name. Handler keys match by equals and hashCode.
	 */
	private TDConstruct getConstructFor(Map base, TagData td, AnnotationTagHandler th) {
		Map thmap = (Map)base.get(td.getName().toLowerCase());
		if (thmap == null) {
			return null;
		} 
		else {
			return (TDConstruct)thmap.get(th);
		}
	}
	
	// Standard extra data to be copied to the final result
	private static TagData copyExtras(TagData from, TagData to) {
		to.setSourceFile(from.getSourceFile());
		to.setTagStart(from.getTagStart());
		to.setTagEnd(from.getTagEnd());
		to.shareErrorListWith(from);
		to.setJavaDoc(from.getJavaDoc());
		return to;
	}
	
	/**
	 * Returns td itself when no class is registered, a new instance when construction succeeds,
	 * and null when the constructor is missing or throws; a throw is logged. Example: with class X
	 * registered for "entity" and handler H, a tag named "Entity" passed with H comes back as an X
	 * with the same name, data and declaration.
	 */
	public synchronized TypeTagData specializeType(TypeTagData td, AnnotationTagHandler th) {
		TDConstruct cs = getConstructFor(m_types, td, th);
		if (cs != null) {
		    Constructor cn = cs.getConstructor();
		    if (cn != null) {
		    	try {
		    		// m_args is shared by every specialize call, so the method's synchronization
		    		// keeps concurrent calls from overwriting it mid-construction.
		    		m_args[0] = td.getName();
		    		m_args[1] = td.getData();
		    		m_args[2] = td.getDeclaration();
		    		// The constructor receives only name, data and declaration, and copyExtras
		    		// supplies the rest. A registered class that is not a TypeTagData fails this
		    		// cast, which is caught, logged and turned into null below.
		    		return (TypeTagData)copyExtras(td, (TagData)cn.newInstance(m_args));
		    	}
		    	catch (Exception e) {
		    		WRDAnnotationCore.log(IStatus.ERROR, IWRDResources.getResourceString("TagDataImplRegistry.Type_Inst_Err", new Object[]{cs.m_class}), e);
		    		return null;
		    	}
		    } else {
		    	// a specialization is registered, but no matching constructor could be found.
		    	return null;
		    }
		}
		else return td;
	}

	/**
	 * Same lookup and outcomes as specializeType, but over the method-tag registrations and the
	 * MethodDeclaration signature.
	 */
	public synchronized MethodTagData specializeMethod(MethodTagData td, AnnotationTagHandler th) {
		TDConstruct cs = getConstructFor(m_methods, td, th);
		if (cs != null) {
		    Constructor cn = cs.getConstructor();
		    if (cn != null) {
		    	try {
		    		m_args[0] = td.getName();
		    		m_args[1] = td.getData();
		    		m_args[2] = td.getDeclaration();
		    		return (MethodTagData)copyExtras(td, (TagData)cn.newInstance(m_args));
		    	}
		    	catch (Exception e) {
		    		WRDAnnotationCore.log(IStatus.ERROR, IWRDResources.getResourceString("TagDataImplRegistry.Method_Inst_Err", new Object[]{cs.m_class}), e);
		    		return null;
		    	}
		    } else {
		    	// a specialization is registered, but no matching constructor could be found.
		    	return null;
		    }
		}
		else return td;
	}

	/**
	 * Same lookup and outcomes as specializeType, but over the field-tag registrations and the
	 * FieldDeclaration signature.
	 */
	public synchronized FieldTagData specializeField(FieldTagData td, AnnotationTagHandler th) {
		TDConstruct cs = getConstructFor(m_fields, td, th);
		if (cs != null) {
		    Constructor cn = cs.getConstructor();
		    if (cn != null) {
		    	try {
		    		m_args[0] = td.getName();
		    		m_args[1] = td.getData();
		    		m_args[2] = td.getDeclaration();
		    		return (FieldTagData)copyExtras(td, (TagData)cn.newInstance(m_args));
		    	}
		    	catch (Exception e) {
		    		WRDAnnotationCore.log(IStatus.ERROR, IWRDResources.getResourceString("TagDataImplRegistry.Field_Inst_Err", new Object[]{cs.m_class}), e);
		    		return null;
		    	}
		    } else {
		    	// a specialization is registered, but no matching constructor could be found.
		    	return null;
		    }
		}
		else return td;
	}
	
	/**
	 * Holds a registered class and lazily resolves its public constructor, whose parameter types
	 * come from getSig. A failed lookup is logged and leaves m_const null, so it is retried, and
	 * logged again, on each later call.
	 */
	private static abstract class TDConstruct {
		protected Class m_class;
		private Constructor m_const;
		public TDConstruct(Class c) {
			m_class = c;
		}
		public Constructor getConstructor() {
			if (m_const == null) {
				m_const = internGetConstructor();
			}
			return m_const;
		}
		protected Constructor internGetConstructor() {
			try {
				return m_class.getConstructor(getSig());
			}
			catch (Exception e) {
				WRDAnnotationCore.log(IStatus.ERROR, IWRDResources.getResourceString("TagDataImplRegistry.Constructor_Not_Found", new Object[]{m_class}), e);
				return null;
			}
		}
		protected abstract Class[] getSig();
	}
	
	private static class TypeConstruct extends TDConstruct {
		public TypeConstruct(Class c) {
			super(c);
		}
		/**
		 * Constructor parameter types for type tags: tag name, tag data map, TypeDeclaration.
		 */
		private static Class[] SIG = new Class[]{String.class, Map.class, TypeDeclaration.class};
		protected Class[] getSig() {
			return SIG;
		}
	}

	private static class MethodConstruct extends TDConstruct {
		public MethodConstruct(Class c) {
			super(c);
		}
		private static Class[] SIG = new Class[]{String.class, Map.class, MethodDeclaration.class};
		protected Class[] getSig() {
			return SIG;
		}
	}

	private static class FieldConstruct extends TDConstruct {
		public FieldConstruct(Class c) {
			super(c);
		}
		private static Class[] SIG = new Class[]{String.class, Map.class, FieldDeclaration.class};
		protected Class[] getSig() {
			return SIG;
		}
	}
}
