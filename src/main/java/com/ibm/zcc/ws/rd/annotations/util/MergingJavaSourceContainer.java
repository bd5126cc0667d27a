/*
 * Before an existing compilation unit is written, merges the new generated source into that unit's
 * current text with an EMF JMerger set up from the bundled merge control file, then hands the
 * merged text to the parent's write path. A unit that does not exist yet gets the source
 * unchanged.
 */
package com.ibm.zcc.ws.rd.annotations.util;

import com.ibm.zcc.ws.rd.annotations.core.WRDAnnotationCore;

import java.io.IOException;
import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.emf.codegen.merge.java.JControlModel;
import org.eclipse.emf.codegen.merge.java.JMerger;
import org.eclipse.emf.codegen.merge.java.facade.JCompilationUnit;
import org.eclipse.emf.codegen.merge.java.facade.ast.ASTFacadeHelper;
import org.eclipse.jdt.core.ICompilationUnit;

/**
 * Merges the contents of the source with the contents of the currently compiled unit being written to
 */
public class MergingJavaSourceContainer extends JavaSourceContainer {

    public MergingJavaSourceContainer(String fullyQualifiedName, String javaSource) throws IllegalArgumentException {
        super(fullyQualifiedName, javaSource);
    }
    
    protected boolean internExternalize( ICompilationUnit destIcu ) throws Exception {
        if( destIcu != null && destIcu.exists() ) {
            JMerger m = getMerger();
            JCompilationUnit target = m.createCompilationUnitForContents( destIcu.getBuffer().getContents() );
            m.setSourceCompilationUnit( m.createCompilationUnitForContents( contents ) );
            m.setTargetCompilationUnit( target );
            m.merge();
            // Overwrites the held contents, so the parent compares merged text with the old buffer
            // and skips writing when equal.
            this.contents = target.getContents(); 
        }
        return super.internExternalize( destIcu );
    }

    private static synchronized JMerger getMerger() throws IOException {
        // The bundle entry becomes a local file URL, because the control model is initialized from
        // a file path.
        URL controlPath = FileLocator.toFileURL(WRDAnnotationCore.getDefault().getBundle().getEntry("templates/emf-merge.xml"));
        JControlModel cm = new JControlModel();
        cm.initialize( new ASTFacadeHelper(), controlPath.getPath() );
        return new JMerger( cm );
    }
    
}
