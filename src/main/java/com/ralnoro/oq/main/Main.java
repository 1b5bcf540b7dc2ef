/*
 * Command-line entry point that loads the arguments into the shared command-line options,
 * configures logging from them, and then runs the operation qualifier taken from the instance
 * registry. Each helper fetches the options from InstanceRegistry.getInstance() itself rather than
 * receiving them as a parameter. A help flag prints the help and exits with 0, and a missing
 * outdir option leads to an interactive prompt on standard input. Option errors print their
 * message followed by the help text, and the registry is disposed before the process exits with
 * the run's return code.
 */
package com.ralnoro.oq.main;

import com.ralnoro.oq.CommandLineOptionsException;
import com.ralnoro.oq.api.ICommandLineOptions;
import com.ralnoro.oq.api.IDestination;
import com.ralnoro.oq.api.IInstanceRegistry;
import com.ralnoro.oq.api.ILog;
import com.ralnoro.oq.api.IOperationQualifier;
import com.ralnoro.oq.util.Utility;
import com.ralnoro.oq.util.registry.InstanceRegistry;

import java.util.Scanner;

public class Main
{
    /**
     * Prints the option help to the registry's destination; main calls it both for the help flag
     * and after an option error.
     */
    private static void displayHelp()
    {
        final IInstanceRegistry instanceRegistry =
            InstanceRegistry.getInstance();

        final ICommandLineOptions commandLineOptions =
            instanceRegistry.getCommandLineOptions();

        final IDestination destination = instanceRegistry.getDestination();

        commandLineOptions.displayHelpOn(destination);
    }

    private static boolean hasHelpOption() throws CommandLineOptionsException
    {
        final IInstanceRegistry instanceRegistry =
            InstanceRegistry.getInstance();

        final ICommandLineOptions commandLineOptions =
            instanceRegistry.getCommandLineOptions();

        final boolean rc = commandLineOptions.hasHelpOption();

        return rc;
    }

    /**
     * Unlike the other queries here, this one declares no CommandLineOptionsException, matching
     * the interface.
     */
    private static boolean hasOutDirOption()
    {
        final IInstanceRegistry instanceRegistry =
            InstanceRegistry.getInstance();

        final ICommandLineOptions commandLineOptions =
            instanceRegistry.getCommandLineOptions();

        final boolean rc = commandLineOptions.hasOutDirOption();

        return rc;
    }

    /**
     * main calls this before any query on the options, so every later has call works on these
     * arguments.
     */
    private static void initializeCommandLineOptions(String[] args)
        throws CommandLineOptionsException
    {
        final IInstanceRegistry instanceRegistry =
            InstanceRegistry.getInstance();

        final ICommandLineOptions commandLineOptions =
            instanceRegistry.getCommandLineOptions();

        commandLineOptions.setArgs(args);
    }

    /**
     * Quiet and verbose are passed on independently; when both flags are given, how they combine
     * is up to the ILog implementation.
     */
    private static void initializeLog() throws CommandLineOptionsException
    {
        final IInstanceRegistry instanceRegistry =
            InstanceRegistry.getInstance();

        final ICommandLineOptions commandLineOptions =
            instanceRegistry.getCommandLineOptions();

        final ILog log = Utility.getLog();

        final boolean quiet = commandLineOptions.hasQuietOption();
        final boolean verbose = commandLineOptions.hasVerboseOption();

        log.setQuiet(quiet);
        log.setVerbose(verbose);
    }

    public static void main(String[] args)
    {
        // Stays -1 when an option error is caught, so the process then exits with -1 instead of a
        // run result.
        int rc = -1;

        try
        {
            initializeCommandLineOptions(args);

            initializeLog();

            boolean helpOption = hasHelpOption();

            if (helpOption)
            {
                // Display options and exit.

                displayHelp();

                // Exits here, so neither the out-dir prompt nor the run is reached.
                System.exit(0);
            }

            boolean hasOutDirOption = hasOutDirOption();

            // The user is asked only when no outdir option was given, and the answer becomes the
            // default out directory.
            if (! hasOutDirOption)
            {
                String outDir = promptForOutDir();

                setDefaultOutDir(outDir);
            }

            final IInstanceRegistry instanceRegistry =
                InstanceRegistry.getInstance();

            final IOperationQualifier operationQualifier =
                instanceRegistry.getOperationQualifier();

            // Zero from the qualifier signals success and non-zero signals failure; the value
            // becomes the exit code.
            rc = operationQualifier.run();
        }
        catch (CommandLineOptionsException exception)
        {
            // The error message goes to standard error, then the help text shows the valid
            // options.
            final String message = exception.getMessage();
            System.err.println(message);
            displayHelp();
        }
        finally
        {
            // Runs after a normal run or a caught option error, releasing the registry before the
            // exit call.
            InstanceRegistry.dispose();
        }

        System.exit(rc);
    }

    /**
     * Closing the Scanner also closes System.in, so standard input can't be read again after this
     * prompt.
     */
    private static String promptForOutDir()
    {
        try (final Scanner scanner = new Scanner(System.in))
        {
            System.out.print(
                "Please specify a directory where the output files should go [.]: ");

            // Standard input already at its end counts as an empty line.
            final String filePath = scanner.hasNextLine() ? scanner.nextLine() : "";

            // An empty line takes the "." default.
            if (filePath.isEmpty())
            {
                return ".";
            }

            // Only an empty answer is replaced, so a single space comes back as " " rather than
            // ".".
            return filePath;
        }
    }

    /**
     * Stores the prompted directory on the shared options object when no outdir option was
     * supplied.
     */
    private static void setDefaultOutDir(String outDir)
    {
        final IInstanceRegistry instanceRegistry =
            InstanceRegistry.getInstance();

        final ICommandLineOptions commandLineOptions =
            instanceRegistry.getCommandLineOptions();

        commandLineOptions.setDefaultOutDir(outDir);
    }
}
