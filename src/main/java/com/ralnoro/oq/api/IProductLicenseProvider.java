/*
 * Checks licensing by product name and version, and declares a launchWith that takes an ILauncher,
 * returns an int and can fail with either declared exception.
 */
package com.ralnoro.oq.api;

import com.ralnoro.oq.LauncherException;
import com.ralnoro.oq.ProductLicenseException;

public interface IProductLicenseProvider
{
    boolean         isLicensed(String productName, String productVersion);

    int             launchWith(ILauncher launcher) throws LauncherException, ProductLicenseException;
}
