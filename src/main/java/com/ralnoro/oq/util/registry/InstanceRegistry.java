package com.ralnoro.oq.util.registry;

import com.ralnoro.oq.CommandLineOptions;
import com.ralnoro.oq.CommandLineOptionsException;
import com.ralnoro.oq.ConsoleDestination;
import com.ralnoro.oq.DirectoryNameGenerator;
import com.ralnoro.oq.FinalReports;
import com.ralnoro.oq.FinalReportsException;
import com.ralnoro.oq.FoundationProductLicense;
import com.ralnoro.oq.Launcher;
import com.ralnoro.oq.OperationQualifier;
import com.ralnoro.oq.PlatformManager;
import com.ralnoro.oq.ProductLicenseException;
import com.ralnoro.oq.ProductLicenseProvider;
import com.ralnoro.oq.VaProductLicense;
import com.ralnoro.oq.WorkingDirectory;
import com.ralnoro.oq.XmlGenerator;
import com.ralnoro.oq.api.ICommandLineOptions;
import com.ralnoro.oq.api.IDateProvider;
import com.ralnoro.oq.api.IDestination;
import com.ralnoro.oq.api.IDirectoryNameGenerator;
import com.ralnoro.oq.api.IFinalReports;
import com.ralnoro.oq.api.IFoundationProductLicense;
import com.ralnoro.oq.api.IInstanceRegistry;
import com.ralnoro.oq.api.ILauncher;
import com.ralnoro.oq.api.IOperationQualifier;
import com.ralnoro.oq.api.IPlatformManager;
import com.ralnoro.oq.api.IProductLicenseProvider;
import com.ralnoro.oq.api.IStoppable;
import com.ralnoro.oq.api.ITablesProvider;
import com.ralnoro.oq.api.IVaProductLicense;
import com.ralnoro.oq.api.IWorkingDirectory;
import com.ralnoro.oq.api.IXmlGenerator;
import com.ralnoro.oq.misc.DateProvider;
import com.ralnoro.oq.table.TablesProvider;
import com.ralnoro.oq.util.Assert;
import com.ralnoro.oq.util.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lazily builds and caches one object per interface, wiring dependencies by calling the public
 * getters, so each shared object is created once per registry lifetime.
 */
public class InstanceRegistry
	implements IInstanceRegistry
	{

	/**
		The default initial size of the instances map.
	**/
	private static final int DEFAULT_SIZE = 25;

	/**
		The shared instance of this class.
	**/
	private static InstanceRegistry instance;

	/**
		The map of classes to instances.
		For thread safety, this shall be accessed only when holding the lock on the object itself.
	**/
	private Map<Class<?>, Object> instances;

	/**
		The list of stoppable instances.
		For thread safety, this shall be accessed only when holding the lock on the object itself.
	**/
	private List<IStoppable> stoppables;

	/**
		This flag indicates whether or not the instances map has been initialized.
		The flag is set to true when instances are created and it is set to false when they are
		destroyed.
		For thread safety, this shall be accessed only when holding the lock on the object itself.
	**/
	private boolean initialized;

	/**
		This method shall be called to dispose of this class and its associated resources.
		This shall be called after using the shared copy of this class.
	**/
	public static void dispose()
		{
		// The same class lock as getInstance, so a dispose cannot interleave with creation of the
		// shared registry.
		synchronized (InstanceRegistry.class)
			{
			if (instance == null) { return; }
			instance.stop();
			// The next getInstance call builds a fresh registry with an empty map, so every object
			// is created again on demand.
			instance = null;
			}
		}

	/**
		This method provides access to the shared instance of this class.
		@return The shared instance of this class.
	**/
	public static IInstanceRegistry getInstance()
		{
		synchronized (InstanceRegistry.class)
			{
			if (instance == null)
				{
				// Start runs before the instance is returned, still under the class lock, so no
				// caller sees an unstarted registry.
				instance = new InstanceRegistry();
				instance.start();
				}
			return instance;
			}
		}

	/**
		This constructor can only be called internally.
	**/
	private InstanceRegistry()
		{
		// Do Nothing
		}

	/**
		This method adds the specified instance to this registry.
		@param clazz The class of the specified instance.
		@param instance The specified instance.
	**/
	private <T> void add(Class<T> clazz, T instance)
		{

		// Callers must already hold this registry's lock; the map is not otherwise guarded.
		assert Thread.holdsLock(this);

		Map<Class<?>, Object> instances = getInstances();
		instances.put(clazz, instance);
		}


	/**
		This method adds the specified stoppable to this registry.
		@param stoppable The specified stoppable.
	**/
	@SuppressWarnings("unused")
	private void addStoppable(IStoppable stoppable)
		{

		assert Thread.holdsLock(this);

		List<IStoppable> stoppables = getStoppables();
		stoppables.add(stoppable);
		}

	/**
		This method creates a new instance of the specified class.
		@param clazz The specified class.
		@return The new instance of the specified class.
	**/
	@SuppressWarnings("unchecked")
	private <T> T create(Class<T> clazz)
		{
		// Every interface served by a public getter needs a branch here; an unlisted class falls
		// through to the exception below, so this method never returns null.
		if (clazz == ICommandLineOptions.class) { return (T) createCommandLineOptions(); }
		if (clazz == IDateProvider.class) { return (T) createDateProvider(); }
		if (clazz == IDestination.class) { return (T) createDestination(); }
		if (clazz == IDirectoryNameGenerator.class) { return (T) createDirectoryNameGenerator(); }
		if (clazz == IFinalReports.class) { return (T) createFinalReports(); }
		if (clazz == IFoundationProductLicense.class) { return (T) createFoundationProductLicense(); }
		if (clazz == ILauncher.class) { return (T) createLauncher(); }
		if (clazz == IOperationQualifier.class) { return (T) createOperationQualifier(); }
		if (clazz == IPlatformManager.class) { return (T) createPlatformManager(); }
		if (clazz == IProductLicenseProvider.class) { return (T) createProductLicenseProvider(); }
		if (clazz == ITablesProvider.class) { return (T) createTablesProvider(); }
		if (clazz == IVaProductLicense.class) { return (T) createVaProductLicense(); }
		if (clazz == IWorkingDirectory.class) { return (T) createWorkingDirectory(); }
		if (clazz == IXmlGenerator.class) { return (T) createXmlGenerator(); }
		String name = clazz.getName();
		throw new RuntimeException("Failed to create instance of " + name);
		}

	/**
		This method creates a new CommandLineOptions object.
		@return A new CommandLineOptions object.
	**/
	private ICommandLineOptions createCommandLineOptions()
		{
		return new CommandLineOptions();
		}

	/**
		This method creates a new DateProvider object.
		@return A new DateProvider object.
	**/
	private IDateProvider createDateProvider()
		{
		return new DateProvider();
		}

	/**
		This method creates a new ConsoleDestination object.
		@return A new ConsoleDestination object.
	**/
	private IDestination createDestination()
		{
		return new ConsoleDestination();
		}

	/**
		This method creates a new DirectoryNameGenerator object.
		@return A new DirectoryNameGenerator object.
	**/
	private IDirectoryNameGenerator createDirectoryNameGenerator()
		{
		// Create a new DirectoryNameGenerator instance.
		DirectoryNameGenerator instance = new DirectoryNameGenerator();

		// Get the objects needed to initialize the new instance.
		ICommandLineOptions commandLineOptions = getCommandLineOptions();
		// The date provider is taken from the registry so a replacement registered beforehand is
		// the one used for naming.
		IDateProvider dateProvider = getDateProvider();

		// Initialize the new instance.
		instance.setCommandLineOptions(commandLineOptions);
		instance.setDateProvider(dateProvider);

		// Return the initialized instance.
		return instance;
		}

	/**
		This method creates a new FinalReports instance.
		@return A new FinalReports instance.
	**/
	private IFinalReports createFinalReports()
		{
		try
			{
			IWorkingDirectory	workingDirectory		= getWorkingDirectory();
			ICommandLineOptions	commandLineOptions	= getCommandLineOptions();
			FinalReports		finalReports			= new FinalReports(workingDirectory, commandLineOptions);
			return finalReports;
			}
		catch (FinalReportsException | CommandLineOptionsException e)
			{
			// Checked exceptions from construction become unchecked, since the public getters
			// declare none.
			throw new RuntimeException("Failed to create instance of FinalReports class: " + e.getMessage());
			}
		}

	/**
		This method creates a new ProductLicense instance for the foundation product license.
		@return A new ProductLicense instance.
	**/
	private IFoundationProductLicense createFoundationProductLicense()
		{
		try
			{
			IWorkingDirectory			workingDirectory	= getWorkingDirectory();
			IFoundationProductLicense	productLicense		= new FoundationProductLicense(workingDirectory);
			return productLicense;
			}
		catch (ProductLicenseException e)
			{
			throw new RuntimeException("Failed to create instance of ProductLicense class: " + e.getMessage());
			}
		}

	/**
		This method creates a new Launcher object.
		@return A new Launcher object.
	**/
	private ILauncher createLauncher()
		{
		IPlatformManager	platformManager	= getPlatformManager();
		List<String>		listOfArgs		= new ArrayList<>(17);
		ICommandLineOptions	commandLineOptions	= getCommandLineOptions();
		try
			{
			// Arguments are appended in a fixed order: the config option first, then the
			// no-display flag, then platform flags.
			File configFile = commandLineOptions.getConfigOption();
			if (configFile != null)
				{
				listOfArgs.add("-config");
				// The absolute path keeps the argument valid regardless of the directory the
				// launched process starts in.
				listOfArgs.add(configFile.getAbsolutePath());
				}
			if (commandLineOptions.hasNoDisplayOption())
				{
				listOfArgs.add("-nodms");
				}
			}
		catch (CommandLineOptionsException e)
			{
			throw new RuntimeException("Failed to get command-line options.", e);
			}
		// Unix and Mac add no platform flags; any platform that is none of Unix, Windows or Mac is
		// rejected here.
		if (platformManager.isUnix())
			{
			// Do nothing.
			}
		else if (platformManager.isWindows())
			{
			// Windows receives two extra flags after any option-driven ones.
			listOfArgs.add("-nosplash");
			listOfArgs.add("-icon");
			}
		else if (!platformManager.isMac())
			{
			throw new RuntimeException("Failed to determine platform.");
			}

		// The working directory is obtained after the argument list is built; creating it may
		// create the directory name generator as well.
		String sasCommand = getSasCommand(commandLineOptions);
		IWorkingDirectory workingDirectory = getWorkingDirectory();

		Launcher launcher = new Launcher(workingDirectory, sasCommand, listOfArgs);
		return launcher;
		}

	/**
		This method creates a new OperationQualifier object.
		@return A new OperationQualifier object.
	**/
	private IOperationQualifier createOperationQualifier()
		{
		// Create a new OperationQualifier instance.
		OperationQualifier instance = new OperationQualifier();

		// Get the objects needed to initialize the new instance.
		IFinalReports				finalReports			= getFinalReports();
		ILauncher					launcher				= getLauncher();
		IProductLicenseProvider		productLicenseProvider	= getProductLicenseProvider();
		ITablesProvider				tablesProvider			= getTablesProvider();
		IWorkingDirectory			workingDirectory		= getWorkingDirectory();
		IXmlGenerator				xmlGenerator			= getXmlGenerator();

		// Initialize the new instance.
		instance.setFinalReports(finalReports);
		instance.setLauncher(launcher);
		instance.setProductLicenseProvider(productLicenseProvider);
		instance.setTablesProvider(tablesProvider);
		instance.setWorkingDirectory(workingDirectory);
		instance.setXmlGenerator(xmlGenerator);

		// Return the initialized instance.
		return instance;
		}

	/**
		This method creates a new PlatformManager object.
		@return A new PlatformManager object.
	**/
	private IPlatformManager createPlatformManager()
		{
		return new PlatformManager();
		}

	/**
		This method creates a new ProductLicenseProvider object.
		@return A new ProductLicenseProvider object.
	**/
	private IProductLicenseProvider createProductLicenseProvider()
		{
		// Both license objects are created, if not cached yet, before the provider that combines
		// them.
		IFoundationProductLicense	foundationProductLicense	= getFoundationProductLicense();
		IVaProductLicense			vaProductLicense			= getVaProductLicense();
		IProductLicenseProvider		instance					= new ProductLicenseProvider(foundationProductLicense, vaProductLicense);
		return instance;
		}

	/**
		This method creates a new TablesProvider object.
		@return A new TablesProvider object.
	**/
	private ITablesProvider createTablesProvider()
		{
		ICommandLineOptions		commandLineOptions		= getCommandLineOptions();
		IWorkingDirectory		workingDirectory		= getWorkingDirectory();
		// Getting the license provider here may in turn create both product licenses and the
		// working directory.
		IProductLicenseProvider	productLicenseProvider	= getProductLicenseProvider();
		ITablesProvider			tablesProvider			= new TablesProvider(commandLineOptions, workingDirectory, productLicenseProvider);
		return tablesProvider;
		}

	/**
		This method creates a new ProductLicense instance for the VA product license.
		@return A new ProductLicense instance.
	**/
	private IVaProductLicense createVaProductLicense()
		{
		try
			{
			IWorkingDirectory	workingDirectory	= getWorkingDirectory();
			IVaProductLicense	vaProductLicense	= new VaProductLicense(workingDirectory);
			return vaProductLicense;
			}
		catch (ProductLicenseException e)
			{
			throw new RuntimeException("Failed to create instance of VaProductLicense class: " + e.getMessage());
			}
		}

	/**
		This method creates a new WorkingDirectory object.
		@return A new WorkingDirectory object.
	**/
	private IWorkingDirectory createWorkingDirectory()
		{
		try
			{
			File				outDir				= getOutDir();
			WorkingDirectory	workingDirectory	= new WorkingDirectory(outDir);
			return workingDirectory;
			}
		catch (CommandLineOptionsException e)
			{
			throw new RuntimeException("Failed to create instance of WorkingDirectory class: " + e.getMessage());
			}
		}

	/**
		This method creates a new XmlGenerator object.
		@return A new XmlGenerator object.
	**/
	private IXmlGenerator createXmlGenerator()
		{
		IWorkingDirectory	workingDirectory	= getWorkingDirectory();
		IXmlGenerator		xmlGenerator		= new XmlGenerator(workingDirectory);
		return xmlGenerator;
		}

	private void debug(String format, Object... values)
		{
		Utility.debug(this, format, values);
		}

	/**
		This method gets an instance for the specified class.
		If an instance cannot be retrieved, a new one is created, registered and returned.
		If an instance cannot be created and returned, then null is returned.
		@param clazz The specified class.
		@return The instance of the specified class.
	**/
	private <T> T get(Class<T> clazz)
		{
		// Creation happens while holding the lock, and the create methods call other getters that
		// take the same lock again. Java monitors are reentrant, so nested creation on one thread
		// works, but the dependencies must not form a cycle or the calls recurse without end.
		Assert.assertIsNotNull(clazz, "clazz");

		String name = clazz.getSimpleName();

		synchronized (this)
			{
			Map<Class<?>, Object> instances = getInstances();
			@SuppressWarnings("unchecked")
			T instance = (T) instances.get(clazz);
			if (instance == null)
				{
				// A dependency created during this call is cached before this one, so one call can
				// add several entries to the map.
				instance = create(clazz);
				if (instance == null)
					{
					debug("Failed to created an instance of %s", name);
					return null;
					}
				add(clazz, instance);
				debug("Added %s: %s", name, instance);
				}

			// Any successful lookup closes registration: after the first get, register always
			// returns false until the registry is stopped.
			setInitialized(true);

			return instance;
			}
		}

	/* (non-Javadoc)
	@see com.ralnoro.oq.api.IInstanceRegistry#getCommandLineOptions()
	*/
	@Override
	public ICommandLineOptions getCommandLineOptions()
		{
		return get(ICommandLineOptions.class);
		}

	/* (non-Javadoc)
	@see com.ralnoro.oq.api.IInstanceRegistry#getDateProvider()
	*/
	@Override
	public IDateProvider getDateProvider()
		{
		return get(IDateProvider.class);
		}

	/* (non-Javadoc)
	@see com.ralnoro.oq.api.IInstanceRegistry#getDestination()
	*/
	@Override
	public IDestination getDestination()
		{
		return get(IDestination.class);
		}

	/* (non-Javadoc)
	@see com.ralnoro.oq.api.IInstanceRegistry#getDirectoryNameGenerator()
	*/
	@Override
	public IDirectoryNameGenerator getDirectoryNameGenerator()
		{
		return get(IDirectoryNameGenerator.class);
		}

	/* (non-Javadoc)
	@see com.ralnoro.oq.api.IInstanceRegistry#getFinalReports()
	*/
	@Override
	public IFinalReports getFinalReports()
		{
		return get(IFinalReports.class);
		}

	/* (non-Javadoc)
	@see com.ralnoro.oq.api.IInstanceRegistry#getFoundationProductLicense()
	*/
	@Override
	public IFoundationProductLicense getFoundationProductLicense()
		{
		return get(IFoundationProductLicense.class);
		}

	/**
		This method gets the map of classes to instances.
		@return The map of classes to instances.
	**/
	private Map<Class<?>, Object> getInstances()
		{
		assert Thread.holdsLock(this);

		if (this.instances == null)
			{
			// The estimate sizes the map so about DEFAULT_SIZE entries fit without rehashing.
			int size = Utility.calculateHashedCollectionSizeEstimate(DEFAULT_SIZE);
			Map<Class<?>, Object> instances = new HashMap<Class<?>, Object>(size);
			setInstances(instances);
			}
		return this.instances;
		}

	/* (non-Javadoc)
	@see com.ralnoro.oq.api.IInstanceRegistry#getLauncher()
	*/
	@Override
	public ILauncher getLauncher()
		{
		return get(ILauncher.class);
		}

	/* (non-Javadoc)
	@see com.ralnoro.oq.api.IInstanceRegistry#getOperationQualifier()
	*/
	@Override
	public IOperationQualifier getOperationQualifier()
		{
		return get(IOperationQualifier.class);
		}

	/**
		This method gets the location of the "out" directory.
		@return The location of the "out" directory.
		@throws CommandLineOptionsException If unable to access command-line options.
	**/
	private File getOutDir()
		throws CommandLineOptionsException
		{
		// The output location is computed once, when the working directory is first created, and
		// every later user shares that directory.
		ICommandLineOptions commandLineOptions = getCommandLineOptions();

		boolean	noUniqueDir	= commandLineOptions.hasNoUniqueDirOption();
		File	parent		= commandLineOptions.getOutDirOption();

		// With the no-unique-dir option the "out" directory itself is used, so repeated runs write
		// into the same place.
		if (noUniqueDir) { return parent; }

		// Use a uniquely-named sub-directory of the "out" directory.
		IDirectoryNameGenerator generator	= getDirectoryNameGenerator();
		// Otherwise each registry lifetime gets its own sub-directory, e.g. parent "out" and a
		// generated name give "out/<name>"; the generator itself depends on the command-line
		// options and the date provider.
		String					name		= generator.generate();
		return new File(parent, name);
		}

	/* (non-Javadoc)
	@see com.ralnoro.oq.api.IInstanceRegistry#getPlatformManager()
	*/
	@Override
	public IPlatformManager getPlatformManager()
		{
		return get(IPlatformManager.class);
		}

	/* (non-Javadoc)
	@see com.ralnoro.oq.api.IInstanceRegistry#getProductLicenseProvider()
	*/
	@Override
	public IProductLicenseProvider getProductLicenseProvider()
		{
		return get(IProductLicenseProvider.class);
		}

	/**
		This method gets location of the sas command.
		@param commandLineOptions The specified command-line options.
		@return The location of the sas command.
		@throws RuntimeException When unable to access command-line options.
	**/
	private String getSasCommand(ICommandLineOptions commandLineOptions)
		{
		File sasrootDir;
		try
			{
			sasrootDir = commandLineOptions.getSasRootOption();
			}
		catch (CommandLineOptionsException e)
			{
			throw new RuntimeException("Failed to get location of sas.", e);
			}
		// The command is the file "sas" directly under the root directory option; if that option
		// is null, java.io.File treats the child alone and the path resolves against the current
		// directory.
		File sasFile = new File(sasrootDir, "sas");
		String sasCommand = sasFile.getAbsolutePath();
		return sasCommand;
		}

	/**
		This method gets the list of stoppable instances.
		@return The list of stoppable instances.
	**/
	private List<IStoppable> getStoppables()
		{
		assert Thread.holdsLock(this);

		if (this.stoppables == null)
			{
			// Sized to the same default as the instances map.
			List<IStoppable> stoppables = new ArrayList<IStoppable>(DEFAULT_SIZE);
			setStoppables(stoppables);
			}

		return this.stoppables;
		}

	/* (non-Javadoc)
	@see com.ralnoro.oq.api.IInstanceRegistry#getTablesProvider()
	*/
	@Override
	public ITablesProvider getTablesProvider()
		{
		return get(ITablesProvider.class);
		}

	/* (non-Javadoc)
	@see com.ralnoro.oq.api.IInstanceRegistry#getVaProductLicense()
	*/
	@Override
	public IVaProductLicense getVaProductLicense()
		{
		return get(IVaProductLicense.class);
		}

	/* (non-Javadoc)
	@see com.ralnoro.oq.api.IInstanceRegistry#getWorkingDirectory()
	*/
	@Override
	public IWorkingDirectory getWorkingDirectory()
		{
		return get(IWorkingDirectory.class);
		}

	/* (non-Javadoc)
	@see com.ralnoro.oq.api.IInstanceRegistry#getXmlGenerator()
	*/
	@Override
	public IXmlGenerator getXmlGenerator()
		{
		return get(IXmlGenerator.class);
		}

	/**
		This method gets a flag that indicates whether or not this class has been initialized.
		@return True if this class has been initialized; otherwise, false.
	**/
	private boolean isInitialized()
		{
		assert Thread.holdsLock(this);

		return this.initialized;
		}

	/**
		This method gets a flag that indicates whether or not the specified instance has been registered.
		@param clazz The class of the specified instance.
		@return True if the specified instance has been registered; otherwise, false.
	**/
	private <T> boolean isRegistered(Class<T> clazz)
		{
		assert Thread.holdsLock(this);

		Map<Class<?>, Object> instances = getInstances();
		return instances.containsKey(clazz);
		}

	/* (non-Javadoc)
	@see com.ralnoro.oq.api.IInstanceRegistry#register(java.lang.Class, java.lang.Object)
	*/
	@Override
	public <T> boolean register(Class<T> clazz, T instance)
		{
		Assert.assertIsNotNull(clazz, "clazz");
		Assert.assertIsNotNull(instance, "instance");

		synchronized (this)
			{
			// Overrides can only be supplied before any getter has run and only once per class, so
			// an injected instance is what every later dependent receives.
			if (isInitialized() || isRegistered(clazz)) { return false; }
			add(clazz, instance);
			return true;
			}
		}

	/**
		This method sets a flag that indicates whether or not this class has been initialized.
		@param initialized If true, this class has been initialized; otherwise, false.
	**/
	private void setInitialized(boolean initialized)
		{
		assert Thread.holdsLock(this);

		this.initialized = initialized;
		}

	/**
		This method sets the map of classes to instances.
		@param instances The specified map.
	**/
	private void setInstances(Map<Class<?>, Object> instances)
		{
		assert Thread.holdsLock(this);

		this.instances = instances;
		}

	/**
		This method sets the list of stoppable instances.
		@param stoppables The specified list of stoppable instances.
	**/
	private void setStoppables(List<IStoppable> stoppables)
		{
		assert Thread.holdsLock(this);

		this.stoppables = stoppables;
		}

	/**
		This method starts this instance registry.
	**/
	private void start()
		{
		// Taken only for consistency with the other lock-guarded operations; no state changes
		// here.
		synchronized (this)
			{
			debug("started");
			}
		}

	/**
		This method stops this instance registry.
	**/
	private void stop()
		{
		synchronized (this)
			{
			// Stoppables are stopped before the map is dropped, and the flag is cleared, so
			// registration is open again on this object.
			stopStoppables();
			setInstances(null);
			setInitialized(false);

			debug("stopped");
			}
		}

	/**
		This method stops each registered stoppable instance.
	**/
	private void stopStoppables()
		{
		// Runs under the lock taken by stop; getStoppables creates an empty list when none exists,
		// so stopping with nothing registered is a no-op.
		List<IStoppable> stoppables = getStoppables();
		for (IStoppable stoppable : stoppables)
			{
			debug("Stopping: %s", stoppable);
			stoppable.stop();
			}
		// The list is discarded so a second stop does not stop the same objects twice.
		setStoppables(null);
		}
	}
