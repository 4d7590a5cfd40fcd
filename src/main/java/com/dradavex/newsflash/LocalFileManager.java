/*
 * Keeps a disk cache of downloaded files in the app's external downloads directory, keyed by the
 * lowercase MD5 hex of each file's bytes, plus a comma-separated data file of filename, hash and a
 * day code of last access. One lazily built instance loads that data file when it is constructed.
 * The load drops entries past fileTTL days, entries whose file is gone and files whose hash no
 * longer matches, then rewrites the data file in normalized form. After that, addFile stores
 * verified bytes, and getFileData, getFilePath and hasFile look files up. Each access appends a
 * line with today's day code, and later loads keep the largest code per hash.
 */
package com.dradavex.newsflash;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

@SuppressLint("DefaultLocale")
public class LocalFileManager {
	private final static String LOG_TAG = "LocalFileManager";
	
    /**
     * Guarded by INSTANCE_lock and only assigned inside Instance().
     */
    private static LocalFileManager INSTANCE;
    private static ReadWriteLock INSTANCE_lock = new ReentrantReadWriteLock();
 
    /**
     * Serialises access to the data file between parseDataFile and writeTimeCode; static, so it is
     * shared by every caller.
     */
    private static ReentrantLock dataFile_lock = new ReentrantLock();
    
    private String baseDir;
    
    /**
     * Maps hash to the stored file name relative to baseDir; an entry here is what hasFile treats
     * as "present".
     */
    private ConcurrentHashMap<String,String> hashToFilename;
    /**
     * Maps hash to its last-access day code; after a load it can still hold hashes that
     * hashToFilename no longer has.
     */
    private ConcurrentHashMap<String,Integer> fileAccessTimes;
    /**
     * Computed once in the constructor, so an instance that lives past midnight keeps comparing
     * against the day it was built.
     */
    private int dateCodeToday;
    
    private String dataFilePath;
    
    private final static String datafileName = "LocalFileManager.db-journal";
    
    private final static int fileTTL = 7; //Days a file may go unaccessed before it is deleted
    
    /**
     * Double-checked creation: a cheap read-locked check, then a write-locked recheck because
     * another thread may create the instance between the unlock and the lock.
     */
    public static LocalFileManager Instance()
    {
    
        INSTANCE_lock.readLock().lock();   
        if(INSTANCE==null)
        {
            // The read lock must be dropped first; a ReentrantReadWriteLock cannot upgrade a held
            // read lock to a write lock.
            INSTANCE_lock.readLock().unlock();
            INSTANCE_lock.writeLock().lock();
            if(INSTANCE == null)
            {
            	NewsFlash.log(4,LOG_TAG,"LocalFileManager - creating new instance");
                INSTANCE = new LocalFileManager();
            }
            INSTANCE_lock.writeLock().unlock();
        }
        else
        {
            INSTANCE_lock.readLock().unlock();
        }
        
        return INSTANCE;
    }
	
    private LocalFileManager()
    {
    	NewsFlash.log(Log.DEBUG, LOG_TAG, "LocalFileManager Init");
    	
    	//Get today's date
    	Calendar calendar = Calendar.getInstance();
    	Date today = calendar.getTime();
		// getYear is years since 1900 and getMonth is 0-based, so year offset 100, month index 2,
		// day 5 gives 36500+60+5 = 36565; codes are only compared by difference against fileTTL.
		dateCodeToday = today.getYear()*365 + today.getMonth()*30 + today.getDate();
    	NewsFlash.log(Log.DEBUG, LOG_TAG, "DateCodeToday: " + dateCodeToday);
    	
    	//Set up data structures
    	hashToFilename = new ConcurrentHashMap<String,String>(); 
    	
		//Get the storage dir and data file path ready
		baseDir =  NewsFlash.getInstance().getActivity().getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS ) +"/NewsFlash/";
		dataFilePath = baseDir + datafileName;
		
		//Load in previously downloaded files
		parseDataFile();
    }
    
	/**
	 * Deletes only the direct children and leaves the directory itself; a failing child delete is
	 * ignored without stopping the loop.
	 */
	private void deleteDirectory(File dir)
	{
		if(directoryExists(dir))
		{
			try
			{
				for(String file : dir.list())
				{
					File child = new File(dir, file);
			        child.delete();
				}
			}
			catch(Exception e)
			{
				NewsFlash.log(Log.VERBOSE, LOG_TAG,"Error deleting directory: " + dir.getName() + ": " + e.getMessage());		        		
			}
		}
	}
	
	private void deleteFile(File file)
	{
		try
		{ 
			if(fileExists(file)) file.delete();
		}
		catch(Exception e)
		{
			NewsFlash.log(Log.VERBOSE, LOG_TAG,"Error deleting file " + file.getName() + ": " + e.getMessage());		        		
		}
	}
    
	private static boolean directoryExists(File dir)
	{
		return dir.exists() && dir.isDirectory();
	}
	
	private static boolean directoryExists(String dirname)
	{
        File dir = new File(dirname);
		return directoryExists(dir);
	}
	
	private static boolean fileExists(File file)
	{
        return file.exists() && file.isFile();
	}
	
    /**
     * Reads the whole file into an array sized by its length, then hashes the bytes; any exception
     * yields "" instead of a hash.
     */
    public static String getFileHash(File file)
    {
        byte[] data_bytes;
    	
		try 
		{
			data_bytes = new byte[(int)file.length()];

			BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
			try
			{
				in.read(data_bytes, 0, data_bytes.length);
			}
			finally
			{
				in.close();
			}
			return getFileHash(data_bytes);
		} 
		catch (Exception e)
		{
			NewsFlash.log(Log.VERBOSE, LOG_TAG,"Error reading file data for hash : " + e.getMessage());	
		}
		return "";
    }
    
    /**
     * Each digest byte becomes two hex digits; the padding below turns byte 0x0A ("a") into "0a",
     * so the result is always 32 characters.
     */
    public static String getFileHash(byte[] file_data)
    {	
        MessageDigest m;
        
		try 
		{
			m = MessageDigest.getInstance("MD5");
	        m.reset();
	        m.update(file_data);
	        byte[] digest = m.digest();
	        StringBuffer hexString = new StringBuffer();
	        for (int i=0;i<digest.length;i++) 
	        {
	            String s = Integer.toHexString(0xFF & digest[i]);
	 
	            if (s.length() == 1) hexString.append('0');
	 
	            hexString.append(s);
	        }
	        return hexString.toString();
		} 
		catch (Exception e)
		{
			NewsFlash.log(Log.VERBOSE, LOG_TAG,"Error getting data hash : " + e.getMessage());	
		}
		return "";
    }
    
	/**
	 * Checks only the in-memory map, not the disk; with update_time set a hit also records today's
	 * access.
	 */
	private boolean hasFile(String hash, boolean update_time)
	{
		NewsFlash.log(Log.DEBUG, LOG_TAG, "hasFile: " + hash);
		
		if(!hashToFilename.containsKey(hash))
		{
			NewsFlash.log(Log.DEBUG, LOG_TAG, "hasFile:  " + hash + " false");
		    return false;
		}
		
		if(update_time) writeTimeCode(hashToFilename.get(hash),hash);
			
		return true;
	}
    
	/**
	 * Runs only from the constructor and holds dataFile_lock for the whole load, cleanup and
	 * rewrite.
	 */
	private void parseDataFile()
	{
		dataFile_lock.lock();
		
		NewsFlash.log(Log.INFO, LOG_TAG, "parseDataFile");
		
		boolean freshlyCreate = false;
		File dataFile = new File(dataFilePath);
	
		try
		{	
			// Three cases follow: no data file and no directory (first launch), no data file but
			// an existing directory (rebuild from the files on disk), or a data file to read.
			if(!fileExists(dataFile))
			{
				NewsFlash.log(Log.VERBOSE, LOG_TAG,"Datafile not found - is this first launch?");
				
				File baseDirFile = new File(baseDir);
				
				if(!directoryExists(baseDirFile))
				{
					// On first launch there is nothing to clean up, so this path returns early and
					// must unlock by itself.
					baseDirFile.mkdirs();
					dataFile.createNewFile();
					
					fileAccessTimes = new ConcurrentHashMap<String,Integer>();
					
					//We now know there are no old files
					dataFile_lock.unlock();	
					return; //No more to do 
				}
				else
				{
					NewsFlash.log(Log.DEBUG, LOG_TAG, "Data dir found - scheduling deletion of old files");
					
					//There are old files to delete
					
					//Get a list of files
					String[] files = baseDirFile.list();
			        
					//Initialize access times - spread the ages over fileTTL days by each file's position in the list,
					//so that files further down the list count as older
					fileAccessTimes = new ConcurrentHashMap<String,Integer>(files.length);
			         
					File file = null;
					
					for(int i=0; i < files.length; i++)
					{
				        try
				        {
							file = new File(baseDirFile, files[i]);
					        
							// Skips subdirectories; a plain file or any writable non-directory is
							// rehashed.
							if ((file.isFile() || file.canWrite()) && !file.isDirectory())
							{
								//Get the age code of the file based on its order in the file list
								String hashcode = getFileHash(file);
								
								// Ages spread by list position; with 10 files, i=5 gives
								// round(3.5)=4 days old and i=9 gives round(6.3)=6, so no rebuilt
								// entry exceeds fileTTL on this pass.
								fileAccessTimes.put(hashcode, dateCodeToday - Math.round((float)i/files.length*fileTTL));
						        // Keyed by content, so identical files collapse into one entry and
						        // the last one listed wins.
						        hashToFilename.put(hashcode,file.getName());	
							}
				        }
				        catch(Exception e)
				        {
							NewsFlash.log(Log.VERBOSE, LOG_TAG,"Error processing: " + (file != null ? file.getName() : baseDirFile.getName()) + ": " + e.getMessage());
				        }
					}
					
					// Marks that there is no data file to read and that the rewrite below must
					// create it.
					freshlyCreate = true;
				}
			}
		}
		catch(Exception e)
		{
			// Any failure while setting up the directory empties it and schedules the directory
			// itself for deletion on exit.
			NewsFlash.log(Log.VERBOSE, LOG_TAG,"Error creating new NewsFlash directory - Newsflash directory will be purged " + e.getMessage());
			
			File dir = new File(baseDir);
			deleteDirectory(dir);
			dir.deleteOnExit();
		}
		
		
		if(!freshlyCreate) //an empty datafile doesn't need to be read in, and creates an exceptions to boot
		{
			int linesRead = 0;
			BufferedReader br = null;
			
			try
			{
				NewsFlash.log(Log.DEBUG, LOG_TAG, "Read in File Accesses");
				
				// Reached with a null map when the data file already existed, because only the
				// other branches create it.
				if(fileAccessTimes == null) fileAccessTimes = new ConcurrentHashMap<String,Integer>(); //safety measure
				
				br = new BufferedReader(new FileReader(dataFilePath));
				String line = br.readLine();
				
				while(line != null)
				{
					NewsFlash.log(Log.INFO, LOG_TAG, "lineread = " + line);
					linesRead++;
					// Expected form is filename,hash,daycode, the same layout writeTimeCode
					// appends and the rewrite produces.
					String words[] = line.split(",");
					try
					{
						String filename = words[0];
						String hash = words[1];
						int datecode = Integer.valueOf(words[2]);
						
			    		// A hash seen more than once keeps its largest day code, but its filename
			    		// comes only from the first line seen.
			    		if(fileAccessTimes.containsKey(hash))
			    		{
			    			//If the new date is greater, update the cache
			    			if(fileAccessTimes.get(hash) < datecode) fileAccessTimes.put(hash,datecode);
			    		}
			    		else
			    		{
			    			//if this file isn't in the map we initialize to the now
			    			fileAccessTimes.put(hash,datecode);
			    			hashToFilename.put(hash,filename);
			    		}
					}
					catch(RuntimeException e)
					{
						//A line with missing fields or a bad date is skipped, the lines after it are still read
						NewsFlash.log(Log.VERBOSE, LOG_TAG,"Skipping bad line " + linesRead + " : " + e.getMessage());
					}
					
					line = br.readLine();
				}
				
				br.close();
				
				NewsFlash.log(Log.INFO, LOG_TAG, "Lines read = " + linesRead);
		
			}
			catch(FileNotFoundException e)
			{
				NewsFlash.log(Log.VERBOSE, LOG_TAG,"Error data file not found: " + e.getMessage());
				// With no file to read, freshlyCreate makes the rewrite create one.
				freshlyCreate = true;
			}
			catch(Exception e)
			{
				NewsFlash.log(Log.VERBOSE, LOG_TAG,"Error reading in File Accesses - LinesRead=" + linesRead + " : " + e.getMessage());
				
				try
				{
					if(br != null) br.close();
				}
				catch(Exception closeError)
				{
					NewsFlash.log(Log.VERBOSE, LOG_TAG,"Error closing data file: " + closeError.getMessage());
				}
				
				// Any other read error discards the data file; the rewrite below rebuilds it from
				// whatever entries the maps now hold.
				File f = new File(dataFilePath);
				
				if(f.exists()) f.delete();
			}
		}
		
		//Remove old files
		try
		{
			NewsFlash.log(Log.VERBOSE, LOG_TAG,"Removing old files");
				
			// Iterates access times, not file names; ConcurrentHashMap iterators tolerate the
			// removals from hashToFilename made inside the loop.
			Iterator<?> it = fileAccessTimes.entrySet().iterator();
			
			while(it.hasNext())
			{
				Map.Entry pairs = (Map.Entry)it.next();
				
				File file = new File(baseDir + hashToFilename.get(pairs.getKey()));
				
				// Example with today at 36565: a code of 36557 gives 8 > 7 and the file is
				// deleted, while 36558 gives 7 and the file is kept.
				if(dateCodeToday - (Integer)pairs.getValue() > fileTTL) //Delete files that haven't been touched for more than fileTTL days
				{
					hashToFilename.remove(pairs.getKey());
					
					deleteFile(file);
				}
				else
				{
					if(!fileExists(file))
					{
						NewsFlash.log(Log.VERBOSE, LOG_TAG,"File does not exist");
						
						hashToFilename.remove(pairs.getKey());
					}
					else
					{
						// Every surviving file is rehashed here, so load time grows with the total
						// size of the cache.
						if(!verifyFileHash(file,(String)pairs.getKey()))
						{
							NewsFlash.log(Log.VERBOSE, LOG_TAG,"Failed to verify hash");
							
							hashToFilename.remove(pairs.getKey());
							deleteFile(file);
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			NewsFlash.log(Log.VERBOSE, LOG_TAG,"Error removing old files: " + e.getMessage());
		}	
		
		//Do a normalizing write out
		try
		{
			NewsFlash.log(Log.DEBUG, LOG_TAG, "Write out normalized file");
				
			if(freshlyCreate) new File(dataFilePath).createNewFile();
			
			// Overwrites rather than appends, so the repeated lines that writeTimeCode adds
			// collapse to one line per remaining hash.
			FileWriter fw = new FileWriter(dataFilePath,false);
			
			Iterator<?> it = hashToFilename.entrySet().iterator();
			
			while(it.hasNext())
			{
				Map.Entry pairs = (Map.Entry)it.next();
				
				fw.write(String.format("%s,%s,%d\n",pairs.getValue(),pairs.getKey(),this.fileAccessTimes.get(pairs.getKey())));
			}
			
			fw.close();
		}
		catch(Exception e)
		{
			NewsFlash.log(Log.VERBOSE, LOG_TAG,"Error normalizing access file: " + e.getMessage());
		}	
			
		// Releases the lock taken at entry on every path except the first-launch return, which
		// unlocks earlier.
		dataFile_lock.unlock();	
		
		NewsFlash.log(Log.DEBUG, LOG_TAG, "Done parsing DataFile");
	}

	/**
	 * Records the access before reading; a missing or unreadable file, a hash mismatch or an
	 * exception all return an empty array, which callers cannot tell apart.
	 */
	private byte[] readImageFromStorage(String filename, String hash)
	{
		NewsFlash.log(Log.DEBUG, LOG_TAG, "ReadImageFromStorage: " + filename);
		
		byte[] data_bytes;
		
		try 
		{
			File file = new File(baseDir + filename);

			if(fileExists(file) && file.canRead())
			{				
				//Update the timecode to indicate recency of access
				writeTimeCode(filename,hash);

				data_bytes = new byte[(int)file.length()];
				
				BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
				try
				{
					in.read(data_bytes, 0, data_bytes.length);
				}
				finally
				{
					in.close();
				}
				
				// Rehashes on every read so that content changed on disk is never returned.
				if(!getFileHash(data_bytes).equals(hash))
				{
					NewsFlash.log(Log.VERBOSE, LOG_TAG,"Attention: " + filename + "does not match provided hash");
		    		return new byte[0];
				}
				
				return data_bytes;
			}
	    	
			NewsFlash.log(Log.VERBOSE, LOG_TAG,"Error reading file - " + filename);
    		return new byte[0];
		} 	
		catch (Exception e) 
		{	
			NewsFlash.log(Log.VERBOSE, LOG_TAG,"readImageFromStorage exception: " + e.getMessage());
		}
		
		return new byte[0];
	}
	
	public static boolean verifyFileHash(File file, String hash)
	{
		return getFileHash(file).equals(hash);
	}
	
	public static boolean verifyFileHash(byte[] file, String hash)
	{
		return getFileHash(file).equals(hash);
	}
	
	/**
	 * The stored name is the base name, "__", the first 8 hex digits of the hash and the
	 * extension: "a.b.png" becomes "a.b__01234567.png". A name with no dot gets a trailing "."
	 * because filetype is empty.
	 */
	private void writeImageToStorage(String filename,String hash,byte[] data)
	{
		NewsFlash.log(Log.DEBUG, LOG_TAG, "writeImageToStorage: " + filename);
		
		String stored_filename;
		
		try
		{
			int dot = filename.lastIndexOf('.');
			String original_filename = dot < 0 ? filename : filename.substring(0, dot);
			String filetype = dot < 0 ? "" : filename.substring(dot + 1);
			// A hash shorter than 8 characters makes substring throw; the catch logs it and
			// nothing is stored.
			String[] mangled = new String [] {original_filename,hash.substring(0,8),filetype};
			stored_filename = String.format("%s__%s.%s", mangled);
			
			File new_file = new File(baseDir + stored_filename);
			
			FileOutputStream fos = new FileOutputStream(new_file);
			try
			{
				fos.write(data);
			}
			finally
			{
				fos.close();
			}
			
			hashToFilename.put(hash, stored_filename);
			
			NewsFlash.log(Log.DEBUG, LOG_TAG, "Wrote " + data.length + " bytes into " + new_file.getPath());
			
		}
		catch(Exception e)
		{
			NewsFlash.log(Log.VERBOSE, LOG_TAG,"Error writing image to file: " + filename + " -> " + e.getMessage());
			return;
		}
		
		// Reached only after a successful write, since the catch returns first.
		writeTimeCode(stored_filename,hash); //only bother with a timecode if it's written
	}

	/**
	 * Updates the map before taking the lock, and appends at most one line per hash per day for
	 * this instance, because later calls return early.
	 */
	private void writeTimeCode(String filename, String hash)
	{
		//If no change in date can return immediately
		if(fileAccessTimes.containsKey(hash) && (fileAccessTimes.get(hash) >= dateCodeToday)) return;
		
		fileAccessTimes.put(hash,dateCodeToday);
		
		dataFile_lock.lock();		
	
		NewsFlash.log(Log.DEBUG, LOG_TAG, "writeTimecode: " + hashToFilename.get(hash));
		
		FileWriter fw;
		
		try 
		{
			fw = new FileWriter(dataFilePath,true);
			fw.write(String.format("%s,%s,%d\n",filename,hash,dateCodeToday));
			fw.close();	
		} 
		catch (Exception e)
		{
			NewsFlash.log(Log.VERBOSE, LOG_TAG,"Error writing time code to file: " + e.getMessage());
		}
		
		dataFile_lock.unlock();
	}
	
	/**
	 * A hash already present just has its access time touched; otherwise the data is stored only
	 * if its MD5 equals the given hash.
	 */
	public void addFile(String filename,String hash, byte[] data)
	{
		NewsFlash.log(Log.DEBUG, LOG_TAG, "addFile: " + filename + " " + hash);
		
    	if(hasFile(hash,true))
    	{
    		NewsFlash.log(Log.VERBOSE, LOG_TAG,"Already has file");
    		return; //File already exists
    	}
		
    	if(verifyFileHash(data,hash))
    	{
    		writeImageToStorage(filename,hash,data);
    	}
    	else
    	{
    		NewsFlash.log(Log.VERBOSE, LOG_TAG,"Failed to verify hash");
    	}
	}

	public byte[] getFileData(String hash)
	{
		NewsFlash.log(Log.DEBUG, LOG_TAG, "getFileData: " + hash);
		
		if(!hasFile(hash))
		{
			return new byte[0];
		}
		
		// hasFile has already touched the access time, so the writeTimeCode inside
		// readImageFromStorage returns early.
		return readImageFromStorage(hashToFilename.get(hash),hash);
	}
	
	/**
	 * Accepts either a hash or a stored filename and returns an absolute path, or "" if neither is
	 * known.
	 */
	public String getFilePath(String hash)
	{
		NewsFlash.log(Log.DEBUG, LOG_TAG, "getFilePath: " + hash);
		
		if(!hasFile(hash,true))
		{
			//The argument may already be a stored filename
			if(hashToFilename.containsValue(hash))
			{
				return baseDir+hash;
			}
			else
			{
				return "";
			}
		}
		
		return baseDir+hashToFilename.get(hash);
	}
	
	/**
	 * Every public lookup counts as an access and refreshes the file's day code, which keeps it
	 * from expiring.
	 */
	public boolean hasFile(String hash)
	{
		NewsFlash.log(Log.DEBUG, LOG_TAG, "hasFile: " + hash);
		return hasFile(hash,true);
	}
}
