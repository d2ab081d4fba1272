/*
 * Loads CSV text into table T of a fresh in-memory H2 database through DefaultTableLoader and
 * queries the result. The tests cover each column type, the other accepted spellings of null,
 * dates and times, out-of-range values, records of the wrong width, and the commit of rows read
 * before a failing record; one test runs on SQLite instead. Each test starts with one row where I
 * = 99, so the counts show whether the loader cleared or kept it.
 */
package com.galvedor.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DefaultTableLoaderTest {

    private Connection conn;

    @BeforeEach
    void createTable() throws SQLException {
        // An unnamed H2 in-memory database is private to this connection and is gone once close()
        // runs after each test.
        conn = DriverManager.getConnection("jdbc:h2:mem:");
        try (Statement s = conn.createStatement()) {
            s.execute("CREATE TABLE T (B BOOLEAN, TI TINYINT, SI SMALLINT, I INTEGER, BI BIGINT, R REAL, "
                + "D DECIMAL(10,2), F DOUBLE PRECISION, V VARCHAR(20), C CHAR(3), DT DATE, TM TIME, TS TIMESTAMP)");
            s.execute("INSERT INTO T (I) VALUES (99)");
        }
    }

    @AfterEach
    void close() throws SQLException {
        conn.close();
    }

    /**
     * Passes false for the flag that, when true, removes the row 99 in
     * loadsEveryColumnTypeInBatchesAndCommits; here that row stays, as the count in
     * commitsTheRowsBatchedBeforeABadRecord expects.
     */
    private void load(String csv, String... columns) throws IOException, SQLException {
        try (DefaultTableLoader loader = new DefaultTableLoader(new StringReader(csv), conn, "T", false, columns)) {
            loader.processReader();
        }
    }

    /**
     * Leaves the cursor on the first row, and fails with the SQL as its message when the query
     * returns no row.
     */
    private ResultSet query(String sql) throws SQLException {
        ResultSet rs = conn.createStatement().executeQuery(sql);
        assertTrue(rs.next(), sql);
        return rs;
    }

    @Test
    void loadsEveryColumnTypeInBatchesAndCommits() throws Exception {
        // The first record sets the extremes checked below: 127 is the top of a signed TINYINT and
        // 9000000000 exceeds the int range; the second record gives 0 for B, which is read back as
        // false.
        String csv = "true,127,-3,7,9000000000,1.5,12.34,2.25,hello,abc,2020-01-31,23:59:58,2021-02-03 04:05:06\n"
            + "0,0,0,8,0,0,0,0,x,y,2020-02-01,00:00:00,2021-02-03 04:05:06.5\n"
            + "1,1,1,9,1,1,1,1,z,w,2020-02-02,01:02:03,2021-02-03 04:05:07\n";
        try (DefaultTableLoader loader = new DefaultTableLoader(
                new ByteArrayInputStream(csv.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8, conn, "T", true,
                "B", "TI", "SI", "I", "BI", "R", "D", "F", "V", "C", "DT", "TM", "TS")) {
            // Three records against the 2 exercise the batching that the test is named for.
            loader.processReader(2);
        }
        conn.rollback(); // nothing may be left uncommitted
        assertEquals(3, query("SELECT COUNT(*) FROM T").getInt(1), "the DELETE removed the old row");
        ResultSet rs = query("SELECT * FROM T WHERE I = 7");
        assertTrue(rs.getBoolean("B"));
        assertEquals(127, rs.getInt("TI"));
        assertEquals(-3, rs.getInt("SI"));
        assertEquals(9000000000L, rs.getLong("BI"));
        assertEquals(1.5f, rs.getFloat("R"));
        assertEquals(new BigDecimal("12.34"), rs.getBigDecimal("D"));
        assertEquals(2.25, rs.getDouble("F"));
        assertEquals("hello", rs.getString("V"));
        assertEquals("abc", rs.getString("C"));
        assertEquals("2020-01-31", rs.getDate("DT").toString());
        assertEquals("23:59:58", rs.getTime("TM").toString());
        assertEquals(Timestamp.valueOf("2021-02-03 04:05:06"), rs.getTimestamp("TS"));
        assertFalse(query("SELECT B FROM T WHERE I = 8").getBoolean(1));
    }

    @Test
    void clearsTheTableOnADriverThatRefusesCommitInAutoCommit() throws Exception {
        try (Connection sqlite = DriverManager.getConnection("jdbc:sqlite::memory:");
             Statement s = sqlite.createStatement()) {
            s.execute("CREATE TABLE T (I INTEGER)");
            s.execute("INSERT INTO T (I) VALUES (99)");
            // A count of 1 with a minimum of 1 shows that the row 99 was removed and only the
            // loaded row is left.
            try (DefaultTableLoader loader = new DefaultTableLoader(new StringReader("1\n"), sqlite, "T", true, "I")) {
                loader.processReader();
            }
            ResultSet rs = s.executeQuery("SELECT COUNT(*), MIN(I) FROM T");
            assertTrue(rs.next());
            assertEquals(1, rs.getInt(1));
            assertEquals(1, rs.getInt(2));
        }
    }

    @Test
    void convertsTheAcceptedSpellings() throws Exception {
        load("1,NULL,2020/03/04,12.30.15,2021/2/3 4.05.06.25,annulled\n0, null ,2020-03-05,01:02:03,2021-02-03 04:05:06,x\n",
            "I", "B", "DT", "TM", "TS", "V");
        ResultSet rs = query("SELECT B, DT, TM, TS, V FROM T WHERE I = 1");
        assertNull(rs.getObject("B"), "the word null is SQL NULL");
        assertEquals("annulled", rs.getString("V"), "a word holding null is text");
        assertEquals("2020-03-04", rs.getDate("DT").toString());
        assertEquals("12:30:15", rs.getTime("TM").toString());
        assertEquals(Timestamp.valueOf("2021-02-03 04:05:06.25"), rs.getTimestamp("TS"));
        assertNull(query("SELECT B FROM T WHERE I = 0").getObject(1));
        assertEquals(Timestamp.valueOf("2021-02-03 04:05:06"), query("SELECT TS FROM T WHERE I = 0").getTimestamp(1));
    }

    @Test
    void refusesValuesOutOfTheirType() {
        // Each bad value must fail the whole load with an IOException, and the checked parts of
        // its message name the column and the rule that was broken.
        IOException x = assertThrows(IOException.class, () -> load("2\n", "B"));
        assertTrue(x.getMessage().contains("'B'") && x.getMessage().contains("expected 1 or 0"), x.getMessage());
        x = assertThrows(IOException.class, () -> load("256\n", "TI"));
        assertTrue(x.getMessage().contains("0 to 255"), x.getMessage());
        x = assertThrows(IOException.class, () -> load("seven\n", "I"));
        assertTrue(x.getMessage().startsWith("Parsing error for column 'I'"), x.getMessage());
        x = assertThrows(IOException.class, () -> load("31-12-2020\n", "DT"));
        assertTrue(x.getMessage().contains("DATE format"), x.getMessage());
    }

    @Test
    void refusesRecordsWithTooManyOrTooFewFields() {
        // Three fields for two columns fail at the end of the record; one field for two columns
        // fails by naming the column that is missing.
        IOException x = assertThrows(IOException.class, () -> load("1,2,3\n", "I", "BI"));
        assertTrue(x.getMessage().startsWith("End of record not found after last column"), x.getMessage());
        x = assertThrows(IOException.class, () -> load("1\n", "I", "BI"));
        assertTrue(x.getMessage().contains("instead of column 'BI'"), x.getMessage());
    }

    @Test
    void commitsTheRowsBatchedBeforeABadRecord() throws Exception {
        // The third record fails the load after rows 1 and 2; the rollback then proves those two
        // rows were already committed, and record 3 is never loaded.
        assertThrows(IOException.class, () -> load("1\n2\nbad\n3\n", "I"));
        conn.rollback();
        assertEquals(3, query("SELECT COUNT(*) FROM T").getInt(1), "the old row and rows 1 and 2");
        assertTrue(conn.getAutoCommit(), "the caller's auto-commit is restored");
    }
}
