/*
 * Parses YAML report text, either passed in or read from a file, and stores each report as one row
 * in a JDBC database. The connection and the reports table are created lazily on the first call
 * and then reused by later calls.
 */
package org.fenberix.ppr;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.yaml.snakeyaml.Yaml;

public class ReportHandler {

	private String m_url = null;
	private Properties m_info = null;
	private Connection m_conn = null;

	public ReportHandler(String url, Properties info) {
		// With no URL given, it uses an H2 database file named ppr in the working directory. The
		// tests read that same database back.
		this.m_url = url == null ? "jdbc:h2:./ppr" : url;
		this.m_info = info;
	}

	public boolean getData(String data, String filename, String source) {
		try {
			if (data == null) {
				data = FileUtils.readFileToString(new File(filename), "UTF-8");
			}
			// Ruby type tags are removed first, so a tag like "!ruby/sym s3" is read as the plain
			// string "s3".
			Object parsed = new Yaml().load(data.replaceAll("!ruby/\\S+", ""));
			if (!(parsed instanceof Map)) {
				throw new Exception("not a report");
			}
			Map report = (Map) parsed;
			if (m_conn == null) {
				m_conn = DriverManager.getConnection(m_url, m_info);
				m_conn.createStatement().execute("CREATE TABLE IF NOT EXISTS reports (host VARCHAR, time TIMESTAMP, "
						+ "status VARCHAR, source VARCHAR, report CLOB)");
			}
			// The columns are host, time, status, source and the raw report text, in table order.
			PreparedStatement ps = m_conn.prepareStatement("INSERT INTO reports VALUES (?, ?, ?, ?, ?)");
			ps.setObject(1, report.get("host"));
			ps.setObject(2, report.get("time"));
			ps.setObject(3, report.get("status"));
			ps.setString(4, source);
			ps.setString(5, data);
			return ps.executeUpdate() == 1;
		} catch (Exception e) {
			// Any failure, such as a missing file, text that is not a map, or an SQL error, is
			// printed with the file name and turned into false.
			System.out.println(filename + ": " + e);
			return false;
		}
	}

}
