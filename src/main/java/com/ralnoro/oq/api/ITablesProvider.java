/*
 * Supplies the list of tables, or throws TablesProviderException.
 */
package com.ralnoro.oq.api;

import com.ralnoro.oq.table.TablesProviderException;

import java.util.List;

public interface ITablesProvider
{
    List<ITable>    get() throws TablesProviderException;
}
