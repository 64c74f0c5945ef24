/*
 * A bookmark folder node, with fixed identifiers for the root and for the special history,
 * highlights and margin-notes folders. Removing a folder deletes its whole subtree.
 */
package com.lanmeria.bible.model;

public class Folder extends StorageNode
{
	public int			indent;
	
	public static long		FOLDERID_ROOT			= 1;
	/**
	 * Same value Bookmark uses as parentID 2 in its history queries.
	 */
	public static long		FOLDERID_HISTORY		= 2;
	public static long		FOLDERID_HIGHLIGHTS		= -1;
	public static long		FOLDERID_MARGINNOTES	= -2;
	
	public Folder()
	{
		type		= StorageNodes.ObjectTypeFolder;
	}
	
	public void remove()
	{
		StorageNode[] rgNodes	= StorageNodes.nodesWithParent(identifier);
		// Remove the children from last to first, recursing into sub-folders
		for (int i = rgNodes.length - 1; i >= 0; i--)
		{
			StorageNode aNode = rgNodes[i];
			if (aNode.type == StorageNodes.ObjectTypeFolder)
			{
				Folder aFolder	= (Folder)aNode;
				aFolder.remove();
			}
			else
				StorageNodes.remove(aNode);
		}
		StorageNodes.remove(this);
	}

	/**
	 * Returns false for the history, highlights and margin-notes folders and true for every other
	 * id, including root.
	 */
	public static boolean isEditable(long folderID)
	{
		return !(folderID == FOLDERID_HISTORY || folderID == FOLDERID_HIGHLIGHTS || folderID == FOLDERID_MARGINNOTES);
	}
}
