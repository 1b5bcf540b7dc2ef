/*
 * Base license contract: a resource-name array plus a verify step that can throw
 * ProductLicenseException.
 */
package com.ralnoro.oq.api;

import com.ralnoro.oq.ProductLicenseException;

public interface IAbstractProductLicense
{
    String []   getResources();

    void        verify() throws ProductLicenseException;
}
