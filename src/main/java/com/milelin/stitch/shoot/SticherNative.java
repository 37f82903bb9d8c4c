/*
 * Java side of a native stitching library. It loads the library, builds one native stitcher from
 * Settings, and forwards each call along with the handle that creation returned. Callers create
 * the single instance with their settings, optionally set the intermediate folder, then add
 * images, export the result, and query angle, field of view and cube size. After export it can
 * write blank images for cube face files that the native code did not produce.
 */
package com.milelin.stitch.shoot;

import android.text.TextUtils;

import java.io.File;

public class SticherNative {
    private static SticherNative instance;
    /**
     * Settings are used only when the first call creates the instance. Every later call returns
     * that instance and ignores its argument, so getInstance(null) reaches the existing stitcher.
     */
    public static SticherNative getInstance(Settings settings){
        if(instance==null){
        	instance = new SticherNative(settings);
        }
        return instance;
    }
    
    private StitchListener listener;
    
    static{
        // This runs when the class is first used, so the native methods are bound before the
        // constructor calls initSticher.
        System.loadLibrary("qjxandrjni");
    }
    
    // sticher_lib_native_function
    private native long initSticher(
    		int matcherType,
    		int detectPeakThresh, 
    		int matchWindow, 
    		float matchMaxScore, 
    		int maxLayers, 
    		int seamWeight, 
    		int debugLevel, 
    		int cacheSize
    		);
    private native int addMat(long handle, String headerPath, float x, float y, int offsetX);
    private native int resetState(long handle);
    private native int setOpenExposureGain(long handle, int gain);
    private native int setCheckXoffsetMin(long handle, float gain);
    private native float predictNotRoundPanoAngle(long handle);
    private native float getPanoVfov(long handle, int offsetX);
    private native int getOutCubeSize(long handle);
    private native int outputToFile(long handle, String path,String threeStyle, int thumbType, int filterByAngle);
    private native int setIntermediateDir(long handle,String intermediateDir);
    private native int saveZeroImage(long handle,String path,int zeroImageSize,int threeStyle);
    
    private SticherNative(Settings settings) {
    	if(settings == null){
    		settings = Settings.defaults();
    	}
    	this.settings = settings;
    	log("nativeQJXSticher init");
    	// Settings fields map to native parameters by position, not by name. mode goes to
    	// matcherType, maxKeypoints to detectPeakThresh, ratio to matchMaxScore, pyramidLevels to
    	// maxLayers, blendWidth to seamWeight, and memoryBudget to cacheSize. The returned handle
    	// is passed to every later native call.
    	handle = initSticher(settings.mode, settings.maxKeypoints, settings.matchWindow, settings.ratio, settings.pyramidLevels, settings.blendWidth, settings.debugLevel, settings.memoryBudget);
    	setXOffsetMin(0.2f);
    }
    public void setExposureGain(int gain){
        log("setOpenExposureGain " + gain);
        setOpenExposureGain(handle, gain);
    }
    
    public void setXOffsetMin(float gain){
    	log("setCheckXoffsetMin " + gain);
    	setCheckXoffsetMin(handle, gain);
    }
    
    public void setSingleImageHvof(float vfov){
    	log("setSingleImageHvof " + vfov);
        setCheckXoffsetMin(handle, vfov);
    }
    
    public void useIntermediateDir(String intermediateDir){
    	// A trailing slash is added if missing, so root/.intermedia becomes root/.intermedia/
    	// before it is passed to the native code.
    	if(!intermediateDir.endsWith("/")){
			intermediateDir += "/";
		}
    	log("setIntermediateDir " + intermediateDir);
    	setIntermediateDir(handle, intermediateDir);
    }
    
    public void reset() {
    	log("resetState");
        resetState(handle);
    }
    public void addImage(String headerPath, float x, float y, int offsetX) {
        log("addMat start " + headerPath + ":(" + x + "," + y + ")");
        addMat(handle, headerPath, x, y, offsetX);
        log("addMat done");
    }
    
    public void exportPanorama(String path, int type, int filterByAngle, String intermediateDir) {
        log("outputToFile start " + path);
       
    	outputToFile(handle, path,intermediateDir, type, filterByAngle);
    	
    	// 为未生成的立方体面补写空白图
    	if(filterByAngle == 1 && settings.debugLevel == 0 && settings.useExposure){
			if(settings.zeroImageSize > 0){
				// The path is a template. With /out/pano_%s.jpg the six faces are /out/pano_f.jpg,
				// _r, _b, _l, _u and _d. With the default size of 32, each missing face is written
				// as a 32 by 32 blank image.
				String[] paths = new String[]{
						formatPath(path, "f"),
						formatPath(path, "r"),
						formatPath(path, "b"),
						formatPath(path, "l"),
						formatPath(path, "u"),
						formatPath(path, "d"),
				};
				for(String p : paths){
					if(!new File(p).exists()){
						saveBlankImage(p, settings.zeroImageSize, settings.zeroImageSize);
					}
				}
			}
		}
    	
        log("outputToFile done");
    }
    
    public String formatPath(String path, String face){
    	// A null or empty path is returned unchanged. Otherwise every %s is replaced by the face
    	// letter.
    	if(!TextUtils.isEmpty(path)){
    		return path.replace("%s", face);
    	}
    	return path;
    }
    
    public float predictPanoAngle() {
        log("predictNotRoundPanoAngle start ");
        float angle = predictNotRoundPanoAngle(handle);
        log("predictNotRoundPanoAngle done");
        return angle;
    }
    
    public float queryPanoVfov(int face) {
        log("getPanoVfov start ");
        float vfov = getPanoVfov(handle, face);
        log("getPanoVfov done");
        return vfov;
    }
    
    public int queryOutCubeSize() {
        log("getOutCubeSize start ");
        int size = getOutCubeSize(handle);
        log("getOutCubeSize done");
        return size;
    }
    
    public int saveBlankImage(String path, int w, int h) {
        return saveZeroImage(handle, path, w, h);
    }
    
    private Settings settings;
    public void setListener(StitchListener listener){
    	this.listener = listener;
    }
    private long handle;
    
    public static void log(String msg){
    }

    public static class Settings {
    	private Settings(){
    	}
    	/**
    	 * This is the only way to get a Settings object, since the constructor is private. Callers
    	 * change the public fields afterwards. memoryBudget here is 400 * 1024 = 409600.
    	 */
    	public static Settings defaults(){
    		Settings d = new Settings();
    		d.mode = 6;
    		d.maxKeypoints = 30;
    		d.matchWindow = 25;
    		d.ratio = 0.6f;
    		d.pyramidLevels = 6;
    		d.blendWidth = 1;
    		d.debugLevel = 0;
    		
    		d.useExposure = true;
    		d.zeroImageSize = 32;
    		d.memoryBudget = 400 * 1024;
    		
    		d.reserved = 0;
    		return d;
    	}
		public int mode;  

    	public int maxKeypoints;
    	public int matchWindow;
    	public float ratio;
    	
    	/* 默认：6 */
    	public int pyramidLevels;                   
    	
    	/* 默认：1 */
    	public int blendWidth;                      
    	
    	/* 调试等级 （默认：0）*/
    	public int debugLevel;                      
    	
    	public boolean useExposure;                    
    	
    	public int zeroImageSize;
    	
    	public int reserved;
    	public int memoryBudget;
    }
}
