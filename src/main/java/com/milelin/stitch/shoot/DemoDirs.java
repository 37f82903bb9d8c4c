/*
 * Supplies a qjxdemofiles folder under the external storage root and a hidden .intermedia
 * subfolder for intermediate stitching files, creating both when asked.
 */
package com.milelin.stitch.shoot;

import android.os.Environment;

import java.io.File;

public class DemoDirs implements IntermediateDirProvider {
	
	public static File getDemoDir(){
		File d = Environment.getExternalStorageDirectory();
		d = new File(d, "qjxdemofiles");
		d.mkdirs();
		return d;
	}
	
	@Override
	public File intermediateDir(){
		File root = getDemoDir();
        File dir = new File(root,".intermedia");
        dir.mkdirs();
		return dir;
	}

}
