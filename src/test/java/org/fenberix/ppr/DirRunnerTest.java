/*
 * Tests directory import and report storage against the shared ppr H2 database. Each test instance
 * gets its own host name, so rows written by earlier runs are filtered out.
 */
package org.fenberix.ppr;

import static org.junit.Assert.*;

import java.io.File;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DirRunnerTest {

	@Rule
	public TemporaryFolder m_tmp = new TemporaryFolder();
	private String m_host = "test" + System.nanoTime();

	private String text(int hour) {
		// Builds a tagged report for a one-digit hour. Its status is the symbol "s" plus the hour.
		return "--- !ruby/object:Puppet::Transaction::Report\nhost: " + m_host + "\ntime: 2026-12-16 0" + hour
				+ ":00:00 +00:00\nstatus: !ruby/sym s" + hour;
	}

	private String rows() throws Exception {
		PreparedStatement ps = DriverManager.getConnection("jdbc:h2:./ppr")
				.prepareStatement("SELECT * FROM reports WHERE ? IN (host, source) ORDER BY _ROWID_");
		ps.setString(1, m_host);
		ResultSet rs = ps.executeQuery();
		String s = "";
		while (rs.next()) {
			// Each row becomes epoch milliseconds, then status, then source, followed by ";".
			s += rs.getTimestamp(2).getTime() + rs.getString(3) + rs.getString(4) + ";";
		}
		return s;
	}

	@Test
	public void importsOldestFirstAndDeletesFiles() throws Exception {
		File root = m_tmp.getRoot();
		// Hour 2 is written first, but hour 1 gets the older modification time.
		for (int hour = 2; hour > 0; hour--) {
			File file = new File(root, hour + "/r.yaml");
			FileUtils.write(file, text(hour), "UTF-8");
			file.setLastModified(hour * 1000000);
		}
		for (int i = 0; i < 10000; i++) m_tmp.newFile("n" + i);
		new DirRunner(root.getPath(), true).handle();
		// Hour 1 comes first, and the timestamps differ by 3600000 ms. Both rows have the source
		// "unknown".
		assertEquals("1797382800000s1unknown;1797386400000s2unknown;", rows());
		// The report files and all 10000 extra files must be gone.
		assertEquals(0, FileUtils.listFiles(root, null, true).size());
	}

	@Test
	public void storesOnlyReports() throws Exception {
		ReportHandler handler = new ReportHandler(null, null);
		assertTrue(handler.getData(text(3), null, m_host));
		// This plain line loads as a string, not a map, so nothing is stored.
		assertFalse(handler.getData("just a line", "notes.txt", m_host));
		assertFalse(handler.getData(null, "missing.yaml", m_host));
		// Only the first call stored a row, with m_host as its source.
		assertEquals("1797390000000s3" + m_host + ";", rows());
	}
}
