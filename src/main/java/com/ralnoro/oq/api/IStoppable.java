/*
 * Functional interface with one no-argument stop method, so a lambda can implement it.
 */
package com.ralnoro.oq.api;

@FunctionalInterface
public interface IStoppable
{
    void            stop();
}
