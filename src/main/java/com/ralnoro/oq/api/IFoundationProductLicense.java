/*
 * License contract adding a single-string isLicensed check to the base resources and verify.
 */
package com.ralnoro.oq.api;

public interface IFoundationProductLicense extends IAbstractProductLicense
{
    boolean         isLicensed(String s);
}
