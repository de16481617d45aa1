package org.chiba.xml.xforms;

/**
 * Stand-in for Chiba's Submission (an xforms:submission element), which no registry serves;
 * DorviTor only receives it in SubmissionHandler.submit.
 */
public class Submission {
}
