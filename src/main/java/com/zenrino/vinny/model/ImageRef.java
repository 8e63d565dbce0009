package com.zenrino.vinny.model;

/**
 * Immutable holder for one images-table row: its key, file path and link, where the link may be
 * null.
 */
public class ImageRef
{
	private long _key   = 0;
	private String _filePath = null;
	private String _linkPath = null;
	
	public ImageRef(long key, String filePath, String linkPath)
	{
		_key = key;
		_filePath = filePath;
		_linkPath = linkPath;
	}
	
	public long getKey()
	{
		return _key;
	}
	
	public String getFilePath()
	{
		return _filePath;
	}
	
	public String getLinkPath()
	{
		return _linkPath;
	}
}
