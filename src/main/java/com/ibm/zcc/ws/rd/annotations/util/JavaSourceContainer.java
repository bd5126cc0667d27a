package com.ibm.zcc.ws.rd.annotations.util;

import com.ibm.zcc.ws.rd.annotations.core.IWRDResources;
import com.ibm.zcc.ws.rd.annotations.core.WRDAnnotationCore;
import com.ibm.zcc.ws.rd.utils.AnnotationUtil;
import com.ibm.zcc.ws.rd.utils.QualifiedName;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.ToolFactory;
import org.eclipse.jdt.core.formatter.CodeFormatter;
import org.eclipse.jface.text.Document;
import org.eclipse.text.edits.TextEdit;

/**
 * Holds contents meant for a particular .java file.
 *
 */
public class JavaSourceContainer implements IJavaResourceHolder
{
	//the set of contents of the java source file
	String contents;
	
	//the path name of the file
	QualifiedName cuQName;
	
	//the ICompilationUnit - note that you can only have cached data that is 
	//"codegen" related when you control the codegen process.  Otherwise there is
	//way too much memory being held onto internally and you end up with an 
	//OutOfMemoryError.
	ICompilationUnit cu;
	/**
	 * Package fragment that holds the cached cu. internExternalize uses it to create the unit when
	 * the file does not exist yet, so it must be set by the same getCompilationUnit call that set
	 * cu.
	 */
	IPackageFragment cuPackageFragment;
	
	//backup info for getCompilationUnit (the root the cached
	//ICompilationUnit belongs to)
	IFolder lastRoot;
    
    //the ear project associated with the code or null
    IProject destinationProject;
    
    //lets you set some informational data about the container
    //whether it should be rebuilt or not
    boolean needsRebuild;
    /**
     * Starts as true, so a container counts as having annotations until setHasAnnotations(false)
     * is called.
     */
    boolean hasAnnotations = true;
    
    //the destination folder for resources associated with this source file
    IFolder destinationFolder;

    //the path where new code is to be generated in the build process    
    public IPath getGenerationPath() {
        // A new Path on every call. getGenSourceFolder resolves it against the destination folder
        // or project.
        return new Path("/gen/src");
    }
	
	/**
	 * Create a holder that can hold source code information and that knows the name of the class that holds the info
	 * (writing to the underlying files requires a file name)
	 * @param fullyQualifiedName is dot-separated name of the file that will hold the contents
	 * @param javaSource is the source for the file
	 * @throws IllegalArgumentException if the qualified name or the source is null
	 */
	public JavaSourceContainer(String fullyQualifiedName, String javaSource) throws IllegalArgumentException {
		if (fullyQualifiedName==null) 
			throw new IllegalArgumentException(IWRDResources.getString("JavaSourceContainer.Null_QN"));        //$NON-NLS-1$
        if (javaSource==null) 
            throw new IllegalArgumentException(IWRDResources.getString("JavaSourceContainer.Null_Source"));        //$NON-NLS-1$
        
        cuQName = new QualifiedName(fullyQualifiedName);
        contents = javaSource;
	}
	
	/**
	 * Get the ICompilationUnit for this source within the given root, creating the
	 * package fragment if needed.  Note that the cu may not exist yet.
	 * @param root is the folder in which the source is meant to be placed (its root path in which it is meant to be externalized).
	 * @return the ICompilationUnit or null
	 */ 
	private ICompilationUnit getCompilationUnit(IFolder root )
	{
		// The cached unit is reused only for the same root. A different root rebuilds both cu and
		// cuPackageFragment.
		if( cu == null || !root.equals( lastRoot ) )
		{
			try
			{
				IPackageFragmentRoot rt = (IPackageFragmentRoot) JavaCore.create( root );
				if( rt != null )
				{
					String cuname = cuQName.last() + ".java";
					// Creates or looks up the package fragment for every piece of the name except
					// the last.
					cuPackageFragment = rt.createPackageFragment( cuQName.allButLastPiece(), true, null );
					cu = cuPackageFragment.getCompilationUnit( cuname );
					lastRoot = root;
				}
			}
			catch( JavaModelException t )
			{
				WRDAnnotationCore.log(IStatus.ERROR, IWRDResources.getString("JavaSourceContainer.Pack_Err"),t);        //$NON-NLS-1$
				// On failure the cache is left as it was, but null is returned. internExternalize
				// treats null as nothing to write and returns false.
				return null;
			}
		}
		return cu;		
	}
    
    /**
     * Get the ear project to which this resource is being emitted
     * @return the project
     */
    public IProject getDestinationProject() {
        return destinationProject;
    }
    
    /**
     * Get the folder to which this resource is being emitted
     * @return the folder
     */
    public IFolder getDestinationFolder() {
        return destinationFolder;
    }	
    
    /**
     * Returns null when there is no name or no generated source folder. The file it returns need
     * not exist yet.
     */
    public IFile getDestinationFile() {
        if( cuQName == null ) return  null;
        
        IFolder folder = getGenSourceFolder();
        if( folder == null ) return null;
        
        // Joins the name's pieces with '/' and then adds the extension, so pieces a, b, Foo give
        // a/b/Foo.java under the generated source folder.
        int pieces = cuQName.numPieces();
        StringBuffer buffer = new StringBuffer();
        for( int i = 0; i < pieces; i++ )
        {
            buffer.append( cuQName.piece( i ) );
            if( i + 1 < pieces ) buffer.append( '/' );
        }
        
        IPath path = new Path( buffer.toString() );
        path = path.addFileExtension( "java" );
        return folder.getFile( path );
    }
    
    /**
     * The destination folder wins when it is set. Otherwise a destination project must have been
     * set.
     */
    private IFolder getGenSourceFolder() {
        if( getDestinationFolder() != null )
            return getDestinationFolder().getFolder( getGenerationPath() );
        else
            return getDestinationProject().getFolder( getGenerationPath() );
    }
	
	/**
	 * Resolved against the destinations set at call time. Changing them later moves the unit to a
	 * new root on the next call.
	 */
	public ICompilationUnit getCompilationUnit() {
	    return getCompilationUnit( getGenSourceFolder() );
	}
	
	/**
	 * Create or update the java file in the generated source folder of the
	 * destination folder or project.  The passed in folder is not used.
	 * @param destFolder is ignored
	 * @return true if the file was written or false if there was no compilation unit
	 * @throws Exception if writing the file caused a problem
	 */
	public boolean externalize(IFolder destFolder) throws Exception {
	    // destFolder is not used. Unlike externalize(), this does not register the generated
	    // source folder first.
	    return internExternalize( getCompilationUnit() );
	}
	
	public boolean externalize() throws Exception {
	    // The generated folder is registered before getCompilationUnit turns it into a package
	    // fragment root.
	    if( getDestinationFolder() != null )
	        AnnotationUtil.addGeneratedSourceFolder( getDestinationFolder() );
	    else
	        AnnotationUtil.addGeneratedSourceFolder( getDestinationProject() );
	    ICompilationUnit destIcu = getCompilationUnit();
	    return internExternalize( destIcu );
	}
    
    protected boolean internExternalize( ICompilationUnit destIcu ) throws Exception {
    	if (destIcu==null) return false;
   
		if( destIcu.exists() ) {
		    // Decided before the buffer is touched, because setContents below leaves the buffer
		    // with unsaved changes.
		    boolean shouldCommit = destIcu.isWorkingCopy() && !destIcu.hasUnsavedChanges();
    		String oldContents = destIcu.getBuffer().getContents();
    		// Compared with the raw, unformatted contents. A match writes nothing and still
    		// reports success.
    		if( oldContents.equals( contents ) ) return true;
    		destIcu.getBuffer().setContents( format( contents ) );
    		
    		//an unchanged working copy is committed, otherwise the unit is saved
    		if( shouldCommit )
    		    destIcu.commitWorkingCopy( true, null );
    		else 
    		    destIcu.save( null, true );
		}
		else {
		  // Relies on cuPackageFragment having been set by the getCompilationUnit call that
		  // produced destIcu.
		  cuPackageFragment.createCompilationUnit( destIcu.getResource().getName(), 
		                                           format( contents ), true,null);
		}
        return true;
    }

    private String format( String aContents ) {
        Document doc = new Document( aContents );
        // With null options the formatter uses the current JavaCore options.
        CodeFormatter formatter = ToolFactory.createCodeFormatter(null);
        TextEdit edit  = formatter.format(CodeFormatter.K_COMPILATION_UNIT,aContents,
                                          0,aContents.length(),
                                          0, null);
        // A null edit, which the formatter returns when it cannot format the text, leaves the text
        // unformatted. A failing apply is ignored as well, so formatting never stops the write.
        if( edit != null ) {
            try {
                edit.apply( doc );
            }catch( Exception e ) {}
        }
        
        return doc.get();
    }
	
	public boolean holdsJavaSource() {
	    return true;
	}
	
	/**
	 * Set the ear project to which this resource should be external
	 * @param proj
	 */
	public void setDestinationProject( IProject proj ) {
	    this.destinationProject = proj;
	}
    
    /**
     * Fetch the parent tag set for this java resource; it is never set for this container.
     * @return
     */
    public String getParentTagSet() {
        // Fixed value. setParentTagSet ignores its argument, so this never changes.
        return "<UNSET>";
    }
    public void setParentTagSet( String tagSet ) {
    }
    
    public void setNeedsRebuild( boolean needs ) {
        this.needsRebuild = needs;
    }
    
    public boolean needsRebuild() {
        return needsRebuild;
    }
    
    public void setHasAnnotations( boolean has ) {
        this.hasAnnotations = has;
    }
    
    public boolean hasAnnotations() {
        return hasAnnotations;
    }
    
    public void setDestinationFolder( IFolder folder ) {
        this.destinationFolder = folder;
    }
    
}
