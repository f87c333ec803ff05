/*
 * Keeps, for each hair category numbered 1 to 5, a set of downloaded file paths and a map from
 * file name to expected MD5, and tells whether a file on disk matches that map. Init must run
 * first: it fills the five path sets from the category folders under external storage and the five
 * hash maps from bundled .md5 assets. IsExist and PushFile then read and extend the path sets.
 * CheckFile hashes a file with getHash and compares the result with the map chosen by the same
 * category number. All state is static and shared by every caller.
 */
package ru.britevio.hairstyle;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;

public class FileChecker
{
	
	/**
	 * Set to true once any .md5 asset is read without an exception, and never reset; until then
	 * CheckFile returns true for every file without hashing it.
	 */
	private static boolean _inited=false;
	
	/**
	 * Expected hash for each bare file name in category 1; the paired set below holds full paths
	 * instead, so the two are keyed differently.
	 */
	private static HashMap<String, String> fileHashes=new HashMap<String, String>();

	private static HashSet<String> file_list=new HashSet<String>();
	
	private static HashMap<String, String> fileHashes2=new HashMap<String, String>();

	private static HashSet<String> file_list2=new HashSet<String>();
	
	private static HashMap<String, String> fileHashes3=new HashMap<String, String>();

	private static HashSet<String> file_list3=new HashSet<String>();
	
	private static HashMap<String, String> fileHashes4=new HashMap<String, String>();

	private static HashSet<String> file_list4=new HashSet<String>();
	
	private static HashMap<String, String> fileHashes5=new HashMap<String, String>();

	private static HashSet<String> file_list5=new HashSet<String>();
	
	/**
	 * Category numbers 1 to 5 select a set; any other number falls back to set 2, the same
	 * fallback PushFile and CheckFile use. The match is on the exact path string, so the path must
	 * be built the way Init builds it with File.getPath().
	 */
	public static boolean IsExist(int type,String _file)
	{
		boolean check=false;

		switch (type) {
		case 1:
			check=file_list.contains(_file);
			break;
		case 2:
			check=file_list2.contains(_file);
			break;
		case 3:
			check=file_list3.contains(_file);
			break;
		case 4:
			check=file_list4.contains(_file);
			break;
		case 5:
			check=file_list5.contains(_file);
			break;

		default:
			check=file_list2.contains(_file);
		}
		
		return check;
	}
	
	/**
	 * Adds a path to the chosen category's set; adding a duplicate leaves the set unchanged.
	 */
	public static void PushFile(int type,String _file)
	{
		switch (type) {
		case 1:{ file_list.add(_file);	break;	}
		case 2:	{file_list2.add(_file);	break;	}
		case 3:{file_list3.add(_file); break;	}
		case 4:{file_list4.add(_file);	break;	}
		case 5:{file_list5.add(_file);	break;	}
		default:{file_list2.add(_file);break;}
		}
	}
	
	/**
	 * Only adds to the static sets and maps and never clears them, so a second call keeps old
	 * entries and overwrites hashes for names that repeat.
	 */
	public static void Init(Context cont)
	{
		// Category 1 folder is <external storage>/<folder_name resource>/Downloads/Black/; the
		// four blocks below repeat this for Blonde, Brunette, Red and Mens into sets 2 to 5.
		String path=Environment.getExternalStorageDirectory()+File.separator+cont.getString(R.string.folder_name)+File.separator+"Downloads"+File.separator+"Black"+File.separator;
		File[] filss = new File(path).listFiles();
		// listFiles returns null when the folder is missing or unreadable, and that set then stays
		// empty.
		if(filss!=null)
		{
		for(int i=0;i<filss.length;i++)
		{
			file_list.add(filss[i].getPath());
		}
		}
		
		path=Environment.getExternalStorageDirectory()+File.separator+cont.getString(R.string.folder_name)+File.separator+"Downloads"+File.separator+"Blonde"+File.separator;
		filss = new File(path).listFiles();
		if(filss!=null)
		{
		for(int i=0;i<filss.length;i++)
		{
			file_list2.add(filss[i].getPath());
		}
		
		}
		
		path=Environment.getExternalStorageDirectory()+File.separator+cont.getString(R.string.folder_name)+File.separator+"Downloads"+File.separator+"Brunette"+File.separator;
		filss = new File(path).listFiles();
		if(filss!=null)
		{
		for(int i=0;i<filss.length;i++)
		{
			file_list3.add(filss[i].getPath());
		}
		}
		
		
		path=Environment.getExternalStorageDirectory()+File.separator+cont.getString(R.string.folder_name)+File.separator+"Downloads"+File.separator+"Red"+File.separator;
		filss = new File(path).listFiles();
		if(filss!=null)
		{
		for(int i=0;i<filss.length;i++)
		{
			file_list4.add(filss[i].getPath());
		}
		}
		
		path=Environment.getExternalStorageDirectory()+File.separator+cont.getString(R.string.folder_name)+File.separator+"Downloads"+File.separator+"Mens"+File.separator;
		filss = new File(path).listFiles();
		if(filss!=null)
		{
		for(int i=0;i<filss.length;i++)
		{
			file_list5.add(filss[i].getPath());
		}
		}
		

		
		// Each line of an .md5 asset: 32-char hash, two separator chars, file name
		String md5Sum = new String();
        // Assets are read in the same category order as the folders, filling fileHashes through
        // fileHashes5.
        String name="black/black.md5";
        
        InputStream is = null;
        try {
                is = cont.getAssets().open(name);
                // The whole asset is read in one call into a buffer sized by available(), then
                // decoded with the platform default charset.
                byte[] buffer = new byte[is.available()];
                is.read(buffer);
                is.close();
                md5Sum=new String(buffer);
                _inited=true;
        } catch (Exception e) {
               
        }
        
		if(_inited)
        {
			int pos=0;
			int pos2=0;

			while(pos<md5Sum.length())
			{
				// pos2 is the newline that ends this line, or the end of a last line that has none,
				// and _substr excludes it. A line too short for a hash and a name is skipped.
				pos2=md5Sum.indexOf('\n', pos);
				if(pos2<0)pos2=md5Sum.length();
				String _substr=md5Sum.substring(pos,pos2);

				// pos moves past the newline, so the loop ends once pos reaches the string's
				// length.
				pos=pos2+1;
				if(_substr.length()<32+2)continue;
				// For a line made of 32 hex chars, two separator chars and "a.jpg", the hash is
				// chars 0 to 31 and the key is "a.jpg" from index 34; a later line with the same
				// name replaces the earlier hash.
				String _hash=_substr.substring(0, 32);
				String _file=_substr.substring(32+2);
				fileHashes.put(_file, _hash);
			}
     	}
		
		
		
        name="blonde/blonde.md5";
        
        is = null;
        try {
                is = cont.getAssets().open(name);
                byte[] buffer = new byte[is.available()];
                is.read(buffer);
                is.close();
                md5Sum=new String(buffer);
                _inited=true;
        } catch (Exception e) {
               
        }
        
		if(_inited)
        {
			int pos=0;
			int pos2=0;

			while(pos<md5Sum.length())
			{
				pos2=md5Sum.indexOf('\n', pos);
				if(pos2<0)pos2=md5Sum.length();
				String _substr=md5Sum.substring(pos,pos2);

				pos=pos2+1;
				if(_substr.length()<32+2)continue;
				String _hash=_substr.substring(0, 32);
				String _file=_substr.substring(32+2);
				fileHashes2.put(_file, _hash);
			}
     	}
		
		
	        name="brunette/brunette.md5";
	        
	        is = null;
	        try {
	                is = cont.getAssets().open(name);
	                byte[] buffer = new byte[is.available()];
	                is.read(buffer);
	                is.close();
	                md5Sum=new String(buffer);
	                _inited=true;
	        } catch (Exception e) {
	               
	        }
	        
			if(_inited)
	        {
				int pos=0;
				int pos2=0;

				while(pos<md5Sum.length())
				{
					pos2=md5Sum.indexOf('\n', pos);
					if(pos2<0)pos2=md5Sum.length();
					String _substr=md5Sum.substring(pos,pos2);

					pos=pos2+1;
					if(_substr.length()<32+2)continue;
					String _hash=_substr.substring(0, 32);
					String _file=_substr.substring(32+2);
					fileHashes3.put(_file, _hash);
				}
	     	}
			
			
		        name="red/red.md5";
		        
		        is = null;
		        try {
		                is = cont.getAssets().open(name);
		                byte[] buffer = new byte[is.available()];
		                is.read(buffer);
		                is.close();
		                md5Sum=new String(buffer);
		                _inited=true;
		        } catch (Exception e) {
		               
		        }
		        
				if(_inited)
		        {
					int pos=0;
					int pos2=0;

					while(pos<md5Sum.length())
					{
						pos2=md5Sum.indexOf('\n', pos);
						if(pos2<0)pos2=md5Sum.length();
						String _substr=md5Sum.substring(pos,pos2);

						pos=pos2+1;
						if(_substr.length()<32+2)continue;
						String _hash=_substr.substring(0, 32);
						String _file=_substr.substring(32+2);
						fileHashes4.put(_file, _hash);
					}
		     	}
		        
		        
		        
		        
		        
	            name="mens/mens.md5";
	            
	            is = null;
	            try {
	                    is = cont.getAssets().open(name);
	                    byte[] buffer = new byte[is.available()];
	                    is.read(buffer);
	                    is.close();
	                    md5Sum=new String(buffer);
	                    _inited=true;
	            } catch (Exception e) {
	                   
	            }
	            
		        if(_inited)
	            {
		            int pos=0;
		            int pos2=0;

		            while(pos<md5Sum.length())
		            {
		                    pos2=md5Sum.indexOf('\n', pos);
		                    if(pos2<0)pos2=md5Sum.length();
		                    String _substr=md5Sum.substring(pos,pos2);

		                    pos=pos2+1;
		                    if(_substr.length()<32+2)continue;
		                    String _hash=_substr.substring(0, 32);
		                    String _file=_substr.substring(32+2);
		                    fileHashes5.put(_file, _hash);
		            }
	         	}  
		        
	}
	
	// Returns true unless the file's MD5 matches the bundled list; unknown files are deleted
	public static boolean CheckFile(int type,File _file)
	{
		// Starts as true, so a missing file or a checker that was never initialised reports the
		// file as new.
		boolean newv=true;
		
		
	if(_inited)
	{		
		
	if(_file.exists())
    {
		InputStream is = null;
        // The whole file is read at once; getHash gives null for an empty file, and that also
        // returns true.
        byte[] buffer = new byte[(int) _file.length()];
       newv=true;
       String _fileHash;
       
		try {
			is = new FileInputStream(_file);
			is.read(buffer);
			is.close();
		
		
		
		_fileHash=getHash(buffer);
		if(_fileHash==null)return true;
		} catch (Exception e) {
			// Any read or hashing failure also reports the file as new.
			return true;
		}
		if(_fileHash.length()>0)
		{
			switch (type) {
			case 1:
					// Keys are bare names from getName(), matching the names in the .md5 asset. A
					// file whose name is absent is deleted before true is returned; a matching
					// hash gives newv false and any difference gives true.
					if(fileHashes.containsKey(_file.getName()))
				newv=_fileHash.compareTo(fileHashes.get(_file.getName()))!=0;
					else
					{_file.delete();return true;}
				break;
			case 2:
					if(fileHashes2.containsKey(_file.getName()))
					newv=_fileHash.compareTo(fileHashes2.get(_file.getName()))!=0;
					else
						{_file.delete();return true;}
					break;
			case 3:
				if(fileHashes3.containsKey(_file.getName()))
				newv=_fileHash.compareTo(fileHashes3.get(_file.getName()))!=0;
				else
					{_file.delete();return true;}
				break;
			case 4:
				if(fileHashes4.containsKey(_file.getName()))
				newv=_fileHash.compareTo(fileHashes4.get(_file.getName()))!=0;
				else
					{_file.delete();return true;}
				break;
				
			case 5:
				if(fileHashes5.containsKey(_file.getName()))
				newv=_fileHash.compareTo(fileHashes5.get(_file.getName()))!=0;
				else
					{_file.delete();return true;}
				break;
				
			// Category numbers outside 1 to 5 use the Blonde map, as IsExist does.
			default:
				if(fileHashes2.containsKey(_file.getName()))
				newv=_fileHash.compareTo(fileHashes2.get(_file.getName()))!=0;
				else
					{_file.delete();return true;}
				break;
			}
			
		
		}
    }
	}
	
	return newv;
    }
	
	 /**
	  * Returns the MD5 of the bytes as 32 lowercase hex chars, the form the .md5 entries are
	  * compared against with compareTo; returns null for a null or empty array, or if the digest
	  * can't be created.
	  */
	 public static final String getHash(byte[] array)
	    {
	        String result = null;
	        if (array != null && array.length != 0)
	        {
	            MessageDigest hashEngine;
	            try
	            {
	                hashEngine = MessageDigest.getInstance("MD5");

	                hashEngine.update(array, 0, array.length);

	                result = convertToHex(hashEngine.digest());
	            }
	            catch (Exception e)
	            {
	                return null;
	            }
	        }
	        return result;
	    }

	    /**
	     * Writes each byte as two hex digits, high half first; returns null for null or empty
	     * input.
	     */
	    private static final String convertToHex(byte[] data)
	    {

	        if (data != null && data.length != 0)
	        {
	            StringBuffer buffer = new StringBuffer();
	            for (int i = 0; i < data.length; i++)
	            {
	                int two_halfs = 0;
	                // The byte is widened with sign extension, so the mask keeps only four bits:
	                // byte 0xA3 (-93) becomes 0xFFFFFFA3, shifts to 0x0FFFFFFA, masks to 10 and is
	                // written as 'a'.
	                int halfbyte = (data[i] >>> 4) & 0x0F;
	                // two_halfs++ < 1 holds on the first check (0) and fails on the second (1), so
	                // the body runs exactly twice.
	                do
	                {
	                    if ((0 <= halfbyte) && (halfbyte <= 9))
	                        buffer.append((char) ('0' + halfbyte));
	                    else
	                        buffer.append((char) ('a' + (halfbyte - 10)));
	                    // The second pass uses the low half, 3 for 0xA3, which gives "a3".
	                    halfbyte = data[i] & 0x0F;
	                } while (two_halfs++ < 1);
	            }
	            return buffer.toString();
	        }
	        else
	            return null;

	    }
}
