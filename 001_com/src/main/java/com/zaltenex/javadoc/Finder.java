/*
 * Resolves a doc/ URL beside the class-path root holding this class, computing it once and caching
 * it statically, and keeps a static array of class-path attributes that callers set and read.
 */
package com.zaltenex.javadoc;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.jdt.core.IClasspathAttribute;

public class Finder
{
	private static URL rootUrl;
	private static IClasspathAttribute[] classpathAttributes;

	public static URL getRootURL()
	{
		if (rootUrl == null)
		{
			Class<Finder> clazz = Finder.class;
			String fname = clazz.getName().replace('.', '/') + ".class";
			URL res = clazz.getClassLoader().getResource(fname);

			try
			{
				String text = res.toExternalForm();
				// Keeps the resource URL up to the class's own path, then appends doc/.
				rootUrl = new URL(res, text.substring(0, text.indexOf(fname)) + "doc/");
			}
			catch (MalformedURLException e)
			{
				throw new InternalError("Shouldn't be", e);
			}
		}
		return rootUrl;
	}

	public static void setClasspathAttributes(IClasspathAttribute[] classpathAttributes)
	{
		Finder.classpathAttributes = classpathAttributes;
	}

	public static IClasspathAttribute[] getClasspathAttributes()
	{
		return classpathAttributes;
	}
}
