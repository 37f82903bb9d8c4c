/*
 * Queues stitcher operations on one background thread and answers angle and size questions about
 * the result. initialize must run first. It creates the shared executor and, through
 * SticherNative.getInstance, the native stitcher with the given settings and intermediate folder.
 * Every other method reaches that stitcher with getInstance(null). Submitted tasks run one at a
 * time in submission order, while the query methods call the stitcher directly on the caller's
 * thread.
 */
package com.milelin.stitch.shoot;

import android.content.Context;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class StitchExecutor {
    private static StitchExecutor instance;
    
    /**
     * Only the first call builds anything, and later calls return the same instance and ignore
     * their arguments. A null provider falls back to DemoDirs.
     */
    public static StitchExecutor initialize(SticherNative.Settings settings, IntermediateDirProvider dirs, Context ctx){
    	if(instance == null){
    		if(dirs == null){
    			dirs = new DemoDirs();
    		}
    		instance = new StitchExecutor();
    		SticherNative stitcher = SticherNative.getInstance(settings );
    		stitcher.useIntermediateDir(dirs.intermediateDir().getAbsolutePath());
    	}
    	
    	return instance;
    }
    
    final ExecutorService executor;
    
    public StitchExecutor(){
    	// A single worker thread keeps native calls from overlapping, so images are added and
    	// output is written in the order they were submitted.
    	this.executor = Executors.newSingleThreadExecutor();
    }
    
	public Future<Integer> submitExposureGain(final int gain){
		// The Future always yields 0. An exception from the native wrapper comes out of Future.get
		// as an ExecutionException.
		return this.executor.submit(new Callable<Integer>() {    		
    		@Override
    		public Integer call() throws Exception {
    			SticherNative.getInstance(null).setExposureGain(gain);
    			return 0;
    		}
    	});
    }
	
	public Future<Integer> submitReset(){
		return this.executor.submit(new Callable<Integer>() {    		
    		@Override
    		public Integer call() throws Exception {
    			SticherNative.getInstance(null).reset();
    			return 0;
    		}
    	});
	}
	
	public Future<Integer> submitMat(final String headerPath, final float x, final float y, final int offsetX){
		return this.executor.submit(new Callable<Integer>() {    		
    		@Override
    		public Integer call() throws Exception {
    			SticherNative.getInstance(null).addImage(headerPath, x, y, offsetX);
    			return 0;
    		}
    	});
	}
	
	public Future<Integer> submitOutput(final String path, final int type, final int filterByAngle, final String intermediateDir){
		return this.executor.submit(new Callable<Integer>() {    		
    		@Override
    		public Integer call() throws Exception {
    			SticherNative.getInstance(null).exportPanorama(path, type, filterByAngle, intermediateDir);
    			return 0;
    		}
    	});
	}
	
	public float getPanoAngle(){
		return SticherNative.getInstance(null).predictPanoAngle();
	}
	    
	public void setSingleImageHvof(float vfov){
		SticherNative.getInstance(null).setSingleImageHvof(vfov);
	}
	
	public float getPanoVfov(int offset){
		return SticherNative.getInstance(null).queryPanoVfov(offset);
	}
	
	public int getOutCubeSize(){
		return SticherNative.getInstance(null).queryOutCubeSize();
	}
	
	public String getSideCode(){
    	float angle = this.getPanoAngle();
    	if(angle <= 180){
    		return "f";
    	} else {
    		return "r";
    	}
    }
    /**
     * With a cube side of 1000, angle 60 gives 500. Angle 120 gives 60 * 1000 / 90 = 666. Angle
     * 240 gives (120 - 90) * 1000 / 90 = 333.
     */
    public int getSidePixels(){
    	float angle = this.getPanoAngle();
    	int side = this.getOutCubeSize();
    	if(angle <= 90){
    		return side / 2;
    	} else if(angle <= 180){
    		return (int)((angle / 2.f) * side / 90.f);
    	} else {
    		return (int)((angle / 2.f - 90) * side / 90.f);
    	}
    }
    /**
     * Each 90 degrees spans one cube side, so angle 240 with side 1000 gives 2666.
     */
    public int getTotalPixels(){
    	return (int)(this.getPanoAngle() * this.getOutCubeSize() / 90.f );
    }
    
    /**
     * Full faces of side pixels fill the leading slots, and the rest of the total goes into the
     * next slot. Angle 240 with side 1000 gives [1000, 1000, 666, 0], and unused slots stay 0.
     */
    public int[] getSideSizes(){
    	int[] ss = new int[4];
    	float angle = this.getPanoAngle();
    	int side = this.getOutCubeSize();
    	int total = this.getTotalPixels();
    	if(angle <= 90){
    		ss[0] = this.getTotalPixels();
    	} else if(angle <= 180){
    		ss[0] = side;
    		ss[1] = total - side;
    	} else if(angle <= 270){
    		ss[0] = side;
    		ss[1] = side;
    		ss[2] = total - side*2;
    	} else{
    		ss[0] = side;
    		ss[1] = side;
    		ss[2] = side;
    		ss[3] = total - side*3;
    	}
    	return ss;
    }
    
	public void setListener(StitchListener listener){
		SticherNative.getInstance(null).setListener(listener);
	}
}
