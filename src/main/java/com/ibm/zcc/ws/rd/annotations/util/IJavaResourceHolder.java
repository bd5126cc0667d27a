package com.ibm.zcc.ws.rd.annotations.util;

import com.ibm.zcc.ws.rd.io.IResourceHolder;

/**
 * Used to communicate interesting things about the resource
 * to the builder.
 */
public interface IJavaResourceHolder extends IResourceHolder {
    /**
     * True if the some error on the underlying object caused it 
     * not to be ready for the generation phase.
     * @return
     */
    boolean needsRebuild();
    
    /**
     * True if the underlying java resource contained annotations 
     * @return
     */
    boolean hasAnnotations();
}
