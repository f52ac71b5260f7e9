/*
 * Accepts a directory entry when its lowercased name ends with fileType and also matches a
 * wildcard name pattern split on '*', where delType picks the matching rule;
 * DeleteFile.deleteFileWithSign derives delType from how many '*' the pattern has and where they
 * sit. Only the file name is lowercased, so the pattern pieces and fileType match only when given
 * in lowercase.
 */
package com.alterio.autoupdate;

import java.io.File;
import java.io.FilenameFilter;

class DelFileFilter implements FilenameFilter
{
	String fileType,fileName;
	int delType;
	public DelFileFilter(String fileName,String fileType,int delType){
		this.fileType=fileType;
		this.delType=delType;
		this.fileName=fileName;
	}
	public boolean accept(File dir, String filename) {
		boolean result = false;
		if(!isThisTypeFile(filename))
		{
			return result;
		}
		result=true;
		// Splitting keeps a leading empty piece but drops trailing ones: "*log" gives ["", "log"],
		// and "ab*" gives ["ab"].
		String[] fileFilter=fileName.split("[*]");
		switch (delType) {
		// Each non-empty piece overwrites result, so only the last piece's suffix test decides.
		case 1: 
			for(String s:fileFilter)
			{
				if(!"".equals(s))
					result=endWithS(filename, s);
			}
			break;
		// As in case 1, only the last non-empty piece's prefix test counts.
		case 2: 
			for(String s:fileFilter)
			{
				if(!"".equals(s))
					result=startWithS(filename,s);
			}
			break;
		// The first piece must start the name, the last must end it just before fileType, and
		// the pieces between must occur somewhere in it.
		case 3:
		case 7:  
			for(int i=0;i<fileFilter.length;i++)
			{
				if(i == 0)
					result=startWithS(filename, fileFilter[i]);
				else if(i == fileFilter.length-1)
					result=endWithS(filename, fileFilter[i]);
				else
					result=contains(filename, fileFilter[i]);
				if(!result) break;
			}
			break;
		case 4:
			for(String s:fileFilter)
			{
				if(!"".equals(s))
				{
					result=contains(filename, s);
					if(!result) break;
				}
				
			}
			break;
		// For patterns with a leading '*' but not a trailing one, such as "*a*b" giving ["", "a",
		// "b"], every middle piece must occur in the name and the last must end it before
		// fileType.
		case 5: 
			boolean isEnd=false; 
			boolean isContain=false; 
			for(int i=0;i<fileFilter.length;i++)
			{
				if(!"".equals(fileFilter[i]))
				{
					if((i == fileFilter.length-1 || "".equals(fileFilter[i]))) {} 
					else{
						isContain=contains(filename, fileFilter[i]);
						if(!isContain) break;
					}
					if(i == fileFilter.length-1)
					{
						isEnd = endWithS(filename,fileFilter[i]); 
					}
				}
			}
			if(isContain&&isEnd)
			{
				result = true;
			}else{result = false;}
			break;
		// For a trailing '*' only, such as "a*b*" giving ["a", "b"], the first piece must start
		// the name and each later non-empty piece must occur in it.
		case 6: 
			boolean isContain1=false; 
			boolean isStart=false; 
			isStart = startWithS(filename, fileFilter[0]);
			for(int i=1;i<fileFilter.length;i++)
			{
				if(!"".equals(fileFilter[i]))
				{
					isContain1=contains(filename, fileFilter[i]);
					if(!isContain1) break;
				}
			}
			if(isContain1&&isStart)
			{
				result = true;
			}else{result = false;}
			break;
		default:
			result = false;
			break;
		}
		return result;
	}
	public boolean isThisTypeFile(String filename)
	{
		return filename.toLowerCase().endsWith(fileType);
	}
	public boolean contains(String filename,String str)
	{
		return filename.toLowerCase().contains(str);
	}
	public boolean startWithS(String filename,String str)
	{
		return filename.toLowerCase().startsWith(str);
	}
	public boolean endWithS(String filename,String str)
	{
		// The piece is joined to the extension, so "log" with ".txt" checks for the suffix
		// "log.txt".
		return filename.toLowerCase().endsWith(str+fileType);
	}
}
