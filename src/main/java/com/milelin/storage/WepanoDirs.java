/*
 * Supplies a wepano folder under the external storage root with a hidden .intermedia subfolder for
 * stitching intermediates. It also keeps a timestamp string that is set at construction.
 */
package com.milelin.storage;

import android.os.Environment;

import com.milelin.stitch.shoot.IntermediateDirProvider;

import java.io.File;
import java.util.Calendar;

public class WepanoDirs implements IntermediateDirProvider {
    public boolean enabled = false;
	public WepanoDirs(){
		refreshTimestamp();
	}
	protected String timestamp;
	
	public void refreshTimestamp(){
		Calendar now = Calendar.getInstance();
		// The fields are joined without zero padding, and 1 is added to the zero-based month. So
		// hour 9, minute 7 and second 4 make the string end in _974.
		this.timestamp = "" + now.get(Calendar.YEAR) + (now.get(Calendar.MONTH) + 1) + now.get(Calendar.DAY_OF_MONTH) + "_" + now.get(Calendar.HOUR_OF_DAY) + now.get(Calendar.MINUTE) + now.get(Calendar.SECOND);
	}
	
	public static File getExternalDir(){
		File d = Environment.getExternalStorageDirectory();
		d = new File(d, "wepano");
		d.mkdirs();
		return d;
	}
	
	@Override
	public File intermediateDir(){
		File root = getExternalDir();
        File dir = new File(root,".intermedia");
        dir.mkdirs();
		return dir;
	}
}
