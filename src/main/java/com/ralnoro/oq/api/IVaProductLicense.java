/*
 * License contract adding an isLicensed check by product name alone.
 */
package com.ralnoro.oq.api;

public interface IVaProductLicense extends IAbstractProductLicense
{
    boolean         isLicensed(String productName);
}
