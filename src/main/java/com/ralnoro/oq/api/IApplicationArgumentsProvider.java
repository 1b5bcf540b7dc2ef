/*
 * Supplies the application's arguments as a string array through a single method.
 */
package com.ralnoro.oq.api;

public interface IApplicationArgumentsProvider
{
    String []   get();
}
