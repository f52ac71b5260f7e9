/*
 * Deletes files by path. deleteFileWithSign splits a path such as "/sd/x*.txt" into directory,
 * name pattern and extension, then chooses a match kind from the '*' count and position. It lists
 * matching entries through DelFileFilter and deletes each one with deleteFile. deleteDir empties a
 * directory tree depth-first and then removes the directory itself.
 */
package com.alterio.autoupdate;

import android.util.Log;

import java.io.File;

public class DeleteFile
{
	public static boolean deleteFileWithSign(String filePath)
	{
		boolean flag = false;
		if(filePath == null||"".equals(filePath))
		{
			return flag;
		}
		// With "/sd/x*.txt", dirLastPat is 4, so fileName is "x*", fileType is ".txt" and dirPath
		// is "/sd/". The path must have a '.' after its last '/', otherwise substring throws.
		int dirLastPat = filePath.lastIndexOf("/")+1;
		String fileName=filePath.substring(dirLastPat, filePath.lastIndexOf("."));
		String fileType=filePath.substring(filePath.lastIndexOf("."), filePath.length());
		String dirPath = filePath.substring(0, dirLastPat);
		File fDir = new File(dirPath);
		if (!(fDir.exists() && fDir.isDirectory())) 
		{
			return flag;
		}
		int start = fileName.indexOf("*");
		int end = fileName.lastIndexOf("*");
		int len = fileName.length();
		int size=0;
		for(int i=0;i<len;i++)
		{
			if('*'==fileName.charAt(i))
				size++;
		}
		// the wildcard pattern kind depends on how many '*' there are and where they sit
		int delType;
		// For example, "x*" has one '*' at len-1, so it gets delType 2, while "a*b" gets 3.
		switch (size) {
		case 0:
			flag = deleteFile(filePath);
			return flag;
		case 1:
			if(start==0)
			{
				delType=1;  
			}else if(len-1==start)
			{
				delType=2;   	  
			}else{
				delType=3;     	  
			} 
			break;
		default:
			// With two or more '*': 4 means at both ends, 5 at the start only, 6 at the end only,
			// and 7 at neither.
			if(start==0&&(len-1==end))
			{
				delType=4;
			}else if(start==0&&(len-1!=end))
			{
				delType=5;   		    	  
			}else if(start!=0&&(len-1==end))
			{
				delType=6;   		    	  
			}else{
				delType=7; 	    	  
			}	  
			break;
		}
		String[] names = fDir.list(new DelFileFilter(fileName,fileType,delType));
		// The loop stops at the first entry that can't be deleted; if nothing matches, flag stays
		// false.
		for(int i=0;i<names.length;i++)
		{
			File file = new File(dirPath+names[i]);
			if(file.exists()&&file.isFile())
			{
				flag=deleteFile(file.getAbsolutePath());
				if(!flag)
					return flag;
			}else{
				return false;
			}
		}    
		return flag;
	}
static public boolean deleteFile(String fileName){  
   	File file = new File(fileName);  
   	if(file.isFile() && file.exists()){ 
   		Log.d("Unity111","------file.getAbsolutePath()=="+file.getAbsolutePath());
   		Log.d("Unity111","------fileName=="+fileName);
   		// The result of delete() is ignored, so true is returned for any existing regular file.
   		file.delete(); 
   		return true;  
   	}  
   	return false;  
}

	public static boolean deleteDir(String dir)
	{
		if (!dir.endsWith(File.separator))
			dir = dir + File.separator;
		File dirFile = new File(dir);
		if ((!dirFile.exists()) || (!dirFile.isDirectory()))
			return false;
		boolean flag = true;
		File[] files = dirFile.listFiles();
		// A failure only breaks the loop, so dirFile.delete() is still tried, and its outcome
		// alone becomes the return value.
		for (int i = 0; i < files.length; i++) {
			if (files[i].isFile()) {
				flag = deleteFile(files[i].getAbsolutePath());
				if (!flag)
					break;
			}
			else if (files[i].isDirectory())
			flag = deleteDir(files[i].getAbsolutePath());
			else
				return false;
			if (!flag)
				break;
		}
		if (dirFile.delete())
			return true;
		return false;
	}
}
