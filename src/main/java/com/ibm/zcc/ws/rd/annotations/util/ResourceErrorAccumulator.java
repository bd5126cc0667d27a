package com.ibm.zcc.ws.rd.annotations.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

/**
 * This class helps manage validation for a particular resource. It keeps track
 * of the last error messages.
 * It expects the final subclass to provide an implementation for the getErringResource()
 * and getTagName() calls.  It can override the isValid() call (which cleans up the
 * error message list) so specific error messages can be listed within the class easily.
 * 
 */
public abstract class ResourceErrorAccumulator implements IResourceErrorAccumulator {
    
    /**
     * Marker attribute key under which every problem marker stores its tag name.
     */
    public static final String TAG_NAME = "annotationTagName";

    
    abstract public IFile getErringResource();
    

    
    /**
     * Perfect method for subclassing to add only valid messages detected based
     * on the current state of this object.  A subclass should first clear any
     * cached error messages and then add a set of errors based on the state of
     * the current object.
     */
    public boolean isValid() {
        // Default behaviour: drop non-persistent messages and report valid. Subclasses call this
        // first and then add messages for the current state.
        clearErrors();
        return true;
    }
    
    /**
     * Returns the live list, not a copy, or null before the first message or share. takeErrorsFrom
     * relies on this when it adds the list's entries and then clears the source.
     */
    public List errorMsgs() {
        return errorMsgs;
    }
    
    /**
     * Created lazily, so errorMsgs stays null until a message is added or a list is shared.
     */
    private void ensureError() {
        if( errorMsgs == null )  {
            errorMsgs= new ArrayList();
            
        }        
    }
    
    /**
     * Get the tag name used for the marker 
     * @return
     */
    abstract public String getTagName();

    /**
     * Add an error to the list of error messages (ones that should be reported to the user).
     * Persistent errors are not removed by clearErrors.
     * @param msg
     * @param start
     * @param end
     * @param persistent
     */
    public void addErr( String msg, int start, int end, boolean persistent ) {
        ensureError();
        Error err = new Error( getErringResource(), getTagName(), msg, start, end );
        err.persistent = persistent;
        errorMsgs.add( err );
    }
    
    public void addWarning( String msg, int start, int end, boolean persistent ) {
        ensureError();
        Warning warn = new Warning( getErringResource(), getTagName(), msg, start, end );
        warn.persistent = persistent;
        errorMsgs.add( warn );
    }
    /**
     * Adds a non-persistent error whose marker uses markerId instead of the id later passed to
     * createProblemMarkers.
     */
    public void addMarker( String markerId, String msg, int start, int end )
    {
        ensureError();
        Error err = new Error( getErringResource(), getTagName(), msg, start, end );
        err.markerIdOverride = markerId;
        errorMsgs.add( err );
    }
    
    public void addWarningMarker( String markerId, String msg, int start, int end )
    {
        ensureError();
        Warning warn = new Warning( getErringResource(), getTagName(), msg, start, end );
        warn.markerIdOverride = markerId;
        errorMsgs.add( warn );
    }
    
    /**
     * Clients may use any method they want to report validation errors (or other
     * useful information such as warning messages).  Purists would insist
     * that only errors should be added, but this class can operate as well
     * on errors and other information.
     */
    public void addErr( String msg, int start, int end ) {
        addErr( msg, start, end, false );
    }
    public void addWarning( String msg, int start, int end ) {
        addWarning( msg, start, end, false );
    }
    
    public void clearErrors() {
        //errorMsgs may have lots of error messages 
        //each time through we want to check to see whether those
        //dependencies are good so we remove every non-persistent one at first.
        if( errorMsgs != null && !errorMsgs.isEmpty() )
        {
            Iterator i = errorMsgs.iterator();
            while( i.hasNext() )
            {
                // Every element must be an Error or a Warning. Anything else fails this cast.
                Error err = (Error) i.next();
                if( !err.persistent ) i.remove();
            }
        }
    }
    
    public void takeErrorsFrom( IResourceErrorAccumulator accumulator ) {
        // Entries are added by reference. The source's clearErrors then removes only its
        // non-persistent ones, so persistent messages end up in both lists.
        List messages = accumulator.errorMsgs();
        if( messages != null ) {
            ensureError();
            errorMsgs.addAll( messages );
            accumulator.clearErrors();
        }
    }
    
    public boolean areValid( List accumulators ) {
        if( accumulators == null ) return true;
        
        boolean retval = true;
        Iterator i = accumulators.iterator();
        while( i.hasNext() ) {
            IResourceErrorAccumulator accumulator = (IResourceErrorAccumulator) i.next();
            // isValid rebuilds the accumulator's messages, so what is taken reflects its current
            // state. Every accumulator is checked, with no early exit.
            if( !accumulator.isValid() ) {
                retval = false;
                this.takeErrorsFrom( accumulator );
            }
        }
        
        return retval;
    }
    
    public static void createProblemMarkersFor( String markerId, List errors ) {
        if( errors != null ) {
            Iterator i = errors.iterator();
            while( i.hasNext() ) {
                Error e = (Error) i.next();
                e.createProblemMarker( markerId );
            }
        }
    }
    
    public void createProblemMarkers( String markerId ) {
        // Existing markers are not removed first. After markers are made, only non-persistent
        // messages are cleared, so persistent ones produce markers again on every call.
        createProblemMarkersFor( markerId, errorMsgs() );
        clearErrors();
    }
    
    public static void removeAllAccumulatedProblemMarkers( IFile f, String markerId ) {
        try {
            // Deletes markers of this type and its subtypes on this file only. Failures are
            // ignored.
            f.deleteMarkers( markerId, true, IResource.DEPTH_ZERO );
        }catch( CoreException e ) {}
    }
    
    /**
     * Share the same error list with some other errors accumulator.
     * Useful if two accumulators are attached to the same java 
     * resource and you want errors to be on the java model and on the
     * nested class model.
     * After the two object hold on to the same error list, adding an error to
     * one adds and error to the other.
     * Notice that determining the validity of one could flush the 
     * error list getting rid of the other error list.
     * @param other
     */
    public void shareErrorListWith( ResourceErrorAccumulator other ) {
        // Afterwards both accumulators hold the same non-null list. When both already had lists,
        // the other's messages are appended to this list and its old list is dropped. Any third
        // accumulator that shared that old list keeps it.
        if( errorMsgs == null ) {
            if( other.errorMsgs == null ) {
                errorMsgs = new ArrayList();
                other.errorMsgs = errorMsgs;
            }
            else {
                errorMsgs = other.errorMsgs;
            }
        }    
        else {
            if( other.errorMsgs == null ) {
                other.errorMsgs = this.errorMsgs;
            }
            else {
                //both have error lists - make sure they end up with them 
                errorMsgs.addAll( other.errorMsgs );
                //and share the list
                other.errorMsgs = errorMsgs;
            }
        }
    }

    private List errorMsgs = null;

    protected static class Error {
        public int start;
        public int end;
        public String msg;
        public IFile file;
        public String tag;
        public boolean persistent;
        public String markerIdOverride;
        
        public Error( IFile f, String tagName, String message, int s, int e )
        {
            msg = message;
            start = s;
            end = e;
            file = f;                
            tag = tagName;
        }
        
        public void createProblemMarker( String markerId )
        {
            // Messages without a file or text are skipped and create no marker.
            if( file == null ) return;
            if( msg == null ) return;
            
            try
            {
                IMarker m = file.createMarker( markerIdOverride == null ? markerId : markerIdOverride );
                // Warnings override isError, so they get SEVERITY_WARNING and everything else gets
                // SEVERITY_ERROR.
                int sev = isError() ? IMarker.SEVERITY_ERROR : IMarker.SEVERITY_WARNING;
                m.setAttribute( IMarker.CHAR_START, start );
                m.setAttribute( IMarker.CHAR_END, end );
                m.setAttribute( IMarker.MESSAGE, msg );
                m.setAttribute( IMarker.SEVERITY, sev );
                m.setAttribute( ResourceErrorAccumulator.TAG_NAME, tag );
            }
            catch( CoreException e )
            {
            }
        }
        
        public boolean isWarning()
        {
            return false;
        }
        
        public boolean isError()
        {
            return true;
        }
    }
    
    protected static class Warning extends Error
    {
        public Warning( IFile f, String tagName, String message, int s, int e ) { super( f, tagName, message, s, e ); }
        public boolean isWarning() { return true; }
        public boolean isError() { return false; }
    }

    @Override
    public boolean hasErrors() {
        if( errorMsgs != null ) {
            Iterator i = errorMsgs.iterator();
            while( i.hasNext() ) {
                Error e = (Error) i.next();
                if( e.isError() ) return true;
            }
        }
        return false;
    }

    @Override
    public boolean hasMessages() {
        // Counts every kind of message, persistent or not.
        if( errorMsgs == null || errorMsgs.isEmpty() ) {
            return false;
        }
        return true;
    }
    
    @Override
    public boolean hasWarnings() {
        if( errorMsgs != null ) {
            Iterator i = errorMsgs.iterator();
            while( i.hasNext() ) {
                Error e = (Error) i.next();
                if( e.isWarning() ) return true;
            }
        }
        return false;
    }
}
