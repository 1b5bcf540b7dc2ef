/*
 * Reports which operating system family applies: Mac, Unix or Windows.
 */
package com.ralnoro.oq.api;

public interface IPlatformManager
{
    boolean isMac();

    boolean isUnix();

    boolean isWindows();
}
