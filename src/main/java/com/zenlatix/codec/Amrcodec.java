package com.zenlatix.codec;

public class Amrcodec {
	private static Amrcodec instance = null;
	
	static{
        // The native library has to be loaded before any native method of this class is called, so
        // it is loaded once when the class initializes.
        System.loadLibrary("amr");
    }	
	
	/**
	 * Shared handle slots for the encoder and decoder, kept apart from the handle each native
	 * method takes as its last argument.
	 */
	public static long amrenc = 0L;
	public static long amrdec = 0L;
	
	/**
	 * Created lazily on first call, and the same instance is returned afterwards.
	 */
	public static Amrcodec getInstance(){
		if(instance == null)
			instance = new Amrcodec();
		return instance;
	}
	
	//编码初始化
	public native long encodeInit(int Nmode, int Ndtx);

	//编码方法
	public native short[] amrEncode(short[] Inbuffer, int InLen, byte[] OutBuffer, int OutLen, int VadSw, int VadThreshold, long handle);
	
	//编码退出
	public native int encodeExit(long handle);
	
	//解码初始化
	public native long decodeInit();

	//解码方法
	public native int amrDecode(byte[] buffer, short[] Sparm1,int parm2, int Mode,int raw1, long handle);
	
	//解码退出
	public native int decodeExit(long handle);

	//变速变调处理初始化
	public native void enableSoundTouch(int track, float Nsmp, long handle);

	//变速变调处理销毁
	public native void disableSoundTouch(long handle);

	//变速变调处理进行
	public native int doSoundTouch(short Sparam1[],int notglobal,short sparm2[],int ntimes,long handle);
	
}
