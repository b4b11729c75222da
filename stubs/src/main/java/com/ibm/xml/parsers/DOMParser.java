/*
 * Stand-in for the XML parser that BOCOMB2COPReply imports under this name: xerces' DOM parser,
 * nothing more.
 */
package com.ibm.xml.parsers;

public class DOMParser extends org.apache.xerces.parsers.DOMParser {
}
