/*
 * Classifies the running operating system by a case-insensitive substring search of the os.name
 * property. "win" means Windows and "mac" means Mac, and any of "nix", "nux", "aix" or "sunos"
 * means Unix, so "Linux" counts as Unix through "nux".
 */
package com.ralnoro.oq;

import com.ralnoro.oq.api.IPlatformManager;

import java.util.Arrays;
import java.util.List;

public class PlatformManager implements IPlatformManager 
{
	private String getOSName() 
	{
		String property = System.getProperty("os.name");
		String osName = property.toLowerCase();

		return osName;
	}

	@Override
	public boolean isMac()
	{
		return isMatch("mac");
	}

	private boolean isMatch(String match)
	{
		String osName = getOSName();

		if(osName == null)
		{
			return false;
		}

		int indexOf = osName.indexOf(match);

		return indexOf != -1;
	}

	@Override
	public boolean isUnix() 
	{
		List<String> matches = Arrays.asList("nix", "nux", "aix", "sunos");

		for(String match : matches)
		{
			if(isMatch(match))
			{
				return true;
			}
		}

		return false;
	}

	@Override
	public boolean isWindows() 
	{
		return isMatch("win");
	}
}
