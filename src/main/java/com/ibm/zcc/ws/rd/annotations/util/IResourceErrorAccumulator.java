package com.ibm.zcc.ws.rd.annotations.util;

import java.util.List;

import org.eclipse.core.resources.IFile;

/**
 * The interface for any object that wants to accumulate errors related to a 
 * specific resource. 
 */
public interface IResourceErrorAccumulator {
    
    
    /**
     * Returns the file resource in which any errors are to be found 
     * for generated objects it could be a jsp file for example (so
     * the user doesn't actually see the java resource that gets
     * compiled to the class file. We want them to know 
     * which file to correct in order to avoid an error.
     * @return
     */
    public IFile getErringResource();
    
    /**
     * Can be called to see whether this object has no errors.  This method
     * should always return a valid result and should always get rid of any
     * currently accumulated errors (to avoid the problem of trying to
     * figure out whether the object was ever valid). 
     * @return
     */
    public boolean isValid();
    
    /**
     * List of error messages or null if there is no currently cached list.  
     * This allows for subclasses that want fancier behavior such as separate
     * classification of different errors (such as whether they are errors or warnings).
     * @return
     */
    public List errorMsgs();

    /**
     * Whether this object has any error as opposed to a warning or just a regular message.
     * If true, this error should be addressed before production deployment.
     * @return
     */
    public boolean hasErrors();

    /**
     * Whether this object has any warnings.
     * @return
     */
    public boolean hasWarnings();
    
    /**
     * Whether this error accumulator holds any message whatsoever (regular messages, warnings or errors).
     * @return
     */
    public boolean hasMessages();
    
    /**
     * Add the error message and position to any internal data structures.
     * If persistent is true, then the error cannot be cleared by clearErrors calls
     * (and they will be transferred when takeErrorsFrom is used). 
     * This is meant for cases where the use of the data structure is leaking. The value
     * can hold data over for bigger periods and the errors should persist even when
     * they are removed from the actual UI.
     * @param msg to be displayed
     * @param start is the character position of the start of the message
     * @param end is the character position of the end of the message
     */
    public void addErr(String msg, int start, int end, boolean persistent);
    /**
     * Warning counterpart of the persistent addErr. The message is reported as a warning instead
     * of an error, so it counts for hasWarnings but not for hasErrors. When persistent is true it
     * survives clearErrors, just as a persistent error does.
     */
    public void addWarning(String msg, int start, int end, boolean persistent);
    
    /**
     * Version of the addErr that adds messages that are only valid while they
     * are the current contents of the data structure.
     * @param msg to be displayed
     * @param start is the character position of the start of the message
     * @param end is the character position of the end of the message
     */
    public void addErr(String msg, int start, int end);
    /**
     * Warning counterpart of the three-argument addErr. The warning is non-persistent, so the next
     * clearErrors, isValid or createProblemMarkers call removes it. start and end are character
     * positions in the file returned by getErringResource.
     */
    public void addWarning(String msg, int start, int end);
    
    /**
     * Removes all non-persistent errors and warnings related to the object.
     */
    public void clearErrors();


    
    /**
     * Take the errors from the passed in accumulator.
     * @param accumulator
     */
    public void takeErrorsFrom(IResourceErrorAccumulator accumulator);
    
    /**
     * Go through the list and ensure that all accumulators are valid.  The errors of
     * those that are not are taken into this accumulator.
     * @param accumulators
     * @return whether or not all are valid
     */
    public boolean areValid(List accumulators);
 
    /**
     * Create problem markers for the accumulated errors.
     * @param errorMarkerId
     */
    public void createProblemMarkers(String errorMarkerId);

}
