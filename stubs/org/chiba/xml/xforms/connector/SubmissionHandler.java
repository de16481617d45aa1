package org.chiba.xml.xforms.connector;

import java.util.Map;

import org.chiba.xml.xforms.Submission;
import org.chiba.xml.xforms.exception.XFormsException;
import org.w3c.dom.Node;

/**
 * Stand-in for Chiba's SubmissionHandler, which no registry serves: submits an instance and
 * answers the response as a map.
 */
public interface SubmissionHandler {
   Map submit(Submission aSubmission, Node aInstance) throws XFormsException;
}
