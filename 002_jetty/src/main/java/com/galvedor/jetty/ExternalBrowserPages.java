package com.galvedor.jetty;

import com.galvedor.IntArrayList;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

/**
 * Jetty handler that serves pages from an IExternalBrowserPages for targets it accepts; other
 * targets are left unhandled so later handlers can take them.
 */
public class ExternalBrowserPages extends AbstractHandler
{
	private final String hostName;
	private final IExternalBrowserPages pages;
	// Local ports that are treated as secure even when the request itself is not.
	private IntArrayList securePorts;
	// Pairs of (internal port, external port), stored one after the other.
	private IntArrayList portMappings;

	public ExternalBrowserPages(final String hostName, final IExternalBrowserPages pages)
	{
		this.hostName = hostName;
		this.pages = pages;
	}

	public void addExternalPortMapping(final int internalPort, final int externalPort)
	{
		if (portMappings == null)
			portMappings = new IntArrayList();
		portMappings.add(internalPort);
		portMappings.add(externalPort);
	}

	@Override
	public void handle(final String target, final Request baseRequest, final HttpServletRequest request, final HttpServletResponse response) throws IOException, ServletException
	{
		try
		{
			if (pages.isTargetValid(target))
			{
				CorsFilter.addCorsHeaders(request, response, false);
				response.setContentType("text/html;charset=utf-8");
				response.setStatus(HttpServletResponse.SC_OK);
				boolean secure = request.isSecure();
				// A plain request still counts as secure when it arrived on a port listed in
				// securePorts.
				if (!secure)
					secure = (securePorts != null) && securePorts.contains(request.getLocalPort());
				// Translate the local port to the externally visible one, if mapped.
				int localPort = request.getLocalPort();
				if (portMappings != null)
				{
					int n = portMappings.size();
					int i;
					// Steps by two over the (internal, external) pairs; the first pair whose
					// internal port matches wins, and an unmatched port is passed on unchanged.
					for (i = 0; i < n; i += 2)
					{
						if (localPort == portMappings.get(i))
						{
							localPort = portMappings.get(i + 1);
							break;
						}
					}
				}

				// The request is marked handled first and the writer stays open, so a failure while
				// printing is answered by its status below and no later handler takes the request.
				baseRequest.setHandled(true);
				PrintWriter writer = response.getWriter();
				pages.print(writer, hostName, target, localPort, secure, request, response);
			}
		}
		catch (final FileNotFoundException e)
		{
			response.sendError(HttpServletResponse.SC_NOT_FOUND, e.getMessage());
		}
	}
}
