/*
 * Names the command-line options as string constants and declares how the parsed options are read.
 * As Main uses it, setArgs receives the raw arguments first, the has queries then steer the run,
 * and setDefaultOutDir supplies an output directory when no outdir option was given. Most
 * accessors throw CommandLineOptionsException, but hasNoUniqueDirOption, hasOutDirOption,
 * setDefaultOutDir and displayHelpOn declare none. File-valued options come back as File objects,
 * tables as a collection of strings, and testware as a plain string.
 */
package com.ralnoro.oq.api;

import com.ralnoro.oq.CommandLineOptionsException;

import java.io.File;
import java.util.Collection;

public interface ICommandLineOptions
{
    /**
     * Option names kept as plain strings; the help option alone is the single letter "h".
     */
    public String   CONFIG_OPTION      = "config";
    public String   HELP_OPTION        = "h";
    public String   NO_DISPLAY_OPTION  = "no_display";
    public String   NO_REPORTS_OPTION  = "no_report";
    public String   NO_UNIQUE_DIR_OPTION = "no_unique_dir";
    public String   OUT_DIR_OPTION     = "outdir";
    public String   QUIET_OPTION       = "quiet";
    public String   SAS_ROOT_OPTION    = "sasroot";
    public String   TABLES_OPTION      = "tables";
    public String   TESTWARE_OPTION    = "testware";
    public String   VERBOSE_OPTION     = "verbose";

    void            displayHelpOn(IDestination destination);

    File            getConfigOption() throws CommandLineOptionsException;

    File            getOutDirOption() throws CommandLineOptionsException;

    File            getSasRootOption() throws CommandLineOptionsException;

    public Collection<String>
                    getTablesOption() throws CommandLineOptionsException;

    String          getTestwareOption() throws CommandLineOptionsException;

    boolean         hasConfigOption() throws CommandLineOptionsException;

    boolean         hasHelpOption() throws CommandLineOptionsException;

    boolean         hasNoDisplayOption() throws CommandLineOptionsException;

    boolean         hasNoReportsOption() throws CommandLineOptionsException;

    boolean         hasNoUniqueDirOption();

    boolean         hasOutDirOption();

    boolean         hasQuietOption() throws CommandLineOptionsException;

    boolean         hasVerboseOption() throws CommandLineOptionsException;

    void            setArgs(String ... args) throws CommandLineOptionsException;

    void            setDefaultOutDir(String outDir);
}
