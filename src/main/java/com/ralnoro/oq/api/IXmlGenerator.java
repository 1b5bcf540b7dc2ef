/*
 * Writes an index XML, and a per-test XML from an actual return code and an IOutput.
 */
package com.ralnoro.oq.api;

import com.ralnoro.oq.XmlGeneratorException;

public interface IXmlGenerator
{
    void            generateIndexXml() throws XmlGeneratorException;

    void            generateTestXml(int actualRc, IOutput output) throws XmlGeneratorException;
}
