/*
 * Describes one table's output as passed to XML test generation: paths, extra arguments, return
 * code, sysin text and a message form.
 */
package com.ralnoro.oq.api;

import java.util.List;

public interface IOutput
{
    String          getDataPath();

    List<String>    getExtraArgs();

    String          getOutputPath();

    int             getReturnCode();

    String          getSysin();

    String          toMessage();
}
