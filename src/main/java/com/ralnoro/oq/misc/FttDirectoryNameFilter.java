/*
 * Accepts only entries that the filter from FileUtility.createDirectoryFilter accepts and whose
 * names are "ftt_", the given date text, a dot and a digit-only suffix. The constructor builds
 * both checks once, and accept applies the FileUtility filter before the name pattern.
 */
package com.ralnoro.oq.misc;

import com.ralnoro.oq.util.FileUtility;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FttDirectoryNameFilter implements FilenameFilter
{
    /* Fields */

    private FilenameFilter directoryFilter;
    private Pattern pattern;

    /* Constructors */

    public FttDirectoryNameFilter(String date)
    {
        FilenameFilter directoryFilter = FileUtility.createDirectoryFilter();
        setDirectoryFilter(directoryFilter);

        final Pattern pattern = createPattern(date);
        setPattern(pattern);
    }

    /* Methods */

    @Override
    public boolean accept(File dir, String name)
    {
        final FilenameFilter directoryFilter = getDirectoryFilter();
        boolean match = directoryFilter.accept(dir, name);

        if (! match)
        {
            return false;
        }

        final Pattern pattern = getPattern();
        final Matcher matcher = pattern.matcher(name);

        // The ^ and $ anchors in the pattern make find act as a whole-name match here.
        return matcher.find();
    }

    private Pattern createPattern(String date)
    {
        // Pattern.quote keeps the date literal, so with date "a.b" the name "ftt_a.b.12" matches
        // while "ftt_axb.12", "ftt_a.b." and "ftt_a.b.1x" do not.
        String expression = String.format("^ftt_%s\\.\\d+$", Pattern.quote(date));
        return Pattern.compile(expression);
    }

    /* Getters and Setters */

    private FilenameFilter getDirectoryFilter()
    {
        return directoryFilter;
    }

    private Pattern getPattern()
    {
        return pattern;
    }

    private void setDirectoryFilter(FilenameFilter directoryFilter)
    {
        this.directoryFilter = directoryFilter;
    }

    private void setPattern(Pattern pattern)
    {
        this.pattern = pattern;
    }
}
