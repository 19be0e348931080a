/*
 * Persists two flags, tables-incompatible and invalid-sources, in a per-application status file in
 * the cache area. The constructor derives the file path from the application name and loads the
 * flags when the file exists. writeStatus rewrites the file with a "Key=Y" line for each set flag.
 * reset clears both flags and deletes the file. SourceManager sets the invalid flag and writes it
 * before committing, then resets after a fully successful commit.
 */
package app.source;

import app.cache.store.CacheManager;
import app.client.ClientManager;
import app.command3.FileUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class SyncStatus
{
	private boolean	tablesIncompatible	= false;
	private boolean	invalidSources		= false;
	private String	statusFile			= null;

	public SyncStatus()
	{
		// The application name is part of the path, so each application keeps its own status file.
		statusFile = CacheManager.getEncodedCachePath(ClientManager.getInstance().getAppName() + "_SourcesSyncStatus");
		if (FileUtil.exists(statusFile))
			readStatus();
	}

	private void readStatus()
	{
		FileInputStream in = null;
		InputStreamReader inr = null;
		BufferedReader bin = null;
		final int maxLines = 2;
		String oneLine;
		String[] thisLine;
		int lineNo = 1;

		try
		{
			in = new FileInputStream(statusFile);
			inr = new InputStreamReader(in);
			bin = new BufferedReader(inr);

			// At most two lines are processed; a line must split on "=" into exactly two parts,
			// keys compare case-insensitively, and only a trimmed value of Y or y sets a flag, so
			// "InvalidSources = y" counts.
			while ((oneLine = bin.readLine()) != null && lineNo <= maxLines)
			{
				lineNo++;
				thisLine = oneLine.split("=");
				if (thisLine.length != 2)
				{
					continue;
				}
				if (thisLine[0].trim().equalsIgnoreCase("TablesIncompatibleWithDataSources") && thisLine[1].trim().equalsIgnoreCase("Y"))
				{
					tablesIncompatible = true;
				}
				else if (thisLine[0].trim().equalsIgnoreCase("InvalidSources") && thisLine[1].trim().equalsIgnoreCase("Y"))
				{
					invalidSources = true;
				}
				
			}
		}
		catch (FileNotFoundException e)
		{
			// Read errors are only printed; flags keep whatever was read before the failure.
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				// Closing the BufferedReader also closes the streams it wraps, so the two later
				// closes repeat an already finished close.
				if (bin != null)
				{
					bin.close();
				}
				if (inr != null)
				{
					inr.close();
				}
				if (in != null)
				{
					in.close();
				}
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}
	}

	public void setInvalidSources(boolean pInvalidSources)
	{
		// Changes only memory; writeStatus must follow for the file to reflect it.
		invalidSources = pInvalidSources;
	}

	public void setTablesIncompatible(boolean pTablesIncompatible)
	{
		this.tablesIncompatible = pTablesIncompatible;
	}

	public boolean isTablesIncompatible()
	{
		return tablesIncompatible;
	}

	public void writeStatus()
	{
		FileOutputStream out = null;
		OutputStreamWriter outw = null;
		BufferedWriter bout = null;

		try
		{
			// Opened in truncate mode; with both flags false the file is left empty but still
			// exists, and reading it back yields two false flags.
			out = new FileOutputStream(statusFile, false);
			outw = new OutputStreamWriter(out);
			bout = new BufferedWriter(outw);

			if (tablesIncompatible)
			{
				bout.write("TablesIncompatibleWithDataSources=Y");
				bout.newLine();
			}
			if (invalidSources)
			{
				bout.write("InvalidSources=Y");
				bout.newLine();
			}
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (bout != null)
				{
					bout.close();
				}
				if (outw != null)
				{
					outw.close();
				}
				if (out != null)
				{
					out.close();
				}
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}
	}

	public void reset()
	{
		tablesIncompatible = false;
		invalidSources = false;
		// Deleting the file means the next SyncStatus starts with both flags false.
		FileUtil.deleteFile(statusFile);
	}

	public boolean isInvalidSources()
	{
		return invalidSources;
	}

	/**
	 * The local metadata is out of sync when either flag of the status file is set.
	 */
	public boolean isOutOfSync()
	{
		return tablesIncompatible || invalidSources;
	}

}
