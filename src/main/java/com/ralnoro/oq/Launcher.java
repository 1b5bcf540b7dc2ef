package com.ralnoro.oq;

import com.ralnoro.oq.api.ILauncher;
import com.ralnoro.oq.api.IWorkingDirectory;
import com.ralnoro.oq.util.Assert;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The Launcher class is used to "launch" SAS jobs.
 *
 */
public class Launcher implements ILauncher
{
	private String name;

	private IWorkingDirectory workingDirectory;

	private List<String> arguments;

	/**
	 * Creates an instance of the Launcher class. The user can specify a list of
	 * commands along with the name.
	 *
	 * @param workingDirectory the directory to run in.
	 * @param name the name of the executable.
	 * @param args the commands to use.
	 */
	public Launcher(IWorkingDirectory workingDirectory, String name, List<String> args)
	{
		super();

		Assert.assertIsNotNull(workingDirectory, "workingDirectory");
		Assert.assertIsNotNull(name, "name");
		
		setWorkingDirectory(workingDirectory);
		setName(name);
		setArguments(args);
	}

	/**
	 * Order is executable name, stored arguments, then per-call arguments.
	 */
	private List<String> createCommand(String ... args)
	{
		List<String> command = new ArrayList<String>(15);

		String name = getName();
		command.add(name);

		List<String> arguments = getArguments();
		command.addAll(arguments);

		command.addAll(Arrays.asList(args));

		return command;
	}

	private ProcessBuilder createProcessBuilder(List<String> command)
	{
		ProcessBuilder builder = new ProcessBuilder(command);
		File directory = getDirectory();
		
		// Also removes the "-outputpath" flag and its value from the command, so it must run
		// before the builder starts the process, which shares this list.
		String outputPath = getOutputPath(command);
		
		if(outputPath != null)
		{
			directory = new File(outputPath);
		}

		builder.directory(directory);
		// Nothing reads the job's output, so it is discarded rather than left to fill a pipe.
		builder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
		builder.redirectError(ProcessBuilder.Redirect.DISCARD);

		return builder;
	}

	/**
	 * @return the launch arguments, created empty on first use.
	 */
	private List<String> getArguments()
	{
		synchronized(this)
		{
			if (arguments == null)
			{
				setArguments(new ArrayList<String>(5));
			}

			return arguments;
		}
	}

	private File getDirectory()
	{
		IWorkingDirectory workingDirectory = getWorkingDirectory();
		File directory = workingDirectory.get();

		return directory;
	}

	/**
	 * @return the name of the executable.
	 */
	private String getName()
	{
		return name;
	}
	
	private String getOutputPath(List<String> command)
	{
		// The last argument has no value after it, so it is never taken as the flag.
		for(int i = 0; i < command.size() - 1; i++)
		{
			String output = command.get(i);
			output = output.toLowerCase();
			
			// Case-insensitive substring match, so any argument containing "-outputpath" triggers it.
			if(output.contains("-outputpath"))
			{
				String outputPath = command.get(i + 1);
				
				// The value is removed before the flag so index i still refers to the flag.
				command.remove(i + 1);
				command.remove(i);
				
				return outputPath;
			}
		}
		
		return null;
	}

	private IWorkingDirectory getWorkingDirectory()
	{
		return workingDirectory;
	}

	@Override
	public final int launch(String ... args) throws LauncherException
	{
		List<String> command = createCommand(args);
		ProcessBuilder builder = createProcessBuilder(command);

		return start(builder);
	}

	/**
	 * Sets the launch arguments.
	 *
	 * @param arguments the new arguments.
	 */
	private void setArguments(List<String> arguments)
	{
		synchronized(this)
		{
			this.arguments = arguments;
		}
	}

	/**
	 * Sets the name of the executable.
	 *
	 * @param name the new name.
	 */
	private void setName(String name)
	{
		this.name = name;
	}

	private void setWorkingDirectory(IWorkingDirectory workingDirectory)
	{
		this.workingDirectory = workingDirectory;
	}

	private int start(ProcessBuilder builder) throws LauncherException 
	{
		try
		{
			Process process = builder.start();

			// Blocks until the process exits; the exit code becomes the launch result.
			return process.waitFor();
		}
		catch(IOException | InterruptedException exception)
		{
			throw new LauncherException("Failed to launch!", exception);
		}
	}
}
