/*
 * Gives final report resource names and whether reports are turned off; both can throw
 * FinalReportsException.
 */
package com.ralnoro.oq.api;

import com.ralnoro.oq.FinalReportsException;

public interface IFinalReports
{
    String[]        getResources() throws FinalReportsException;

    boolean         noReport() throws FinalReportsException;
}
