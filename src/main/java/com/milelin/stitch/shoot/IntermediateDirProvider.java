/*
 * Declares the directory where the stitcher writes its intermediate files.
 */
package com.milelin.stitch.shoot;

import java.io.File;

public interface IntermediateDirProvider {
	File intermediateDir();
}
