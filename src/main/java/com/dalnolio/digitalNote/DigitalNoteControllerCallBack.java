package com.dalnolio.digitalNote;

/**
 * Every callback here has an empty body, so a subclass overrides only the events it cares about
 * and all other events are silently ignored.
 */
public class DigitalNoteControllerCallBack {
	
	private boolean connectStatusReady = false;
	
	public DigitalNoteControllerCallBack() {
		
	}
	
	public void onBatteryStateRead(int percentage, boolean charging) {
	}
	
	public void onBLEVersionRead(String BLEVersion) {
	}
	
	public void onConnectStatusChanged(String connectStatus) {
	}
	
	public void onDeviceTimeNotify(int deviceTime) {
	}
	
	public void onDrawPointNotify() {
	}
	
	public void onFileCountNotify(int count) {
	}
	
	public void onFileTransferResult(boolean sucess) {
	}
	
	public void onGetDeviceName(String deviceName) {
	}
	
	public void onMCUVersionRead(String MCUVersion) {
	}
	
	public void onUploadStatusNotify(float dataRate, float percentage, float dataSize) {
	}
	
	public void onUploadStatusResult(double totalSize, float time, float averageSpeed) {
	}
	
	/**
	 * x, y and p are passed together with a separate size rather than relying on the array
	 * lengths.
	 */
	public void uploadModelwithPointArray(int[] x, int[] y, int[] p, int size) {
	}
	
	/**
	 * Set Digital Note Time status
	 * @param status 
	 */
	public void onSetDigitalNoteTimeStatus(boolean status) {
		
	}
	
	/**
	 * Set Digital Note name status
	 * @param status
	 */
	public void onSetNameStatus(boolean status) {
		
	}
	
	/**
	 * on Query Serial Number callback
	 * @param snNumber 
	 */
	public void onQuerySnNumber(String snNumber) {
		
	}
	
	public void queryUSBStates(boolean isUSBPluggedIn) {
		
	}
	
	/** 
	 * on get real time mode x y p callback
	 * @param x
	 * @param y 
	 * @param p
	 */
	public void getRealTimeXYP(int x, int y, int p) {
		
	}
	
	/**
	 * is eraser mode 
	 */
	public void isEraserMode() {
		
	}
	
	/**
	 * is pen mode
	 */
	public void isPenMode() {
		
	}
	
	/**
	 * transferFileModel
	 */
	public void isUploadModel() {
		
	}

	/**
	 * is real time mode
	 */
	public void isRealTimeModel() {
		
	}
	
	/**
	 * on file encryption notify
	 * @param isDone
	 */
	public void onFileEncryptionNotify(boolean isDone) {
		
	}
	
	public void queryFileEncryptionStatusNotify(boolean isEnabled) {
		
	}
	
	/**
	 * get File Transfered Date and Time
	 */
	public void getFileTransferedDateTime(String dateAndTime) { }
	
	/**
	 * get total File size
	 */
	public void getTransferFileTotalSize(String totalFileSizeNumber) { }
	
	/**
	 * get transfered file's page number
	 */
	public void getFileTransferedPageNumber(int pageNumber) { }
	
	/**
	 * This overload also carries battery info. The one-argument overload below is a separate
	 * method, so overriding one does not receive calls made to the other.
	 */
	public void getButtonCallback(String buttonStatus, String batteryInfo) {
		//回调Pad按钮状态
	}
	
	public void getButtonCallback(String buttonStatus) {
		//回调Pad按钮状态
	}
	
	public void getPageNumberCallback(int pageNumber) {
		//回调查询到的每个Book文件的页数
	}
	
	public void getAutoSleepTimeCallback(int autoSleepTime) {
	}
	
	public void getUserAppIDCallback(String userAppID) {
	}
		
	//查询到的设备型号\版本号\系统版本\UI版本... 
	public void getProductDeviceTypeCallback( String productDeviceType) {
	}
	
	/**
	 * 回调 rawdata 的空间剩余情况
	 */
	public void getStorageSpaceCallback(int usageSpace) {
	}
	
	
}
