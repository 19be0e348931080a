package app.command3;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.preference.PreferenceManager;
import android.util.AndroidException;
import android.util.Xml;

import app.common.CommonUtils;
import app.common.DateUtils;
import app.common.Logger;

import com.prirara.java.elemnts.TextUtils;
import com.torrazo.core.CoreApplication;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.FormatterClosedException;

/*  Common functions that operate on files.
*/
public class FileUtil
{
	// File encoding
	public static char ENCODING_UNKNOWN = '0';
	public static char ENCODING_UTF16_LE = '1';
	public static char ENCODING_UTF16_BE = '2';
	public static char ENCODING_UTF8 = '3';
	// Prefixes of encoded files
	public static byte[] BOM_UTF16_LE = { (byte)0xFF, (byte)0xFE };
	public static byte[] BOM_UTF16_BE = { (byte)0xFE, (byte)0xFF };
	public static byte[] BOM_UTF8 = { (byte)0xEF, (byte)0xBB, (byte)0xBF };
	
	public static int UTF16_BOM_LENGTH = 2;
	public static int UTF8_BOM_LENGTH = 3;
	
	
	// Return the size of a file
	public static long getFileSize(String path)
	{
		long result = 0;
		
		File f = new File(path);
		if(f.exists())
		{
			result = f.length();
		}
		
		return result;
	}
	
	// Check an assets file: returns true when it cannot be opened, false when it can
	public static boolean assetExists(String fileName)
	{
		boolean result = false;
		
		// Opening the stream is the only test; an IOException of any kind counts as the asset
		// being absent.
		AssetManager assets = CoreApplication.getInstance().getBaseContext().getAssets();
		InputStream stream = null;
		try
		{
			stream = assets.open(fileName);
		}
		catch(IOException e)
		{
			result = true;
		}
		finally
		{
			if(stream != null)
			{
				try
				{
					stream.close();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		
		return result;
	}
	
	// Copy file
	public static void copyFile(String from, String to, boolean overwriteFile)
	{
		File sourceFile = new File(from);
		File destinationFile = new File(to);
		
		byte[] buffer = new byte[4096];    // Buffer for copying
		int bit;
		
		if(!sourceFile.exists())
		{
			return;
		}
		if(destinationFile.exists())
		{
			if(overwriteFile)
			{
				// The existing destination is deleted before the source is opened, so a failed
				// copy leaves no destination file.
				destinationFile.delete();
			}
			else
			{
				return;
			}
		}
		
		FileInputStream in = null;
		FileOutputStream out = null;
		
		try
		{
			// Open source to read
			in = new FileInputStream(sourceFile);
			
			// Open destination to write
			out = new FileOutputStream(destinationFile);
			
			// Copy all bytes from source to destination
			while((bit = in.read(buffer)) > 0)
			{
				out.write(buffer, 0, bit);
			}
		}
		catch(FileNotFoundException e)
		{
			// Ask for storage permission and retry once it is granted
			if(e.getMessage().toLowerCase().contains("permission denied"))
			{
				if(CoreApplication.getInstance().requestPermission("android.permission.WRITE_EXTERNAL_STORAGE"))
				{
					// The retry runs inside the catch, before this call's finally closes its own
					// streams; the retry opens new ones.
					copyFile(from, to, overwriteFile);
				}
			}
		}
		catch(IOException e)
		{
			e.printStackTrace();
			destinationFile.delete();
		}
		finally
		{
			if(in != null)
			{
				try
				{
					in.close();
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
			}
			
			if(out != null)
			{
				try
				{
					out.close();
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	// Delete a file
	public static boolean deleteFile(String path)
	{
		boolean fileDeleted = false;
		
		try
		{
			File file = new File(path);
			if(file.isFile())
			{
				file.delete();
				// fileDeleted reports that a regular file was found; the result of delete itself
				// is not checked.
				fileDeleted = true;
			}
		}
		catch(RuntimeException e)
		{
			Logger.getInstance().logException(e);
		}
		
		return fileDeleted;
	}
	
	// Rename a file, replacing an existing destination file
	public static boolean renameFile(String from, String to)
	{
		// When both names are equal, true is returned without checking that the file exists.
		if(!from.equals(to))
		{
			try
			{
				if(new File(to).isFile())
				{
					new File(to).delete();
				}
				File file = new File(from);
				if(!file.exists())
				{
					return false;
				}
				// The result of renameTo is returned, so false is returned when the rename
				// fails.
				return file.renameTo(new File(to));
			}
			catch(RuntimeException e)
			{
				Logger.getInstance().logException(e);
				return false;
			}
		}
		
		return true;
	}
	
	// Delete a directory and all its contents at any level
	public static boolean deleteRecursively(String path)
	{
		boolean fileDeleted = false;
		
		File file = new File(path);
		try
		{
			// children may be null if the directory cannot be listed, and that would throw at the
			// loop below.
			if(path != null && file.isDirectory())
			{
				String[] children = file.list();
				for(int i = 0 ; i < children.length ; i++)
				{
					boolean success = deleteRecursively(new File(file, children[i]).getPath());
					if(!success)
					{
						// Deletion stops at the first child that fails, so the remaining children
						// and this directory are left.
						return false;
					}
				}
			}
			
			// The directory is now empty or this is a file so delete it
			fileDeleted = file.delete();
		}
		catch(RuntimeException e)
		{
			Logger.getInstance().logException(e);
		}
		
		return fileDeleted;
	}
	
	// Read a text file
	public static String readText(String path)
	{
		return readTextWithEncoding(path, null);
	}
	
	// Read a text file as UTF-8; the charset argument is not used
	public static String readTextWithEncoding(String path, Xml.Encoding charSet)
	{
		String result = null;
		try
		{
			byte[] bytes = readFileBytes(path, "");
			result = new String(bytes, 0, bytes.length, Xml.Encoding.UTF_8.toString());
		}
		catch(RuntimeException e)
		{
			Logger.getInstance().logException(e);
		}
		catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
		}
		
		return result;
	}

	// Write to an internal or external file
	public static boolean writeBytes(String path, byte[] bytes)
	{
		createParentDirs(path);
		return writeFile(new File(path), bytes, false, false);
	}
	
	// Read bytes from file; null for a path that rises above its start ("../")
	public static byte[] readFileBytes(String path, String dirPath)
	{
		byte[] bytes = null;
		try
		{
			// Security check
			if(escapesParent(path))
			{
				return null;
			}
			
			File file = new File(path);
			
			FileInputStream stream = new FileInputStream(file);
			
			try
			{
				// The length is cast to int, so files over 2 GB are not supported
				int size = (int)file.length();
				bytes = new byte[size];
				// The count returned by read is ignored, so a short read leaves the tail of the
				// array as zeros.
				stream.read(bytes, 0, size);
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
			finally
			{
				try
				{
					stream.close();
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
			}	
		}
		catch(FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch(RuntimeException e)
		{
			Logger.getInstance().logDev(e.getMessage());
		}

		return bytes;

	}
	
	public static boolean writeFile(File file, byte[] bytes, boolean mergeFiles, boolean wait)
	{
		boolean result = true;
		try
		{
			FileOutputStream stream = null;
			
			if(wait)
			{
				boolean locked = false;
	
				// Retry every second until the file can be opened
				while(!locked)
				{
					try
					{
						stream = new FileOutputStream(file, mergeFiles);
						// The loop ends only when the stream opens; the write below then runs
						// outside the retry.
						locked = true; 
					}
					catch(Exception e)
					{
						try
						{
							Thread.sleep(1000);
						}
						catch(InterruptedException e1)
						{
							e1.printStackTrace();
						}
					}
				}
			}
			else
			{
				stream = new FileOutputStream(file, mergeFiles);
			}
			
			stream.write(bytes, 0, bytes.length);
			// On a write failure this close is skipped and the stream stays open.
			stream.close();
		}
		catch(RuntimeException e)
		{
			Logger.getInstance().logException(e);
			result = false;
		}
		catch(FileNotFoundException e)
		{
			Logger.getInstance().logErrorDetailed("Could not write to file : " + file);
			e.printStackTrace();
			result = false;
		}
		catch(IOException e)
		{
			Logger.getInstance().logErrorDetailed("Could not write to file : " + file);
			e.printStackTrace();
			result = false;
		}
		
		return result;

	}
	
	// Read raw resource file
	public static String readRawResource(int resId, Context context, Xml.Encoding charSet)
	{
		InputStream inputStream = context.getResources().openRawResource(resId);
		InputStream in = new BufferedInputStream(inputStream);
		byte contents[] = new byte[2048];
		int bit;
		int offset = 0;
		try
		{
			// Reading continues into the free space left in the buffer, so offset always counts
			// the valid bytes.
			while((bit = in.read(contents, offset, contents.length - offset)) > 0)
			{
				offset += bit;
				
				// See if the buffer is full.
				if(offset == contents.length)
				{
					// The array is full.  Check one more character to see
					// if we are at the end.
					bit = in.read();
					if(bit == -1)
					{
						// No more characters, so just stop reading
						break;
					}
					
					// There is at least one more character remaining, so put
					// it in a bigger array and keep going.
					byte[] temp = new byte[contents.length * 2];
					for(int i = 0; i < contents.length; i++)
					{
						temp[i] = contents[i];
					}
					contents = temp;
					// The extra byte read to test for end of input must be stored, or it would be
					// lost from the result.
					contents[offset] = (byte) bit;
					offset++;
				}
			}
			in.close();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		
		// If reading fails part way, the bytes read so far are still decoded and returned.
		String result = null; 
		try
		{
			result = new String(contents, 0, offset, Xml.Encoding.UTF_8.toString());
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		
		return result;
	}
	
	// Copy asset file to a destination file
	public static void copyAsset(String assetPath, String destination) throws IOException
	{
		createParentDirs(destination);
		
		AssetManager assets = CoreApplication.getInstance().getBaseContext().getAssets();
		InputStream inputStream = null;
		FileOutputStream outputStream = null;
		
		int bit;
		byte[] bytes = new byte[4096];
		
		try
		{
			inputStream = assets.open(assetPath);
			outputStream = new FileOutputStream(destination);
			
			while((bit = inputStream.read(bytes)) > 0)
			{
				outputStream.write(bytes, 0, bit);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			if(e instanceof IOException)
			{
				throw (IOException)e;
			}
		}
		finally
		{
			if(outputStream != null)
			{
				// The output is closed first. If that close throws, the input stream below stays
				// open and the exception leaves this method.
				outputStream.close();
			}
			
			if(inputStream != null)
			{
				inputStream.close();
			}
		}
	}

	// Check if file is UTF16 or UTF8
	public static char detectEncoding(String path)
	{
		char result = FileUtil.ENCODING_UNKNOWN;
		
		byte[] readBytes = new byte[3];
		
		try
		{
			try
			{
				FileInputStream stream = new FileInputStream(path);
				try
				{
					stream.read(readBytes, 0, 3);
					stream.close();
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
				finally
				{
					try
					{
						stream.close();
					}
					catch(IOException e)
					{
						e.printStackTrace();
					}
				}	
			}
			catch(FileNotFoundException e)
			{
				e.printStackTrace();
				return result;
			}
			
			// The three-byte UTF-8 mark is tested first; only the first two bytes are compared for
			// the UTF-16 marks. If the file is shorter than three bytes, the unread bytes stay
			// zero.
			if(CommonUtils.equalPrefix(readBytes, BOM_UTF8, UTF8_BOM_LENGTH))
			{
				result = ENCODING_UTF8;
			}
			else if(CommonUtils.equalPrefix(readBytes, BOM_UTF16_LE, UTF16_BOM_LENGTH))
			{
				result = ENCODING_UTF16_LE;
			}
			else if(CommonUtils.equalPrefix(readBytes, BOM_UTF16_BE, UTF16_BOM_LENGTH))
			{
				result = ENCODING_UTF16_BE;
			}
		}
		catch(RuntimeException e)
		{
			Logger.getInstance().logException(e);
			
			try
			{
				throw new AndroidException(e.getMessage());
			}
			catch(AndroidException e1)
			{
				e1.printStackTrace();
			}
		}
		
		return result;
	}
	
	// Check if file exists
	public static boolean exists(String path)
	{
		boolean result = false;
		// Either a regular file or a directory counts as existing.
		if (new File(path).isFile() || new File(path).isDirectory())
		{
			result = true;
		}
		
		return result;
	}
	
	public static boolean isDirectory2(String path)
	{
		File file = new File(path);
		return file.isDirectory();
	}

	// Create the File object and make sure parent directory exists
	public static File ensureFile(String path)
	{
		File file = null;
		String parent = null;
		try
		{
			file = new File(path);
			if (!file.exists())
			{
				parent = file.getParent();
				if (parent != null)
				{
					new File(parent).mkdirs();
				}
				// If parent is null this builds the literal path "null/.nomedia". The marker file
				// is created only when the target file does not already exist.
				new File(parent + "/.nomedia").createNewFile();
				FileOutputStream stream = new FileOutputStream(file);
				stream.close();
				// A fresh File object is returned once the empty file has been created on disk.
				file = new File(path);
			}
		}
		catch(RuntimeException e)
		{
			Logger.getInstance().logException(e);
		}
		catch(IOException e)
		{
			Logger.getInstance().logErrorDetailed("Could not create file : " + file);
			e.printStackTrace();
		}
		
		return file;
	}
	
	// Create parent directories for a file
	public static void createParentDirs(String childFilePath)
	{
		File file = new File(childFilePath);
		File parentFile = file.getParentFile();
		if (parentFile != null && ! parentFile.exists())
		{
			parentFile.mkdirs();
		}
	}
	
	// Check if a path can access parent directory 
	private static boolean escapesParent(String pathString)
	{
		boolean result = false;
		
		char slash = File.separatorChar;
		int depth = 0;
	
		// Loop through each character.
		for (int c = 0; c < pathString.length(); c++)
		{
			char ch = pathString.charAt(c);
	
			// Is it a dot?
			if (ch == '.')
			{
				// Is it at the start of the pathString or is it preceded by a slash?
				if (c == 0 || pathString.charAt(c - 1) == slash)
				{
					// Is it only one dot?
					if (pathString.length() > c + 1 && pathString.charAt(c + 1) == slash)
					{
						// A "./" segment neither enters nor leaves the tree, so it is skipped
						// without changing depth.
						c++;
					}
					else
					{
						// It's two dots!
						if (pathString.length() > c + 2 && pathString.charAt(c + 1) == '.' && pathString.charAt(c + 2) == slash)
						{
							// We're walking UP the tree.
							depth--;
							// Skip the second dot and the slash so that the slash after ".." is
							// not counted as walking into the tree.
							c += 2;
						}
					}
					// Walk past any other slashes
					while (pathString.length() > c + 1 && pathString.charAt(c + 1) == slash)
					{
						c++;
					}
				}
			}
			else
			{
				// Is it a slash?
				if (ch == slash)
				{
					// We're walking INTO the tree.
					depth++;
					// Walk past any other slashes
					while (pathString.length() > c + 1 && pathString.charAt(c + 1) == slash)
					{
						c++;
					}
				}
			}
		}
		
		// depth counts separators walked into minus ".." segments walked up; a negative total
		// means the path rises above its start. Example: "a/../../b" gives +1 (after a) -1 (..) -1
		// (..) = -1, so true. A trailing ".." with no slash after it is not counted.
		result = (depth < 0) ? true : false;
		
		return result;
	}
	
	// List files in a directory with a list of patterns
	public static ArrayList<String> listFilesWithPatterns(String path, String patterns, boolean includeSubDirs)
	{
		ArrayList<String> fileList = new ArrayList<String>();
		ArrayList<String> directories = new ArrayList<String>();
		
		String[] patternsArray = patterns.split("[|]", -1);
		
		File file = new File(path);
		if(file.isDirectory())
		{
			// Root path is the first one on the list
			directories.add(path);
			
			if(includeSubDirs)
			{
				collectSubdirectories(path, directories);
			}
			
			for(String directory : directories)
			{
				// listFiles returns null for a directory that cannot be read; such a directory
				// is skipped.
				File[] files = new File(directory).listFiles();
				if(files == null)
				{
					continue;
				}
				
				Boolean wildCardfound = false;
				for(String pattern : patternsArray)
				{
					// One "*.*" pattern anywhere in the list means every file is included and the
					// other patterns are ignored.
					if("*.*".equals(pattern.trim()))
					{
						wildCardfound = true;
					}
				}
				
				if(wildCardfound)
				{
					// Include all files
					for(File f : files)
					{
						if(f.isFile())
						{
							fileList.add(f.getPath());	
						}
					}
				}
				else
				{
					for(int i = 0; i < patternsArray.length; i++)
					{
						for(File f : files)
						{
							// A pattern matches as a name suffix, so ".txt" and "txt" both match
							// "a.txt". The pattern loop is outside the file loop, so a file
							// matching several patterns is added several times.
							if(f.isFile() && f.getName().endsWith(patternsArray[i].trim()))
							{
								fileList.add(f.getPath());	
							}
						}
					}
				}
			}
			
			// Remove any duplicates from file list
			fileList = removeDuplicates(fileList);
		}
		
		return fileList;
	}
	
	public static void collectSubdirectories(String path, ArrayList<String> directories)
	{
		ArrayList<String> subDirectories = listSubdirectories(path);
		if(subDirectories != null)
		{
			for(String subDir : subDirectories)
			{
				directories.add(subDir);
			}
		
			// All direct children are added before any are descended into, so each level's
			// directories come before their own subdirectories.
			for(String subDir : subDirectories)
			{
				collectSubdirectories(subDir, directories);
			}
		}
	}
	
	public static ArrayList listSubdirectories(String parentPath)
	{
		File file = new File(parentPath);
		ArrayList< String > sub = new ArrayList< String >();
		
		// listFiles may return null here; an unreadable directory then gives an empty list,
		// so the null check in collectSubdirectories never sees it.
		File[] children = file.listFiles();
		for (File child : children != null ? children : new File[0])
		{
			if (child.isDirectory())
			{
				sub.add(child.getPath());
			}
		}
		
		return sub;	
	}
	
	public static ArrayList<String> removeDuplicates(ArrayList<String> paths)
	{
		ArrayList<String> nonMatchingPaths = new ArrayList<String>();
		if (paths.isEmpty())
		{
			return nonMatchingPaths;
		}
		nonMatchingPaths.add(paths.get(0));
		
		// The variable 'duplicate' effectively keeps track of the loops.
		// The 1st loop runs through 'paths', the second loops through
		// 'nonMatchingPaths' to see if 'paths' contained within already.
		boolean duplicate;
		
		for (int path = 1; path < paths.size(); path ++)
		{
			duplicate = false;
			for (int nmPath = 0; nmPath < nonMatchingPaths.size(); nmPath ++)
			{
				// Comparison is exact and case sensitive. Each path is checked against every kept
				// path, so the cost is quadratic in the list length.
				if (paths.get(path).compareTo(nonMatchingPaths.get(nmPath)) == 0)
				{
					duplicate = true;
					break;
				}
			}
			
			if (duplicate == false)
			{
				nonMatchingPaths.add(paths.get(path));
			}
		}
		
		return nonMatchingPaths;
	}
	
	// Get the Last Modified Date of a file as string
	public static String getLastModifiedString(String path)
	{
		String result = null;
		try
		{
			File file = new File(path);
			// A date saved by setLastModified2 for this exact path string takes precedence over
			// the file system timestamp.
			result = PreferenceManager.getDefaultSharedPreferences(CoreApplication.getInstance().getBaseContext()).getString(path, null);
			if(result == null)
			{
				Date lastModified = new Date(file.lastModified());
				result = DateUtils.formatDate(lastModified, "dd/MM/yyyy HH:mm:ss");
			}
		}
		catch(RuntimeException e)
		{
			Logger.getInstance().logException(e);
		}
		
		return result;
	}
	
	public static boolean copyFileIfAllowed(String from, String to, boolean overwriteFile, boolean createFoldersIfNeeded)
	{
		// copied is true only when the source exists, the destination was absent or may be
		// overwritten, and a destination file is present after copyFile; a RuntimeException
		// leaves it false.
		boolean copied = false;
		try
		{
			boolean destinationExisted = new File(to).isFile();
			if(destinationExisted)
			{
				if(overwriteFile)
				{
					// If the destination file exists and overwrite is false, nothing is copied.
					copyFile(from, to, true);
				}
			}
			else
			{
				if(createFoldersIfNeeded)
				{
					FileUtil.ensureFile(to);
					copyFile(from, to, true);
				}
				else
				{
					copyFile(from, to, overwriteFile);
				}
			}
			copied = new File(from).exists() && (overwriteFile || !destinationExisted) && new File(to).isFile();
		}
		catch(RuntimeException e)
		{
			Logger.getInstance().logException(e);
		}
		
		return copied;
	}
	
	// Set Last Modified Date of a file, or remember it in the preferences if that fails
	public static void setLastModified2(String path, String lastModified)
	{
		try
		{
			File file = new File(path);
			Date lastModifiedDate = DateUtils.parseDate(lastModified);
			// The preference is written only when the file system refuses the timestamp;
			// getLastModifiedString reads it back by path.
			if(!file.setLastModified(lastModifiedDate.getTime()))
			{
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CoreApplication.getInstance().getBaseContext());
				SharedPreferences.Editor prefsEditor = prefs.edit();
				prefsEditor.putString(path, lastModified);
				prefsEditor.commit();
			}
		}
		catch(RuntimeException e)
		{
			Logger.getInstance().logException(e);
		}
	}
	
	public static boolean hasSameModifiedDate(String path1, String path2)
	{
		boolean result = false;
		try
		{
			// Both arguments are parsed as date strings, not used as file paths.
			Date lastModified1 = DateUtils.parseDate(path1);
			Date lastModified2 = DateUtils.parseDate(path2);
			result = lastModified1.equals(lastModified2);
		}
		catch(FormatterClosedException e)
		{
			Logger.getInstance().logException(e);
		}
		
		return result;
	}
	
	// Split a path at its last backslash; the parts are not kept
	public static void splitPath(String path, String directory, String fileName)
	{
		if(!TextUtils.isNullOrEmpty(path) && !isDirectory2(path))
		{
			// Only a backslash counts as a separator here, not File.separatorChar.
			int lastIndexOf = path.lastIndexOf('\\');
			if(lastIndexOf != -1)
			{
				path.substring(0, lastIndexOf);
				lastIndexOf++;
				path.substring(lastIndexOf, path.length());
			}
		}
	}
}
