/*
 * Returns a date rendered as a string in a caller-supplied format.
 */
package com.ralnoro.oq.api;

public interface IDateProvider
{
    String          get(String format);
}
