/*
 * Prepares the working directory for the final SAS report run and supplies the SAS arguments that
 * launch it. The constructor copies every regular file in the report/data resource folder beside
 * this class into the working directory. Unless no_report was given, it then writes an
 * autoexec.sas that sets InputPath and OutputPath to that directory and creates an html
 * subdirectory. getResources later builds the -sysin and -autoexec arguments from the testware
 * option and the same directory. Resource files are read from the class path on disk or, when
 * packaged, through the jar's file system.
 */
package com.ralnoro.oq;

import com.ralnoro.oq.api.ICommandLineOptions;
import com.ralnoro.oq.api.IFinalReports;
import com.ralnoro.oq.api.IWorkingDirectory;
import com.ralnoro.oq.util.Assert;
import com.ralnoro.oq.util.FileUtility;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class FinalReports implements IFinalReports {

	private static final String AUTOEXEC_SAS_FILENAME = "autoexec.sas";
	/**
	 * Report program read from the testware directory and passed to SAS as -sysin.
	 */
	private static final String XML2PDF_FILENAME = "sasoq.sas";

	private IWorkingDirectory workingDirectory;
	private ICommandLineOptions commandLineOptions;

	/**
	 * Both collaborators must be non-null. Files are written during construction, so a failure
	 * partway leaves the earlier copies in place and is rethrown here with its message wrapped
	 * again.
	 */
	public FinalReports(
		IWorkingDirectory workingDirectory,
		ICommandLineOptions commandLineOptions)
		throws FinalReportsException,
		CommandLineOptionsException {
		Assert.assertIsNotNull(commandLineOptions, "commandLineOptions");
		Assert.assertIsNotNull(workingDirectory, "workingDirectory");
		
		setWorkingDirectory(workingDirectory);
		setCommandLineOptions(commandLineOptions);

		try {
			createFiles();
			createHtmlDirectory();
		} catch (FinalReportsException exception) {
			String message =
				String.format("Failed to created an instance of FinalReports: %s",
					exception.getMessage());
			throw new FinalReportsException(message, exception);
		}
	}

	private void appendToFile(
		Path path,
		String content)
		throws IOException {
		// Null content writes nothing and leaves the new file empty.
		if (content == null) {
			return;
		}

		try {
			byte[] bytes =
				content.getBytes(StandardCharsets.ISO_8859_1);			
			// CREATE alone writes from offset zero without truncating; createFile passes a file it
			// has just made empty, so the file ends up holding exactly these bytes.
			Files.write(path, bytes, StandardOpenOption.CREATE);

		} catch (IOException exception) {
			String message =
				String.format("Failed to append to file: %s",
					exception.getMessage());
			throw new IOException(message, exception);
		}
	}

	/**
	 * Creates the working directory and any missing ancestors first; Files.createFile then throws
	 * if the file already exists, so a second construction over the same directory fails.
	 */
	private void createFile(File file, String content) throws FinalReportsException {
		File parent = getDirectory();
		Path parentPath = parent.toPath();
		Path filePath = file.toPath();
		try {
			Files.createDirectories(parentPath);
			Files.createFile(filePath);
			appendToFile(filePath, content);
		} catch (IOException exception) {
			String message =
				String.format("Failed to create file: %s",
					exception.getMessage());
			throw new FinalReportsException(message, exception);			
		}
	}

	private void createFiles()
		throws FinalReportsException {
		File reportDirectory = FileUtility.get(FinalReports.class, "report/data");		
		createStaticFiles(reportDirectory);

		// No autoexec is written when no_report was given.
		if (hasNoReportsOption()) {
			return;
		}

		File sasFile = getAutoexecFile();			
		File directory = getDirectory();
		String path = directory.getAbsolutePath();
		// The %% escapes give the literal % of SAS %let; for a working directory /w the file holds
		// "%let InputPath=/w;" and "%let OutputPath=/w;", each ending in CRLF.
		String command = 
			String.format("%%let InputPath=%s;\r\n%%let OutputPath=%s;\r\n", path, path);			
		createFile(sasFile, command);
	}
	
	/**
	 * An existing html directory is left as it is, since the boolean result of mkdir is not
	 * checked.
	 */
	private void createHtmlDirectory() 
		throws FinalReportsException {
		
		if (hasNoReportsOption()) { 
			return;
		}		
		IWorkingDirectory workingDirectory = getWorkingDirectory();
		File directory = workingDirectory.get();
		File html = new File(directory, "html");
		html.mkdir();
	}
	
	/**
	 * Copies one resource into the working directory under its bare file name.
	 */
	private void createStaticFile(Path path) throws FinalReportsException {
		String content = getContent(path);
		
    	File directory = getDirectory();
    	File copy = new File(directory, path.getFileName().toString());
    	createFile(copy, content);
	}
	
	private void createStaticFiles(
		File reportDirectory)
		throws FinalReportsException {
		// Only regular files directly inside the folder are copied; getPaths does not descend into
		// subfolders.
		List<Path> paths = getPathsFromResourceJAR("report/data");
		for(Path path: paths) {
			createStaticFile(path);
		}
	}

	private File getAutoexecFile() {
		File directory = getDirectory();
		return new File(directory, AUTOEXEC_SAS_FILENAME);
	}

	private ICommandLineOptions getCommandLineOptions() {
		return Assert.getNotNullValue(this.commandLineOptions, "commandLineOptions");
	}

	private String getContent(
		Path path) 
		throws FinalReportsException  {
		byte[] data = readAllBytes(path);
		// Decoded as ISO-8859-1, the charset appendToFile writes, so every byte is copied as is.
		String content = new String(data, StandardCharsets.ISO_8859_1);
		return content;
	}
	
	private File getDirectory() {
		IWorkingDirectory workingDirectory = getWorkingDirectory();
		File directory = workingDirectory.get();	
		return directory;
	}	

     //This returns the respective path of the file based on the URI
     private Path getPath(String folder, URI uri) throws IOException{


          // Paths.get cannot resolve a jar: URI unless a zip file system for it is open, so the
          // jar is opened as one and the folder is found by its entry path.
          if("jar".equals(uri.getScheme()))
          {
               // The jar's file system stays open, so a later call in the same JVM takes it again.
               FileSystem fileSystem;
               try {
                    fileSystem = FileSystems.newFileSystem(uri, Collections.emptyMap());
               } catch (FileSystemAlreadyExistsException exception) {
                    fileSystem = FileSystems.getFileSystem(uri);
               }
               // The entry path repeats this class's package because getResource resolved the
               // relative folder name against it.
               Path myPath = fileSystem.getPath("com/ralnoro/oq/" + folder);
               return myPath;
          }else{
               // Classes on disk give a file: URI that maps straight to a path.
               Path myPath = Paths.get(uri);
               return myPath;
          }
     }


     //This returns the path of all of the files in a particular folder
     private List<Path> getPaths(Path myPath) throws IOException {
          // Depth 1 visits the folder and its direct children, and the regular-file filter drops
          // the folder itself; try-with-resources closes the directory stream.
          try (Stream<Path> walk = Files.walk(myPath, 1).filter((path) -> Files.isRegularFile(path))) {
               List<Path> paths = walk.collect(Collectors.toList());
               return paths;
          }

     }

     //Get all files from folder in JAR
     private List<Path> getPathsFromResourceJAR(String folder) 
          throws FinalReportsException {

          try {
               // A relative name is resolved against this class's package, com/ralnoro/oq.
               URL url = FinalReports.class.getResource(folder);
               // getResource returns null for a missing folder, which is reported here with the
               // folder's name.
               if (url == null) {
                    String message =
                              String.format("Failed to find resource for %s.", folder);
                    throw new FinalReportsException(message);
               }              
               URI uri = url.toURI();
               Path myPath = getPath(folder, uri);
               List<Path> paths = getPaths(myPath);              
               return paths;
          } catch (URISyntaxException exception) {
               throw new FinalReportsException("Error converting url to uri: ", exception);
          } catch (IOException exception) {
               throw new FinalReportsException("Error getting path: ", exception);
          }
     }

	/**
	 * Rewraps option errors as FinalReportsException so the constructor's steps throw a single
	 * type.
	 */
	private boolean hasNoReportsOption()
		throws FinalReportsException {
		try {
			ICommandLineOptions commandLineOptions = getCommandLineOptions();
			return commandLineOptions.hasNoReportsOption();
		} catch (CommandLineOptionsException exception) {
			String message =
				String.format("Failed to get reports option: %s", exception.getMessage());
			throw new FinalReportsException(message, exception);
		}
	}
	
	/**
	 * Example: testware /t and working directory /w give -sysin /t/sasoq.sas -autoexec
	 * /w/autoexec.sas; a relative testware such as "." is made absolute against the process's
	 * current directory.
	 */
	public String[] getResources()
		throws FinalReportsException {
		File sysinFile = getSasoqFile();
		String sysin = sysinFile.getAbsolutePath();
		
		File autoexecFile = getAutoexecFile();
		String autoexec = autoexecFile.getAbsolutePath();
		
		String[] resources = new String[]{"-sysin", sysin, "-autoexec", autoexec};
		
		return resources;
	}

	private File getSasoqFile()
		throws FinalReportsException {
		try {
			String testware = getTestwareOption();
			return new File(testware, XML2PDF_FILENAME);
		} catch (CommandLineOptionsException exception) {
			String message =
				String.format("Failed to get testware option: %s",
					exception.getMessage());
			throw new FinalReportsException(message, exception);
		}
	}

	private String getTestwareOption()
		throws CommandLineOptionsException {
		ICommandLineOptions commandLineOptions = getCommandLineOptions();
		return commandLineOptions.getTestwareOption();
	}

	private IWorkingDirectory getWorkingDirectory() {
		return this.workingDirectory;
	}	

	/**
	 * Exposes the no_report flag to callers, with option errors wrapped as FinalReportsException.
	 */
	public boolean noReport() throws FinalReportsException {
		boolean noReport = hasNoReportsOption();
		return noReport;
	}

	private byte[] readAllBytes(
		Path path)
		throws FinalReportsException {
		try {
			return Files.readAllBytes(path);
		} catch (IOException exception) {
			String message =
				String.format("Failed to read all bytes from %s", path);
			throw new FinalReportsException(message, exception);
		}
	}

	/**
	 * Replaces the options after construction; later getResources and noReport calls read the new
	 * object, and a null makes them fail the assert.
	 */
	public void setCommandLineOptions(ICommandLineOptions commandLineOptions) {
		this.commandLineOptions = commandLineOptions;
	}

	private void setWorkingDirectory(IWorkingDirectory workingDirectory) {
		this.workingDirectory = workingDirectory;
	}	

}
