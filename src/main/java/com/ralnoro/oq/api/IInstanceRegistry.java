/*
 * Central lookup for the program's shared service instances, with one getter per service interface
 * plus generic registration of an instance under its class. Main obtains it through
 * InstanceRegistry.getInstance() and reaches the options, destination and operation qualifier only
 * through it.
 */
package com.ralnoro.oq.api;

public interface IInstanceRegistry
{
    ICommandLineOptions
                    getCommandLineOptions();

    IDateProvider   getDateProvider();

    IDestination    getDestination();

    IDirectoryNameGenerator
                    getDirectoryNameGenerator();

    IFinalReports   getFinalReports();

    /**
     * Typed as the base license interface, so callers get only getResources and verify, not
     * isLicensed.
     */
    IAbstractProductLicense
                    getFoundationProductLicense();

    ILauncher       getLauncher();

    IOperationQualifier
                    getOperationQualifier();

    IPlatformManager getPlatformManager();

    IProductLicenseProvider
                    getProductLicenseProvider();

    ITablesProvider getTablesProvider();

    IVaProductLicense
                    getVaProductLicense();

    IWorkingDirectory
                    getWorkingDirectory();

    IXmlGenerator   getXmlGenerator();

    <T> boolean     register(Class<T> klass, T instance);
}
