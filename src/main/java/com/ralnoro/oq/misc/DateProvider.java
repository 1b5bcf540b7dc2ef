package com.ralnoro.oq.misc;

import com.ralnoro.oq.api.IDateProvider;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Builds a new formatter per call; an invalid pattern throws IllegalArgumentException.
 */
public class DateProvider implements IDateProvider
{
    /* (non-Javadoc)
     * @see com.ralnoro.oq.api.IDateProvider#get(java.lang.String)
     */
    @Override
    public String get(String format)
    {
        // Get the current date in the requested format.

        final SimpleDateFormat date = new SimpleDateFormat(format);
        return date.format(new Date());
    }
}
