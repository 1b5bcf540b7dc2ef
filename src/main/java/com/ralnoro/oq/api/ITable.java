/*
 * A table convertible to an argument array and to an IOutput description.
 */
package com.ralnoro.oq.api;

public interface ITable
{
    String[]        toArguments();

    IOutput         toOutput();
}
