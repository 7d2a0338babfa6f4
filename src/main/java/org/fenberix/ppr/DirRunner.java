/*
 * Lists every file under a directory recursively and sorts them by last-modified time. It then
 * passes each path to a ReportHandler oldest first, deleting each file afterwards when asked to.
 * main uses a default directory unless exactly one argument is given, and always asks for
 * deletion.
 */
package org.fenberix.ppr;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;

import org.apache.commons.io.FileUtils;

public class DirRunner {

	private String m_dirName = null;
	private boolean m_deleteOnDone = false;
	private ReportHandler m_reportHandler = new ReportHandler(null,null);

	public DirRunner(String dirName, boolean deleteOnDone) {
		this.m_dirName = dirName;
		this.m_deleteOnDone = deleteOnDone;
	}

	public boolean handle() {
		Collection files = FileUtils.listFiles(new File(m_dirName), null, true);
		Iterator it = files.iterator();
		String filename;
		int ctr = 0;
		// Both arrays are sized from the listing, so ctr ends equal to files.size().
		String[] filenames = new String[files.size()];
		long[] filedates = new long[files.size()];

		while (it.hasNext()) {
			File current = (File) it.next();
			filename = current.getPath();
			long filedate = current.lastModified();
			
			System.out.println("Filename: " + filename + " Last modified: "
					+ filedate);
			ctr += 1;
			filenames[ctr - 1] = filename;
			filedates[ctr - 1] = filedate;
		}

		// sort newest first, so walking backwards handles the oldest file first
		String tmpv = "";
		long tmpl;
		boolean changed = true;
		while (changed) {
			changed = false;
			// Bubble sort that swaps names and dates together so each name stays paired with its
			// date. For example, dates 5,9 become 9,5, and passes repeat until none swaps.
			for (int i = 0; i < ctr - 1; i++) {
				if (filedates[i] < filedates[i + 1]) {
					tmpv = filenames[i];
					tmpl = filedates[i];
					filedates[i] = filedates[i + 1];
					filedates[i + 1] = tmpl;
					filenames[i] = filenames[i + 1];
					filenames[i + 1] = tmpv;
					changed = true;
				}
			}
		}

		// With zero files ctr2 starts at -1, so the loop is skipped.
		int ctr2 = ctr - 1;
		while (ctr2 != -1) {
			m_reportHandler.getData(null, filenames[ctr2], "unknown");
			if (m_deleteOnDone) {
				File filetobeDeleted = new File(filenames[ctr2]);
				filetobeDeleted.delete();
			}
			ctr2 -= 1;
		}
		return true;
	}

	public static void main(String[] args) {
		String dirName = "/var/lib/puppet/reports";
		System.out.println("Starting Pragmatic Puppet Reporter Importer");
		System.out.println("Number of command line arguments: " + args.length);

		// Any other argument count keeps the default directory.
		if (args.length == 1) {
			dirName = args[0];
		}

		DirRunner runner = new DirRunner(dirName, true);
		runner.handle();
	}

}
