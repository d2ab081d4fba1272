package com.galvedor.jetty;

import com.galvedor.ILog;
import com.galvedor.comm.WSUploadPart;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.Part;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.util.ArrayList;

/**
 * Servlet that receives multipart file upload requests through its
 * {@link #doPost(HttpServletRequest, HttpServletResponse)} method.
 *
 */
public class UploadServlet extends HttpServlet  {


	private static final long serialVersionUID = 874204128042064917L;

	private final IWSUploaderService uploaderService;


	/**
	 * Extracts the file name from a multipart part's <i>content-disposition</i>
	 * header value.
	 *
	 * @param part
	 *            The multipart file part.
	 * @return The file name of the uploaded file, if a <i>filename</i> parameter is
	 *         present in the <i>content-disposition</i> header; otherwise, null.
	 */
	private static String extractFileName(Part part) {
		final String contentDisposition = part.getHeader( "content-disposition" );
		if( contentDisposition != null ) {
			// Splitting on ';' breaks a quoted file name that contains ';'. Only the first
			// "filename" key counts, and a "filename*" key does not match.
			for (final String item : contentDisposition.split( ";" )) {
				final int e = item.indexOf( '=' );
				if( e > 0 ) {
					final String key = item.substring( 0, e ).trim();
					if( key.equalsIgnoreCase( "filename" ) ) {
						String name = item.substring( e + 1 ).trim();
						final int nameLength = name.length();
						// Only matching quotes at both ends are removed; escaped quotes inside the
						// name are kept as they are.
						if( nameLength >= 2 && name.charAt( 0 ) == '"'
								&& name.charAt( nameLength - 1 ) == '"' ) {
							name = name.substring( 1, nameLength - 1 );
						}
						return name;
					}
				}
			}
		}
		return null;
	}


	/**
	 * Validates a client provided file name: it is reduced to its last path segment
	 * and rejected if the result is not a safe file name.
	 *
	 * @param fileName
	 *            The file name exactly as provided by the client, not null.
	 * @return The safe file name (its last path segment) or null when it is empty,
	 *         longer than 255 characters, "." or "..", or contains control
	 *         characters or any character in "<code>&lt;&gt;:"|?*</code>".
	 */
	static String sanitizeFileName(String fileName) {
		// Both separators are handled, because browsers on Windows may send a full path such as
		// "C:\dir\a.txt", which becomes "a.txt".
		final int lastSlash = Math.max( fileName.lastIndexOf( '/' ), fileName.lastIndexOf( '\\' ) );
		String safe = (lastSlash >= 0) ? fileName.substring( lastSlash + 1 ) : fileName;
		final int length = safe.length();
		// 255 is a common file name length limit. "." and ".." would resolve to the directory
		// itself or its parent.
		if( length == 0 || length > 255 || safe.equals( "." ) || safe.equals( ".." ) ) {
			return null;
		}
		for (int x=0; x < length; ++x) {
			final char c = safe.charAt( x );
			// Rejects characters that Windows does not allow in file names, plus control
			// characters.
			if( c < 0x20 || c == 0x7F || "<>:\"|?*".indexOf( c ) >= 0 ) {
				return null;
			}
		}
		return safe;
	}


	/**
	 * Resolves an upload file name against the upload directory and verifies that
	 * the result is a direct child of the upload directory, so that a file name
	 * pointing outside of the upload directory (e.g. "..", directly or through a
	 * symbolic link) is rejected (a defense in depth in addition to the file name
	 * sanitization).
	 *
	 * @param uploadDirectory
	 *            The canonical upload directory, not null.
	 * @param fileName
	 *            The already sanitized file name, not null.
	 * @return The canonical file for the file name, placed directly in the upload
	 *         directory; or null when the file name escapes the upload directory
	 *         or could not be resolved against it.
	 */
	static File resolveUploadFile(File uploadDirectory, String fileName) {
		try {
			final File canonicalFile = new File( uploadDirectory, fileName ).getCanonicalFile();
			// Equality only holds when uploadDirectory is itself canonical; otherwise every name
			// is rejected.
			return uploadDirectory.equals( canonicalFile.getParentFile() ) ? canonicalFile : null;
		}
		catch( IOException ioex ) {
			return null;
		}
	}




	UploadServlet(IWSUploaderService uploaderService) throws IOException {

		this.uploaderService = uploaderService;
	}

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException {
		throw new ServletException( "GET method used, POST method required: " + request );
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {


		final IWSUploaderService currentService = uploaderService;
		// A null acceptor means the request is refused with 403 and no parts are written.
		final IWSUploaderAcceptor acceptor = currentService.getAcceptor( request, response );
		if( acceptor != null ) {

			// Iterates all parts and keeps the ones having a "filename" defined in their
			// content-disposition header.
			final ArrayList<WSUploadPart> parts = new ArrayList<WSUploadPart>();
			final ArrayList<Part> servletParts = new ArrayList<Part>();
			// Reading the parts runs multipart parsing, so the size limits set on the servlet
			// registration can fail here before any file is checked.
			for (final Part part : request.getParts()) {
				final String fileName = UploadServlet.extractFileName( part );
				if( fileName == null ) {
					continue;
				}

				// Rejects any file name not being simply a file name with no path segments, so
				// that the file can't be created outside of the upload directory
				// (path traversal).
				final String sanitizedName = UploadServlet.sanitizeFileName( fileName );
				// One bad name rejects the whole request before anything is written to the upload
				// directory.
				if( sanitizedName == null ) {
					ILog.WARNING( this.getClass(),
							"Rejected upload: unsafe file name in part \"" + part.getName() + "\"" );
					response.sendError( HttpServletResponse.SC_BAD_REQUEST );
					return;
				}

				parts.add( new WSUploadPart( sanitizedName, part.getName(), part.getSize() ) );
				servletParts.add( part );
			}
			final String tempDirectoryPath = currentService.getFileUploadStagingDirectory();
			final File tempDirectory = new File( tempDirectoryPath ).getCanonicalFile();
			final int numberOfFileParts = parts.size();

			/*
			 * The directory that contains the uploaded files.
			 */
			final File uploadDirectory = acceptor.getUploadDirectory( tempDirectory, parts );
			if( uploadDirectory == null ) {
				response.sendError( HttpServletResponse.SC_FORBIDDEN );
				return;
			}

			// Canonicalized so resolveUploadFile can compare parent directories exactly.
			final File canonicalUploadDirectory = uploadDirectory.getCanonicalFile();
			if( !canonicalUploadDirectory.exists() ) {
				try {
					Files.createDirectories( canonicalUploadDirectory.toPath() );
				}
				catch (InvalidPathException ipex) {
					throw new IOException( "Invalid staging directory path \"" + canonicalUploadDirectory.getPath() + "\"", ipex );
				}
			}

	        /*
	         * Verifies again that the target of each uploaded file is a direct child of the
	         * upload directory, as defense in depth in addition to the file name
	         * sanitization.
	         */
			final ArrayList<File> targetFiles = new ArrayList<File>( numberOfFileParts );
			for (final WSUploadPart part : parts) {
				final File resolved = UploadServlet.resolveUploadFile( canonicalUploadDirectory, part.fileName );
				if( resolved == null ) {
					ILog.WARNING( this.getClass(), "Rejected upload: file name escapes the upload directory in part \""
							+ part.name + "\"" );
					response.sendError( HttpServletResponse.SC_BAD_REQUEST );
					return;
				}
				targetFiles.add( resolved );
			}

			boolean performCleanup = true;

			// The writer stays open: closing it would commit the response before a failure could
			// send its status.
			try {
				final PrintWriter writer = response.getWriter();

				/*
				 * Writes the files to disk, and declares for each part that its file has been
				 * written.
				 *
				 * If an IOException occurs, the written files are removed unless the uploader
				 * service has processed them.
				 */
				if( numberOfFileParts > 0 ) {
					System.err.println( "> BEGIN UPLOAD" );
					int x = 0;
					for (final WSUploadPart part : parts) {

						final File targetFile = targetFiles.get( x );
						// Each part is paired with its target by index, in the order both lists
						// were filled.
						servletParts.get( x++ ).write( targetFile.getPath() );

						// Records the written file, so cleanup only deletes files that were
						// actually written.
						part.onWritten( targetFile );
				        System.err.println( "Receiving uploaded file " + targetFile.getPath() );
					}

			        System.err.println( "< END UPLOAD" );
				}

				/*
				 * Invokes the listener. Returns "true" if the uploaded files can be removed when
				 * a failure occurs.
				 */
				performCleanup = acceptor.onUploaded( parts );

				/*
				 * Writes the final page to let the user see the success.
				 */

				writer.println( "<!DOCTYPE html>" );
				writer.println( "<html>" );
				writer.println( "<head>" );
				writer.println( "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=ISO-8859-1\">" );
				writer.println( "<title>Upload</title>" );
				writer.println( "</head>" );
				writer.println( "<body>" );
				if( numberOfFileParts > 0 ) {
					writer.println( "<h2>Received " + numberOfFileParts + " uploaded files.</h2>" );
				}
				else {
					writer.println( "<h2>No uploaded file received.</h2>" );
				}
				writer.println( "</body>" );
				writer.println( "</html>" );

			}
			catch (IOException ioex) {
				/*
				 * If an IOException occurs: We do our best to log the exception and to send an error
				 * code.
				 */
				ILog.SEVERE( this.getClass(), "Failed processing uploaded file(s)", ioex );
				response.sendError( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );

				if( performCleanup ) {
					/*
					 * Removes the written files that have not been processed by the uploader service.
					 */
					for (final WSUploadPart part : parts) {
						final File file = part.getFile();
						if( file != null ) {
							try {
								Files.delete( file.toPath() );
							}
							catch (IOException | InvalidPathException deleteFailure) {
								ILog.SEVERE( this.getClass(), "Failed deleting uploaded file part \"" + file.getPath()
										+ "\" that has not been processed by the uploader service", deleteFailure );
							}
						}
					}
				}
			}

			/*
			 * The temporary directory is not removed here.
			 */
			return;
		}
		response.sendError( HttpServletResponse.SC_FORBIDDEN );
	}

}
