/*
 * Loads CSV text into a database table. The constructor can first empty the table, then reads the
 * listed columns' SQL types from a SELECT's metadata and prepares a matching INSERT. processReader
 * walks the ORACLE-format CSV records, binds each field through processLine by its column's type,
 * and runs the inserts in batches inside one transaction. Column names, their types and the insert
 * placeholders share one order, so the nth CSV field goes to the nth named column. close()
 * releases the parser and statement but leaves the connection to the caller.
 */
package com.galvedor.jdbc;

import com.galvedor.ILog;
import com.galvedor.Value;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.Objects;
import java.util.regex.Pattern;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

public class DefaultTableLoader implements AutoCloseable	// default implementation for simple tables
{
  /**
   * Matches a whole field of NULL in any case with optional surrounding spaces, e.g. ' null ';
   * such fields are bound as SQL NULL.
   */
  public static final Pattern nullPattern          = Pattern.compile(" *(null) *", Pattern.CASE_INSENSITIVE);	// check for NULL string
  /**
   * Hours 0-23 with an optional leading zero; minutes and seconds take two digits each.
   */
  public static final Pattern timePattern          = Pattern.compile("([01]?\\d|2[0-3])[:.]([0-5]\\d)[:.]([0-5]\\d)");	// accept . or : as separators
  /**
   * Month and day need two digits here, unlike timestampPattern, which also accepts one digit and
   * an optional fraction of 1-9 digits.
   */
  public static final Pattern datePattern          = Pattern.compile("[12]\\d{3}[-/](0[1-9]|1[0-2])[-/](0[1-9]|[12]\\d|3[01])");
  public static final Pattern timestampPattern     = Pattern.compile("[12]\\d{3}[-/](0?[1-9]|1[0-2])[-/](0?[1-9]|[12]\\d|3[01])\\s+([01]?\\d|2[0-3])[:.]([0-5]\\d)[:.]([0-5]\\d)(\\.[0-9]{1,9})?");				// accept . or : as separators
  /**
   * Splits on runs of separators, so a timestamp breaks into six parts, or seven with a fraction.
   */
  public static final Pattern dateTimeSeparatorPattern = Pattern.compile("[-/:. ]+");	// accept -, /, :, . or space as separators
  public static final int DEFAULT_BATCH_COUNT = 1000;

  protected final CSVParser parser;
  protected final PreparedStatement insertStatement;
  protected final Connection conn;
  protected final String[] columns;
  /**
   * java.sql.Types code of each named column, by position, filled from the table metadata.
   */
  private  int[] columnTypes;

  public DefaultTableLoader(InputStream in, Charset charset, Connection conn, String table, boolean deleteRows, String... columns) throws SQLException, IOException
  {
    this(new InputStreamReader(in, charset), conn, table, deleteRows, columns);
  }

  public DefaultTableLoader(Reader in, Connection conn, String table, boolean deleteRows, String... columnNames) throws SQLException, IOException
  {
    conn.setAutoCommit(true);

    int number = columnNames.length;

    // An empty list is rejected before any SQL runs.
    if (number == 0)
      throw new IllegalArgumentException("No columns are specified");

    this.columnTypes = new int[number];

    if (deleteRows)
    {
      // Runs before the metadata query and the INSERT preparation; on failure it is logged and
      // rethrown, so no loader is built.
      String sql = "DELETE FROM " + table;

      ILog.INFO(this.getClass(), "Clearing table " + table + ", executing " + sql);

      try (Statement stmt = conn.createStatement())
      {
        stmt.execute(sql);
        if (!conn.getAutoCommit())	// auto-commit has already committed the DELETE
          conn.commit();
      }
      catch (SQLException e)
      {
        ILog.SEVERE(getClass(), "Failed clearing table " + table + ", SQL statement = [" + sql + "]: " + e.getMessage());
        throw e;
      }
    }

    // Only the result metadata is used; it gives each named column's java.sql.Types code in the
    // order the names were given.
    String sql = "SELECT " + String.join(",", columnNames) + " FROM " + table;

    try (Statement stmt = conn.createStatement();
         ResultSet rs = stmt.executeQuery(sql))
    {
      ResultSetMetaData metaData = rs.getMetaData();

      for (int i = 0; i < number; i++)
        columnTypes[i] = metaData.getColumnType(i + 1);
    }
    catch (SQLException e)
    {
      ILog.SEVERE(getClass(), "Failed retrieving table " + table + " meta data, SQL statement = [" + sql + "]: " + e.getMessage());
      throw e;
    }

    sql = "INSERT INTO " + table + " (" + String.join(", ", columnNames) + ") VALUES (";

    // One placeholder per column, e.g. three columns give VALUES (?,?,?).
    for (int i = 0; i < number; i++)
      sql += (i == 0) ? "?" : ",?";

    sql += ")";

    ILog.INFO(getClass(), "Insert rows in table " + table + " with " + sql);

    insertStatement = conn.prepareStatement(sql);
    this.conn = Objects.requireNonNull(conn);
    this.columns = columnNames;
    this.parser = createParser(new BufferedReader(in));
  }

  /**
   * Overridable hook for the CSV dialect; the default uses the commons-csv ORACLE format.
   */
  public CSVParser createParser(BufferedReader in) throws IOException
  {
     return new CSVParser(in, CSVFormat.ORACLE);		// requires Apache commons-csv package
  }

  @Override
  /***********************************************
   * java.lang.AutoCloseable implemented method
   */
  public void close() throws IOException, SQLException
  {
    // The parser's failure is held so the statement still gets closed; if both fail, the SQL error
    // is thrown with the parse error attached as suppressed.
    IOException parseException = null;
    try
    {
      parser.close();
    }
    catch (IOException e)
    {
      parseException = e;
    }

    try
    {
      insertStatement.close();
    }
    catch (SQLException e)
    {
      if (parseException != null)
        e.addSuppressed(parseException);
      throw e;
    }

    if (parseException != null)
      throw parseException;
  }

  public void processReader() throws IOException, SQLException
  {
    processReader(DEFAULT_BATCH_COUNT);
  }

  /**
   * Saves the connection's auto-commit mode, turns it off so all rows share one transaction, and
   * restores it in finally. With batchSize 1000 and 2500 records, batches run after the 1000th and
   * 2000th rows, and finally sends the last 500. A batchSize of zero or less never equals the
   * count, so every row is sent in finally.
   */
  public void processReader(int batchSize) throws IOException, SQLException
  {
    boolean commited = false;
    boolean autoCommit = conn.getAutoCommit();

    conn.setAutoCommit(false);

    int batchCount = 0;

    try
    {
      for (CSVRecord record : parser)
      {
        processLine(record);

        try
        {
          insertStatement.addBatch();
          // Marks that at least one row was queued, so finally knows a commit is needed; with no
          // records nothing is committed.
          commited = true;

          if (++batchCount == batchSize)
          {
            batchCount = 0;
            // Sends the full batch and resets the count; the rows stay uncommitted until finally.
            insertStatement.executeBatch();
          }
        }
        catch (SQLException e)
        {
          ILog.SEVERE(getClass(), "Failed adding record as new row", record, e);
          throw e;
        }
      }
    }
    finally
    {
      // Runs on normal and exceptional exit alike, sending rows queued since the last full batch.
      if (batchCount > 0)
        insertStatement.executeBatch();

      if (commited)
        conn.commit();

      conn.setAutoCommit(autoCommit);
    }
  }

  // use default processing by determining SQL type for input and use corresponding setter method
  protected void processLine(CSVRecord record) throws IOException, SQLException
  {
    // Walks the record's fields in order; column counts the fields consumed, so after column++ it
    // is the 1-based JDBC parameter index of the current field, e.g. the first field reads
    // columnTypes[0] and binds parameter 1.
    int column = 0;

    for (String value : record)
    {
      // A field beyond the last named column means the record is too long.
      if (column == columns.length)
        throw new IOException("End of record not found after last column, record = " + record);

      int sqlType = columnTypes[column++];

      try
      {
        // Null fields and NULL text are bound as typed NULL whatever the column type.
        if (value == null || nullPattern.matcher(value).matches())
          insertStatement.setNull(column, sqlType);
        else
        {
          String message = null;

          switch (sqlType)
          {
            // A column typed NULL can only take null fields, which were handled above.
            case java.sql.Types.NULL:         message = "NULL SQL type is not supported: NULL value was expected"; break;

            case java.sql.Types.BOOLEAN:
            case java.sql.Types.BIT:
              {
                boolean val;

                // Accepts true or false in any case, otherwise an integer 0 or 1: 'TRUE' and '1'
                // bind true, while '2' or 'yes' set an error message.
                if (!(val = value.equalsIgnoreCase("true")) && !value.equalsIgnoreCase("false"))
                {
                  try
                  {
                    int i = Integer.parseInt(value);
                    if (i < 0 || i > 1)
                      message = "SQL data type " + Value.getSQLTypeName(sqlType) + " expected 1 or 0";
                    else
                      val = (i == 1);
                  }
                  catch (NumberFormatException e)
                  {
                    message = "SQL data type " + Value.getSQLTypeName(sqlType) + " expected 1 or 0";
                  }
                }

                if (message == null)
                  insertStatement.setBoolean(column, val);
                break;
              }

            case java.sql.Types.TINYINT:
              {
                try
                {
                  short i = Short.parseShort(value);

                  // Short parsing lets values up to 255 fit; e.g. 300 parses but fails the range
                  // check.
                  if (i < 0 || i > 255)
                    message = "SQL data type TINYINT, expected value 0 to 255";
                  else
                    insertStatement.setShort(column, i);
                }
                catch (NumberFormatException e)
                {
                  message = "SQL data type TINYINT, expected Short value 0 to 255";
                }
                break;
              }

            case java.sql.Types.SMALLINT:
              {
                try
                {
                  short i = Short.parseShort(value);
                  insertStatement.setShort(column, i);
                }
                catch (NumberFormatException e)
                {
                  message = "SQL data type SMALLINT, expected Short value";
                }
                break;
              }

            case java.sql.Types.INTEGER:
              {
                try
                {
                  int i = Integer.parseInt(value);
                  insertStatement.setInt(column, i);
                }
                catch (NumberFormatException e)
                {
                  message = "SQL data type INTEGER, got " + value;
                }
                break;
              }

            case java.sql.Types.BIGINT:
              {
                try
                {
                  long l = Long.parseLong(value);
                  insertStatement.setLong(column, l);
                }
                catch (NumberFormatException e)
                {
                  message = "SQL data type BIGINT, expected Long value";
                }
                break;
              }

            case java.sql.Types.REAL:
              {
                try
                {
                  float f = Float.parseFloat(value);
                  insertStatement.setFloat(column, f);
                }
                catch (NumberFormatException e)
                {
                  message = "SQL data type REAL, expected Float value";
                }
                break;
              }

            case java.sql.Types.DECIMAL:
            case java.sql.Types.NUMERIC:
              {
                try
                {
                  BigDecimal d = new BigDecimal(value);
                  insertStatement.setBigDecimal(column, d);
                }
                catch (NumberFormatException e)
                {
                  message = "SQL data type " + Value.getSQLTypeName(sqlType) + ", expected BigDecimal value";
                }
                break;
              }

            case java.sql.Types.FLOAT:
            case java.sql.Types.DOUBLE:
              {
                try
                {
                  double d = Double.parseDouble(value);
                  insertStatement.setDouble(column, d);
                }
                catch (NumberFormatException e)
                {
                  message = "SQL data type " + Value.getSQLTypeName(sqlType) + ", expected Double value";
                }
                break;
              }

            case java.sql.Types.LONGNVARCHAR:
            case java.sql.Types.NVARCHAR:
            case java.sql.Types.NCHAR:
              insertStatement.setNString(column, value);
              break;

            case java.sql.Types.VARCHAR:
            case java.sql.Types.LONGVARCHAR:
            case java.sql.Types.CHAR:
              insertStatement.setString(column, value);
              break;

            case java.sql.Types.DATE:
              {
                // find() only needs a date-shaped substring; Date.valueOf then checks the whole
                // text, and its rejection becomes a message.
                if (!datePattern.matcher(value).find())
                  message = "SQL data type DATE, expected DATE format value";
                else
                {
                  try
                  {
                    // Slashes become dashes so either separator reaches Date.valueOf.
                    insertStatement.setDate(column, Date.valueOf(value.replace('/', '-')));
                  }
                  catch (IllegalArgumentException e)
                  {
                    message = "SQL data type DATE is illegal";
                  }
                }
                break;
              }

              case java.sql.Types.TIME:
              {
                if (!timePattern.matcher(value).find())
                  message = "SQL data type TIME, expected TIME format value";
                else
                {
                  try
                  {
                    insertStatement.setTime(column, Time.valueOf(value.replace('.', ':')));	// accept . as sep
                  }
                  catch (IllegalArgumentException e)
                  {
                    message = "SQL data type TIME is illegal";
                  }
                }
                break;
              }

              case java.sql.Types.TIMESTAMP:
              {
                if (!timestampPattern.matcher(value).find())
                  message = "SQL data type TIMESTAMP, expected TIMESTAMP format value";
                else
                {
                  // Splits e.g. Y/M/D h.m.s.f into seven parts, reassembled in the Y-M-D h:m:s.f
                  // layout Timestamp.valueOf requires; six parts means no fraction.
                  String[] parts = dateTimeSeparatorPattern.split(value);
                  int count = parts.length;

                  if (count < 6 || count > 7)
                    message = "SQL data type TIMESTAMP, expected 6 or 7 'parts', got " + count;
                  else
                  {
                    String val = parts[0] + '-' + parts[1] + '-' + parts[2] + ' ' + parts[3] + ':' + parts[4] + ':' + parts[5];

                    if (count == 7)
                      val += '.' + parts[6];

                    try
                    {
                      insertStatement.setTimestamp(column, Timestamp.valueOf(val));
                    }
                    catch (IllegalArgumentException e)
                    {
                      message = "SQL data type TIMESTAMP is illegal";
                    }
                  }
                }
                break;
              }

              case java.sql.Types.TIME_WITH_TIMEZONE:
                message = "TIME_WITH_TIMEZONE SQL type is not yet supported";
                break;

              case java.sql.Types.TIMESTAMP_WITH_TIMEZONE:
                message = "TIMESTAMP_WITH_TIMEZONE SQL type is not yet supported";
                break;

              default:
                message = "unsupported SQL data type " + Value.getSQLTypeName(sqlType);
          }

          // Each type branch that cannot bind reports through message, turned here into one
          // IOException naming the column; column - 1 is the current field's index.
          if (message != null)
            throw new IOException("Parsing error for column '" + columns[column - 1] + "': " + message + ", value = " + value + ", CSV record = " + record);
        }
      }
      catch (IOException | SQLException e)
      {
        // Checked errors pass through unchanged; anything else, such as a runtime failure during
        // binding, is wrapped with the record for context.
        throw e;
      }
      catch (Throwable t)
      {
        throw new IOException("Internal error parsing record: '" + record + "'", t);
      }
    }

    // Fewer fields than columns: columns[column] is the first column left without a value.
    if (column != columns.length) // didnt't reach end-of-record after the last column
      throw new IOException("End of record not found instead of column '" + columns[column] + "' value, record = " + record);
  }
}
