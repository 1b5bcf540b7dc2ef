/*
 * Turns names ending in a dot and a number into a sorted list of integers. It returns the number
 * just after the run that starts at 0, which is the first gap in that run or one past its end, and
 * returns 0 when the list is empty or does not start with 0.
 */
package com.ralnoro.oq.misc;

import java.util.ArrayList;
import java.util.List;

public class NextNumberGenerator
{
    /* Methods */

    public int generate(List<String> directories)
    {
        // Convert to numbers.

        final List<Integer> values = toNumbers(directories);

        // Select first available, starting at zero.

        return selectNext(values);
    }

    /**
     * Expects ascending input and walks while neighbours differ by at most 1: [0,1,3] stops at 1
     * and gives 2, [0,1,2] reaches the end and gives 3, and [1,2] gives 0 because it doesn't start
     * at 0.
     */
    private int selectNext(List<Integer> values)
    {
        int count = values.size();

        if (count == 0)
        {
            return 0;
        }

        int i;
        int value = 0;

        if (values.get(i=0) != 0)
        {
            return 0;
        }

        for ( ; i < count; i++)
        {
            value = values.get(i);

            if (i == (count - 1))
            {
                break;
            }

            // Duplicates give a difference of 0 and keep the walk going, so [0,0,1] gives 2.
            final int diff = values.get(i+1) - value;

            if (diff > 1)
            {
                break;
            }
        }

        return value + 1;
    }

    private List<Integer> toNumbers(List<String> directories)
    {
        int count = directories.size();
        List<Integer> values = new ArrayList<>(count);

        for (String directory : directories)
        {
            // Extract suffix and convert to integer.

            int lastIndexOf = directory.lastIndexOf(".");

            // Names without any dot are skipped rather than counted.
            if (lastIndexOf == -1)
            {
                continue;
            }

            String substring = directory.substring(lastIndexOf+1);
            // Throws NumberFormatException when the text after the last dot is not an integer, as
            // with "ftt.x".
            int value = Integer.parseInt(substring);
            values.add(value);
        }

        // A null comparator sorts in natural ascending order, which selectNext relies on.
        values.sort(null);
        return values;
    }
}
