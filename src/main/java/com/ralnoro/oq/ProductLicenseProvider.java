/*
 * Gates table generation on two licences and runs each licence's probe through a launcher.
 * isLicensed asks the VA licence about the table's filename and the foundation licence about its
 * folder. A table passes only when both agree, and a skip line is logged otherwise. launchWith
 * launches the VA probe and then the foundation probe, verifying each after a zero return code.
 * The VA licence's answers reflect its probe only once its verify has run, so launchWith belongs
 * before isLicensed.
 */
package com.ralnoro.oq;

import com.ralnoro.oq.api.IAbstractProductLicense;
import com.ralnoro.oq.api.IFoundationProductLicense;
import com.ralnoro.oq.api.ILauncher;
import com.ralnoro.oq.api.ILog;
import com.ralnoro.oq.api.IProductLicenseProvider;
import com.ralnoro.oq.api.IVaProductLicense;
import com.ralnoro.oq.util.Assert;
import com.ralnoro.oq.util.Utility;

public class ProductLicenseProvider implements IProductLicenseProvider
{

    /**
     * The constructor rejects null for either licence; the public setters do not check.
     */
    private IFoundationProductLicense foundationProductLicense;

    private IVaProductLicense vaProductLicense;

    public ProductLicenseProvider(final IFoundationProductLicense foundationProductLicense, final IVaProductLicense vaProductLicense)
    {
        Assert.assertIsNotNull(foundationProductLicense, "foundationProductLicense");
        Assert.assertIsNotNull(vaProductLicense, "vaProductLicense");
        setFoundationProductLicense(foundationProductLicense);
        setVaProductLicense(vaProductLicense);
    }

    private IFoundationProductLicense getFoundationProductLicense()
    {
        return this.foundationProductLicense;
    }

    private IVaProductLicense getVaProductLicense()
    {
        return this.vaProductLicense;
    }

    private void info(final String format, final Object... values)
    {
        ILog log = Utility.getLog();
        String message = String.format(format, values);
        log.info(message);
    }

    private boolean isFoundationProductLicensed(final String product)
    {
        IFoundationProductLicense license = getFoundationProductLicense();
        boolean licensed = license.isLicensed(product);
        return licensed;
    }

    @Override
    public boolean isLicensed(final String folder, final String filename)
    {
        // Both checks always run, even after the first refuses, so a rejected table logs exactly
        // one skip line whichever licence refused it; e.g. folder refused and filename accepted
        // gives false and one line.
        boolean licensed = true;
        boolean vaLicensed = isVaProductLicense(filename);
        if (!vaLicensed)
        {
            licensed = false;
        }
        boolean foundationLicensed = isFoundationProductLicensed(folder);
        if (!foundationLicensed)
        {
            licensed = false;
        }
        // If we are not licensed, do not try to generate a table!
        if (!licensed)
        {
            String message = String.format("Skipping unlicensed table %s:%s...", folder, filename);
            info(message);
        }
        return licensed;
    }

    private boolean isVaProductLicense(final String filename)
    {
        IVaProductLicense license = getVaProductLicense();
        boolean licensed = license.isLicensed(filename);
        return licensed;
    }

    /**
     * Returns the launcher's code unchanged when it is nonzero, otherwise 0 once verify returns; a
     * ProductLicenseException from verify propagates to the caller.
     */
    private int launchProductWith(final ILauncher launcher, final IAbstractProductLicense productLicense) throws LauncherException, ProductLicenseException
    {
        String[] resources = productLicense.getResources();
        int rc = launcher.launch(resources);
        // On a nonzero return code, verify is not called.
        if (rc != 0)
        {
            return rc;
        }
        productLicense.verify();
        // Nothing to report:
        rc = 0;
        return rc;
    }

    @Override
    public int launchWith(final ILauncher launcher) throws LauncherException, ProductLicenseException
    {
        IVaProductLicense vaProductLicense = getVaProductLicense();
        // The VA probe goes first; if it returns, say, 3, that 3 is returned and the foundation
        // probe is never launched.
        int rc = launchProductWith(launcher, vaProductLicense);
        if (rc != 0)
        {
            return rc;
        }
        IFoundationProductLicense foundationProductLicense = getFoundationProductLicense();
        rc = launchProductWith(launcher, foundationProductLicense);
        return rc;
    }

    public void setFoundationProductLicense(final IFoundationProductLicense foundationProductLicense)
    {
        this.foundationProductLicense = foundationProductLicense;
    }

    public void setVaProductLicense(final IVaProductLicense vaProductLicense)
    {
        this.vaProductLicense = vaProductLicense;
    }
}
