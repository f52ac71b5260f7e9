/*
 * Lists voice effect presets, each with an integer pitch value and a tempo. The constructor
 * ignores its tempo argument, so getTempo returns 0 for every constant.
 */
package com.taldelor.media;

public enum WhineMode {
	DEFAULT (0,0f),
	FATHER_CHRISTMAS (-5,0f),
	OPTIMUS(-8,0f),
	DOLPHINE(7,0f),
	BABY(4,0f),
	SUBWOOFER(-3,0f);
	private int pitch = 0;
	private float tempo = 0;
	WhineMode(int pitch, float tempo) {
		this.pitch = pitch;
		this.tempo = 0;
	}
	public final int getPitch(){
		return pitch;
	}
	public final float getTempo(){
		return tempo;
	}
}
