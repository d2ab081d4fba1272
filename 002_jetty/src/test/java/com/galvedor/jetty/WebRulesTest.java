package com.galvedor.jetty;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpHeader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules that the serving jobs rest on. */
class WebRulesTest {

    @TempDir
    Path dir;

    @Test
    void uploadFileNamesAndPathsStayInTheUploadDirectory() throws Exception {
        assertEquals("a.txt", UploadServlet.sanitizeFileName("C:\\docs\\a.txt"));
        assertEquals("a.txt", UploadServlet.sanitizeFileName("../../a.txt"));
        for (String bad: new String[] { "", "dir/", "..", "a:b", "a?b", "a\u0001b", "x".repeat(256) })
            assertNull(UploadServlet.sanitizeFileName(bad), bad);
        File upload = Files.createDirectories(dir.resolve("up")).toFile().getCanonicalFile();
        assertEquals(new File(upload, "a.txt"), UploadServlet.resolveUploadFile(upload, "a.txt"));
        assertNull(UploadServlet.resolveUploadFile(upload, ".."));
        Files.createSymbolicLink(dir.resolve("up/link"), dir);
        assertNull(UploadServlet.resolveUploadFile(upload, "link"), "a link out of the directory");
    }

    @Test
    void ifNoneMatchMatchesListedWeakAndWildcardTags() {
        String etag = AppDirectoryHandler.computeEtag("v1", "data".getBytes());
        assertTrue(etag.matches("\"v1-[0-9a-f]{12}\""), etag);
        assertNotEquals(etag, AppDirectoryHandler.computeEtag("v1", "other".getBytes()));
        assertTrue(AppDirectoryHandler.matchesIfNoneMatch(HttpFields.build().add(HttpHeader.IF_NONE_MATCH, "\"a\", " + etag), etag));
        assertTrue(AppDirectoryHandler.matchesIfNoneMatch(HttpFields.build().add(HttpHeader.IF_NONE_MATCH, "W/" + etag), etag));
        assertTrue(AppDirectoryHandler.matchesIfNoneMatch(HttpFields.build().add(HttpHeader.IF_NONE_MATCH, "*"), etag));
        assertFalse(AppDirectoryHandler.matchesIfNoneMatch(HttpFields.build().add(HttpHeader.IF_NONE_MATCH, "\"a\""), etag));
        assertFalse(AppDirectoryHandler.matchesIfNoneMatch(HttpFields.build(), etag));
        assertEquals(java.util.List.of("a", "\"b,c\"", "d"), AppDirectoryHandler.splitHeaderValues("a, \"b,c\",, d"));
        assertTrue(AppDirectoryHandler.isAllowedResource("manifest-en.webmanifest"));
        assertTrue(AppDirectoryHandler.isAllowedResource("screenshots/a.png"));
        assertFalse(AppDirectoryHandler.isAllowedResource("screenshots/x/a.png"));
        assertFalse(AppDirectoryHandler.isAllowedResource("other.js"));
    }

    @Test
    void requestLogMasksTheSecretQueryValues() {
        assertEquals("user=a&pw=***&x=1", MaskingRequestLog.maskQuery("user=a&pw=secret&x=1"));
        assertEquals("Password=***&p%77=***", MaskingRequestLog.maskQuery("Password=1&p%77=2"));
        assertEquals("pw&x=1", MaskingRequestLog.maskQuery("pw&x=1"));
        assertEquals("http://h/p?hash=***#pw=x", MaskingRequestLog.maskURL("http://h/p?hash=abc#pw=x"));
        assertEquals("http://h/p", MaskingRequestLog.maskURL("http://h/p"));
        assertNull(MaskingRequestLog.maskURL(null));
    }

    @Test
    void externalURLsAreBuiltAndChecked() throws Exception {
        assertEquals("https://given", WSHelper.getExternalBaseServerURL("https://given", null, 80, 443, false));
        assertEquals("https://localhost:8443", WSHelper.getExternalBaseServerURL(null, "localhost", 8080, 8443, false));
        assertEquals("http://localhost:8080", WSHelper.getExternalBaseServerURL(null, "localhost", 8080, 0, false));
        assertEquals("http://localhost", WSHelper.getExternalBaseServerURL(null, "localhost", 80, 0, false));
        assertEquals("https://localhost", WSHelper.getExternalBaseServerURL(null, "localhost", 8080, 8443, true));
        assertNull(WSHelper.validateExternalHostName("https://example.org:8443"));
        assertEquals("External host URL must specify http:// or https://", WSHelper.validateExternalHostName("ftp://h"));
        assertEquals("External host URL should not specify port 443 for https://", WSHelper.validateExternalHostName("https://h:443"));
        assertEquals("External host URL should not specify a path", WSHelper.validateExternalHostName("http://h/p"));
        assertEquals("External host URL should not specify a query", WSHelper.validateExternalHostName("http://h?q"));
        assertTrue(WSHelper.validateExternalHostName("http://h h").startsWith("External host URL is a malformed URL"));
        assertEquals("/a/main.js.gz", WSHelper.Type.GZIP.appendToPath(new java.net.URI("/a/main.js")).getPath());
    }
}
