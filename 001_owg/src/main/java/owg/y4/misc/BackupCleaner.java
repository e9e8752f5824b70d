/*
 * Deletes the oldest files in a folder tree, ordered by last-modified time with the path as
 * tie-break, until their total size is no more than maxSize; directories are left in place.
 */
package owg.y4.misc;

import java.io.File;
import java.util.Iterator;
import java.util.TreeSet;

public class BackupCleaner{
	
	public static class FileEntry implements Comparable<FileEntry>{
		
		public final File file;
		public final long date, size;
		
		public FileEntry(File file){
			this.file = file;
			this.date = file.lastModified();
			this.size = file.length();
		}
		
		@Override
		public int compareTo(FileEntry o){
			// The path tie-break stops files with equal times from being dropped by the TreeSet as
			// duplicates.
			int r = Long.compare(date, o.date);
			if(r != 0) return r;
			return file.compareTo(o.file);
		}
		
	}
	
	public static void clean(File backupsFolder, long maxSize){
		TreeSet<FileEntry> files = new TreeSet<>();
		long totalSize = traverse(backupsFolder, files);
		Iterator<FileEntry> it = files.iterator();
		while(it.hasNext() && totalSize > maxSize){
			FileEntry e = it.next();
			// A failed delete leaves the total unchanged, and the loop moves on to the next-oldest
			// file.
			if(e.file.delete()) totalSize -= e.size;
		}
	}
	
	protected static long traverse(File folder, TreeSet<FileEntry> files){
		long totalSize = 0;
		File[] contents = folder.listFiles();
		// listFiles gives null for an unreadable folder or a non-directory, which counts as empty.
		if(contents == null) return totalSize;
		for(File f : contents){
			if(f.isDirectory()){
				totalSize += traverse(f, files);
			}else{
				FileEntry e = new FileEntry(f);
				files.add(e);
				totalSize += e.size;
			}
		}
		return totalSize;
	}
	
}
