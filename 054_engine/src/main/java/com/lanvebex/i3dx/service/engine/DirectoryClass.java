package com.lanvebex.i3dx.service.engine;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

// Listing entries of a working directory
public class DirectoryClass {

    //___________________________________________________________________ Internal Data
    private String[]          _dirlist;
    private String[]          _dirdate;
    private String            _dirName;

    //___________________________________________________________________ Constructors
    public DirectoryClass(String workingDirectory) {

        _dirName = workingDirectory;
        // create a new File object to represent the working directory
        File myDirectory = new File(_dirName);

        // list all the entries in the directory
        _dirlist = myDirectory.list();

        if (_dirlist == null) {
            return;
        }
        // Leaving both arrays null is the only signal that the path is not a readable directory;
        // callers must check getDirList for null.
        _dirdate = new String[_dirlist.length];
        // Sorting happens before dates are read so that each date index matches the sorted name at
        // the same index.
        Arrays.sort(_dirlist,0,_dirlist.length);

        // collect the last modification time of each entry
        for (int i = 0; i < _dirlist.length; ++i) {
            try {
                Path p = Paths.get(_dirName, _dirlist[i]);
                // Epoch milliseconds as text; File.lastModified gives "0" when the entry vanished
                // or cannot be read.
                String aDate= String.valueOf(new File(p.toString()).lastModified());
                _dirdate[i] = aDate;
            } catch (Exception e) {
            }
        }

    } //end DirectoryClass

    //____________________________________________________________________ Methods

    public String[] getDirList(){return _dirlist;}
    /**
     * Entries whose date lookup threw stay null, so the JSON builder emits an empty "dc" for them.
     */
    public String[] getDateList(){return _dirdate;}

    public static DirectoryClass getDList(String filePath){
        return new DirectoryClass(filePath);
    }

}
