package com.galvedor.jetty;

import com.galvedor.util.IJarFile;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;

import org.eclipse.jetty.util.FileID;
import org.eclipse.jetty.util.resource.Resource;

/**
 * File and resource provider that refers to a jar file entry that is a
 * resource.
 *
 */
public final class WSJarResourceFile {


	private final IJarFile jarFile;
	private final JarEntry jarEntry;
	private final URI uri;
	private final byte[] data;
	private final Instant lastModified;


	/**
	 * Initializes the file for the given jar file and entry. The byte array for the
	 * content of the entry is fetched using its
	 * {@link IJarFile#getEntryData(JarEntry)} method and kept as a non null array.
	 *
	 * @param jarFile
	 *            The jar file.
	 * @param jarEntry
	 *            The entry in the jar file. The jar entry refers to a regular
	 *            entry; it is not a directory.
	 * @param bundleArtifactLastModified
	 *            The last modification that is used for the new file.
	 * @param url
	 *            The URL to refer to this jar entry.
	 * @throws IllegalArgumentException
	 *             When the jar entry is a directory.
	 * @throws RuntimeException
	 *             When the entry has no data or conversion of URL to URI failed.
	 */
	public WSJarResourceFile(IJarFile jarFile, JarEntry jarEntry, long bundleArtifactLastModified, URL url ) {
		if( jarEntry.isDirectory() )
			throw new IllegalArgumentException( "The jarEntry refers to a directory" );

		// The data is kept for the life of this object and shared by all its resources; only
		// getData hands out a copy.
		this.data = jarFile.getEntryData( jarEntry );
		if( this.data == null )
			throw new RuntimeException(
					"JarEntry " + jarEntry + " in Jar file " + jarFile.getName() + " has no data" );

		this.jarFile = jarFile;
		this.jarEntry = jarEntry;
		// Taken from the bundle artifact rather than the jar entry, so every entry of one artifact
		// has the same modification time.
		this.lastModified = Instant.ofEpochMilli( bundleArtifactLastModified );
		try {
			this.uri = url.toURI();
		}
		catch( URISyntaxException urisex ) {
			throw new RuntimeException( "Failed conversion of URL to URI: " + url, urisex );
		}
	}



	/**
	 * @return The cloned data of the jar file entry; not null.
	 */
	public byte[] getData() {
		return data.clone();
	}


	/**
	 * The URI converted from the URL that refers to the jar file entry; not null.
	 */
	public URI getURI() {
		return uri;
	}


	/**
	 * Generates a string representation to display enough information about the
	 * address and content.
	 */
	@Override
	public final String toString() {
		return getClass().getName() + "[jar=" + jarFile.getName() + ",entry=" + jarEntry.getName() + ",uri=" + uri
				+ ",lastModified=" + lastModified + ",dataLength=" + data.length + "]";
	}


	/**
	 * Creates a new resource that wraps around this file and its URI, providing
	 * its data. The date of the last modification for the resource is the last
	 * modification given at construction; the content length is never changing and
	 * its initial value is returned for each call to {@link Resource#length()}.
	 *
	 * @return A {@link Resource} that wraps around this jar file entry.
	 */
	public Resource newResource() {
		return new JarEntryResource();
	}




	/**
	 * A read-only, in-memory leaf resource: it has no file system path, is never a directory,
	 * cannot resolve children and always reports that it exists.
	 */
	private class JarEntryResource extends Resource {


		@Override
		public Path getPath() {
			return null;
		}

		@Override
		public boolean isDirectory() {
			return false;
		}

		@Override
		public boolean isReadable() {
			return true;
		}

		@Override
		public boolean isContainedIn(Resource r) {
			return false;
		}


		@Override
		public URI getURI() {
			return uri;
		}

		@Override
		public String getName() {
			return uri.toASCIIString();
		}

		@Override
		public String getFileName() {
			return FileID.getFileName( uri );
		}

		@Override
		public Instant lastModified() {
			return lastModified;
		}

		@Override
		public long length() {
			return data.length;
		}

		@Override
		public Resource resolve(String subUriPath) {
			return null;
		}

		@Override
		public InputStream newInputStream() throws IOException {
			// Each call returns a new stream over the shared array, so readers do not affect each
			// other.
			return new ByteArrayInputStream( data );
		}

		@Deprecated(forRemoval=true)
		@Override
		public ReadableByteChannel newReadableByteChannel() throws IOException {
			return Channels.newChannel( newInputStream() );
		}

		@Override
		public boolean exists() {
			return true;
		}

		@Override
		public List<Resource> list() {
			return Collections.emptyList();
		}

		@Override
		public Collection<Resource> getAllResources() {
			return Collections.emptyList();
		}



		@Override
		public String toString() {
			return super.toString() + "[lastMod=" + lastModified + ",length=" + data.length + "]";
		}

	}



}
